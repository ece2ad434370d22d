/*
 * Parses a services configuration file with the JDK DOM parser and builds a running MessageBroker
 * from it in a fixed order: broker settings from system and security first, then channel
 * definitions and their endpoints, then each service with its destinations and adapters, and
 * finally broker.start. Channel ids are all gathered before any service is read, so every channel
 * reference can be checked against them. The small DOM helpers look only at direct child elements,
 * so same-named elements deeper down are never picked up. main wraps start for use from the
 * command line.
 */
package flex.messaging;

import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.services.MessageService;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceAdapter;
import flex.messaging.util.ClassUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Starts a message broker from a services configuration file:
 * <pre>
 * &lt;services-config&gt;
 *     &lt;services&gt;
 *         &lt;service id="data-service" class="flex.data.DataService"&gt;
 *             &lt;adapters&gt;
 *                 &lt;adapter-definition id="java-adapter" class="flex.data.adapters.JavaAdapter" default="true"/&gt;
 *             &lt;/adapters&gt;
 *             &lt;default-channels&gt;&lt;channel ref="my-rtmp"/&gt;&lt;/default-channels&gt;
 *             &lt;destination id="contacts"&gt;
 *                 &lt;adapter ref="java-adapter"/&gt;
 *                 &lt;properties&gt;...&lt;/properties&gt;
 *                 &lt;channels&gt;&lt;channel ref="my-rtmp"/&gt;&lt;/channels&gt;
 *             &lt;/destination&gt;
 *         &lt;/service&gt;
 *     &lt;/services&gt;
 *     &lt;channels&gt;
 *         &lt;channel-definition id="my-rtmp"&gt;&lt;endpoint uri="rtmp://localhost:2037"/&gt;&lt;/channel-definition&gt;
 *     &lt;/channels&gt;
 *     &lt;security&gt;&lt;login-config-entry&gt;Broker&lt;/login-config-entry&gt;&lt;/security&gt;
 *     &lt;system&gt;&lt;manageable&gt;false&lt;/manageable&gt;&lt;/system&gt;
 * &lt;/services-config&gt;
 * </pre>
 * A properties element becomes a ConfigMap: attributes and child elements are properties, an
 * element with only text is a String. The broker has no id (it is the default broker);
 * "manageable" switches management controls on. "login-config-entry" names the JAAS login
 * configuration entry that clients log in through. The folder of the file is the broker's flex
 * write path, below which durable destinations keep their messages.
 */
public class BrokerStart
{
    /**
     * Reads the configuration, creates the broker, its services, destinations and adapters, and
     * starts them. A file that can't be read is reported with code 10013, a service or adapter
     * without a class with 10014, a reference to an unknown channel or adapter with 10015.
     */
    public static MessageBroker start(String configFile)
    {
        Element root;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            root = factory.newDocumentBuilder().parse(new File(configFile)).getDocumentElement();
        }
        catch (Exception e)
        {
            // Any failure here, including a missing file or malformed XML, is wrapped with code
            // 10013 and the parser's message.
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(10013, new Object[] {configFile, e.toString()});
            ce.setRootCause(e);
            throw ce;
        }
        Element system = child(root, "system");
        // Management is on only for the exact trimmed text "true"; a missing system or manageable
        // element, or text such as "True", leaves it off.
        boolean managed = system != null && "true".equals(text(child(system, "manageable")));
        MessageBroker broker = new MessageBroker(null, managed, Thread.currentThread().getContextClassLoader());
        // getAbsoluteFile resolves a relative path first, so "services-config.xml" run from
        // /srv/flex gives the write path "/srv/flex/"; without it getParent would return null for
        // a bare file name.
        broker.setFlexWritePath(new File(configFile).getAbsoluteFile().getParent() + File.separator);
        Element security = child(root, "security");
        // With no security element, or no login-config-entry inside it, null is passed as the
        // entry.
        broker.getLoginManager().setLoginConfigEntry(security == null ? null : text(child(security, "login-config-entry")));

