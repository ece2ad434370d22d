package flex.services.config;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import macromedia.util.StringUtils;

/**
 * Replaces the {context.root} and {localserver} tokens of configured URLs.
 */
public class ReplaceUtil
{
    private static final String CONTEXT_ROOT = "{context.root}";
    private static final String LOCAL_SERVER = "{localserver}";

    /**
     * Replaces every {context.root} in the URL with the context root; null stays null.
     */
    public static String replaceContextRoot(String url, String contextRoot)
    {
        return StringUtils.substitute(url, CONTEXT_ROOT, contextRoot);
    }

    /**
     * Copies the URLs of <code>in</code> to <code>out</code>. A URL with {localserver} is added
     * once for each name and address of this machine (localhost and the addresses of its network
     * interfaces), with any port or with none.
     */
    public static void replaceLocalServer(Set in, Set out)
    {
        for (Iterator iter = in.iterator(); iter.hasNext();)
        {
            String url = (String)iter.next();
            // Only the first {localserver} is replaced. A later one stays in the tail as written.
            int index = url.indexOf(LOCAL_SERVER);
            if (index == -1)
            {
                out.add(url);
                continue;
            }

            String head = url.substring(0, index);
            String tail = url.substring(index + LOCAL_SERVER.length());
            // The local names are read again for every URL that has the token.
            for (Iterator hosts = localServers().iterator(); hosts.hasNext();)
            {
                String host = (String)hosts.next();
                out.add(head + host + tail);
                out.add(head + host + ":*" + tail);
            }
        }
    }

    /**
     * Names and IPv4 addresses of this machine, read from its interfaces without a name lookup.
     */
    private static Set localServers()
    {
        Set hosts = new TreeSet();
        hosts.add("localhost");
        hosts.add("127.0.0.1");
        try
        {
            // getNetworkInterfaces can return null when no interface is found, hence the null
            // test.
            for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();)
            {
                Enumeration addresses = ((NetworkInterface)e.nextElement()).getInetAddresses();
                while (addresses.hasMoreElements())
                {
                    InetAddress address = (InetAddress)addresses.nextElement();
                    // Four bytes means IPv4, so IPv6 addresses are skipped. getHostAddress gives
                    // the literal address without a name lookup.
                    if (address.getAddress().length == 4)
                        hosts.add(address.getHostAddress());
                }
            }
        }
        catch (Exception e)
        {
            // the loopback names above still apply
        }
        return hosts;
    }
}
