package flex.services.config;

public class ExternalProxyConfiguration
{
    private String proxyServer;
    /**
     * Default port, used when the location carries no port.
     */
    private int proxyPort = 80;
    private static final String HTTP = "http://";
    private String username;
    private String password;
    private String ntDomain;

    public ExternalProxyConfiguration(){}

    //--------------------------------------------------------------------------
    // Setters
    //--------------------------------------------------------------------------

    public void setLocation(String location)
    {
        proxyServer = location;
        
        if(proxyServer.endsWith("/"))
            proxyServer = proxyServer.substring(0, proxyServer.length()-1);            

        // detect protocol; only http is accepted
        if(proxyServer.indexOf("://") != -1)
        {
            if(!proxyServer.startsWith(HTTP))
                throw new IllegalArgumentException("A protocol can not be specified for the proxy element: " + proxyServer);

            // strip off protocol
            proxyServer = proxyServer.substring(HTTP.length());
        }            
        
        // snip off port if present
        int colon = proxyServer.indexOf(':');
        if(colon != -1)
        {
            // Everything after the first colon must parse as an int, or a NumberFormatException is
            // thrown; with no colon the port keeps its prior value, 80 by default.
            proxyPort = new Integer(proxyServer.substring(colon+1)).intValue();
            proxyServer = proxyServer.substring(0, colon);
        }        
    }
    
    //--------------------------------------------------------------------------
    // Getters
    //--------------------------------------------------------------------------

    public String getProxyServer()
    {
        return proxyServer;
    }

    public int getProxyPort()
    {
        return proxyPort;
    }    

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getNTDomain()
    {
        return ntDomain;
    }

    public void setNTDomain(String ntDomain)
    {
        this.ntDomain = ntDomain;
    }

}