        Set channelIds = new HashSet();
        Element channels = child(root, "channels");
        List defs = channels == null ? new ArrayList() : children(channels, "channel-definition");
        for (int i = 0; i < defs.size(); i++)
        {
            Element def = (Element)defs.get(i);
            // Every definition's id is recorded, even one whose endpoint names no class, so
            // destinations may refer to channels whose endpoints are not created here.
            channelIds.add(def.getAttribute("id"));
            Element endpoint = child(def, "endpoint");
            // getAttribute returns an empty string for a missing attribute, so the length test
            // skips endpoints without a class instead of failing.
            if (endpoint != null && endpoint.getAttribute("class").length() > 0)
            {
                Endpoint e = (Endpoint)newInstance(broker, endpoint.getAttribute("class"), "endpoint", def.getAttribute("id"));
                e.initialize(def.getAttribute("id"), properties(def));
                e.setUrl(endpoint.getAttribute("uri"));
                broker.addEndpoint(e);
            }
        }

        Element services = child(root, "services");
        List serviceElements = services == null ? new ArrayList() : children(services, "service");
        for (int i = 0; i < serviceElements.size(); i++)
            createService(broker, (Element)serviceElements.get(i), channelIds);
        // Start runs only after all services, destinations and adapters are in place, so a
        // configuration error thrown above leaves the broker unstarted.
        broker.start();
        return broker;
    }

    /**
     * Starts the broker of the configuration file, prints its services and destinations, and
     * stops it when standard input ends.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("usage: BrokerStart services-config.xml");
            System.exit(1);
        }
        MessageBroker broker = start(args[0]);
        List list = broker.getServices();
        for (int i = 0; i < list.size(); i++)
        {
            Service service = (Service)list.get(i);
            System.out.println("Service " + service.getId() + " (" + service.getClass().getName() + ") started");
            Map dests = ((MessageService)service).getDestinations();
            for (Iterator it = dests.values().iterator(); it.hasNext();)
            {
                Destination d = (Destination)it.next();
                System.out.println("    destination " + d.getId() + ", adapter " + d.getAdapter().getClass().getName()
                    + ", channels " + d.getChannels());
            }
        }
        System.out.println("Broker running; end standard input to stop it.");
        // Reads and discards input until end of stream, for example Ctrl-D on a terminal or the
        // end of a piped file, and only then stops the broker.
        while (System.in.read() != -1)
        {
        }
        broker.stop();
        System.out.println("Broker stopped.");
    }

    private static void createService(MessageBroker broker, Element element, Set channelIds)
    {
        String id = element.getAttribute("id");
        Service service = (Service)newInstance(broker, element.getAttribute("class"), "service", id);
        broker.addService(service);
        service.initialize(id, properties(element));

        Map adapterClasses = new HashMap();
        String defaultAdapter = null;
        Element adapters = child(element, "adapters");
        List defs = adapters == null ? new ArrayList() : children(adapters, "adapter-definition");
        for (int i = 0; i < defs.size(); i++)
        {
            Element def = (Element)defs.get(i);
            adapterClasses.put(def.getAttribute("id"), def.getAttribute("class"));
            // The first definition becomes the default unless a later one is marked
            // default="true", and the last marked one wins: a, b(true), c gives b, and a(true),
            // b(true) also gives b.
            if (defaultAdapter == null || "true".equals(def.getAttribute("default")))
                defaultAdapter = def.getAttribute("id");
        }
        // Default channels are checked against the known channel ids here, even for a service
        // whose destinations all list their own channels.
        List defaultChannels = channelRefs(child(element, "default-channels"), channelIds);

        List destinations = children(element, "destination");
        for (int i = 0; i < destinations.size(); i++)
        {
            Element d = (Element)destinations.get(i);
            String destId = d.getAttribute("id");
            ConfigMap props = properties(d);
            Destination destination = service.createDestination(destId);
            destination.initialize(destId, props);
            service.addDestination(destination);
            List refs = channelRefs(child(d, "channels"), channelIds);
            // A destination with no channels element, or one without channel entries, falls back
            // to the service's default channels, which may themselves be empty.
            if (refs.isEmpty())
                refs = defaultChannels;
            for (int j = 0; j < refs.size(); j++)
                destination.addChannel((String)refs.get(j));

            Element adapterRef = child(d, "adapter");
            // Without an adapter element the service's default adapter is used; if the service
            // defines no adapters that is null, which the HashMap does not contain, so the check
            // below fails with code 10015.
            String adapterId = adapterRef == null ? defaultAdapter : adapterRef.getAttribute("ref");
            if (!adapterClasses.containsKey(adapterId))
                throw configurationError(10015, "adapter", adapterId);
            // A new adapter instance is made for each destination, even when several refer to the
            // same definition, and it is initialized with the destination's properties; the
            // definition supplies only the class.
            ServiceAdapter adapter = (ServiceAdapter)newInstance(broker, (String)adapterClasses.get(adapterId), "adapter", adapterId);
            adapter.setDestination(destination);
            adapter.initialize(adapterId, props);
        }
    }

    private static List channelRefs(Element channels, Set channelIds)
    {
        List refs = new ArrayList();
        // A missing channels element makes the empty result list itself the loop source, so the
        // loop runs zero times and that empty list is returned.
        List list = channels == null ? refs : children(channels, "channel");
        for (int i = 0; i < list.size(); i++)
        {
            String ref = ((Element)list.get(i)).getAttribute("ref");
            // A ref that matches no channel-definition id fails with code 10015, naming the kind
            // "channel" and the ref.
            if (!channelIds.contains(ref))
                throw configurationError(10015, "channel", ref);
            refs.add(ref);
        }
        return refs;
    }

    /**
     * An instance of the class, made with its (boolean enableManagement) constructor when it has
     * one.
     */
    private static Object newInstance(MessageBroker broker, String className, String kind, String id)
    {
        // A missing class attribute reaches here as an empty string and fails with code 10014.
        if (className == null || className.length() == 0)
            throw configurationError(10014, kind, id);
        Class c = ClassUtil.createClass(className, broker.getClassLoader());
        try
        {
            try
            {
                // getConstructor finds only public constructors; a class with a public (boolean)
                // constructor, such as a Destination subclass, receives the broker's management
                // flag, and any other class falls back to its public no-argument constructor.
                return c.getConstructor(new Class[] {boolean.class}).newInstance(new Object[] {Boolean.valueOf(broker.isManaged())});
            }
            catch (NoSuchMethodException e)
            {
                return c.newInstance();
            }
        }
        catch (Exception e)
        {
            // Any failure to construct, such as a missing no-argument constructor or an exception
            // thrown by the constructor, is reported with code 10009 and the class name.
            MessageException me = new MessageException();
            me.setMessage(10009, new Object[] {className, e.toString()});
            me.setRootCause(e);
            throw me;
        }
    }

    private static ConfigurationException configurationError(int code, String kind, String id)
    {
        ConfigurationException ce = new ConfigurationException();
        // The message arguments are the kind of item and its id, and no root cause is set.
        ce.setMessage(code, new Object[] {kind, id});
        return ce;
    }

    private static ConfigMap properties(Element parent)
    {
        Element props = child(parent, "properties");
        // A missing properties element yields an empty map rather than null, so every initialize
        // call made from this class receives a map.
        return props == null ? new ConfigMap() : toConfigMap(props);
    }

    private static ConfigMap toConfigMap(Element element)
    {
        ConfigMap map = new ConfigMap();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
            map.addProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        List list = children(element, null);
        for (int i = 0; i < list.size(); i++)
        {
            Element c = (Element)list.get(i);
            // A child with no attributes and no child elements becomes its trimmed text:
            // <scope>application</scope> gives "application" and <a/> gives "". Anything else
            // becomes a nested map, so <cluster ref="x"/> becomes a map holding ref "x", which is
            // the shape Destination.initialize reads.
            if (c.getAttributes().getLength() == 0 && children(c, null).isEmpty())
                map.addProperty(c.getNodeName(), text(c));
            else
                map.addProperty(c.getNodeName(), toConfigMap(c));
        }
        return map;
    }

    private static Element child(Element parent, String name)
    {
        List list = children(parent, name);
        return list.isEmpty() ? null : (Element)list.get(0);
    }

    /**
     * The child elements with the name (all of them when name is null).
     */
    private static List children(Element parent, String name)
    {
        List list = new ArrayList();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node n = nodes.item(i);
            // Only element nodes count, so whitespace text and comments between elements are
            // skipped.
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(n.getNodeName())))
                list.add(n);
        }
        return list;
    }

    private static String text(Element element)
    {
        // Surrounding whitespace, such as the indentation of an element written over several
        // lines, is trimmed; a missing element gives null.
        return element == null ? null : element.getTextContent().trim();
    }
}
