package flex.messaging;

import flex.messaging.config.ConfigMap;
import flex.messaging.util.ClassUtil;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Finds the object that serves a destination (its assembler) from the destination's
 * "source" (a class name) and "scope": "application" keeps one instance, "session" one per
 * FlexSession, and "request" (the default) makes a new one for each lookup. A new instance that
 * is a FlexComponent is initialized with the destination's id and properties.
 */
public class FactoryInstance
{
    private final String id;
    private final ConfigMap properties;
    private final String source;
    private final String scope;
    private final ClassLoader loader;
    private Class instanceClass;
    private Object applicationInstance;
    /**
     * Weak keys let a session's instance go once the session itself is no longer referenced.
     */
    private final Map sessionInstances = new WeakHashMap();

    public FactoryInstance(String id, ConfigMap properties, ClassLoader loader)
    {
        this.id = id;
        this.properties = properties;
        this.source = properties == null ? null : properties.getPropertyAsString("source", null);
        // The scope defaults to "request" when there are no properties or no scope entry.
        this.scope = properties == null ? "request" : properties.getPropertyAsString("scope", "request");
        this.loader = loader;
    }

    public String getScope()
    {
        return scope;
    }

    /**
     * The class named by "source"; null when none was given.
     */
    public synchronized Class getInstanceClass()
    {
        // Loaded on first use and cached. Without a source it stays null on every call.
        if (instanceClass == null && source != null)
            instanceClass = ClassUtil.createClass(source, loader);
        return instanceClass;
    }

    /**
     * The instance for the current scope; null when no source was given.
     */
    public synchronized Object lookup()
    {
        if (getInstanceClass() == null)
            return null;
        if ("application".equals(scope))
        {
            if (applicationInstance == null)
                applicationInstance = createInstance();
            return applicationInstance;
        }
        FlexSession session = FlexContext.getFlexSession();
        // Session scope with no current session falls through to a new instance on every lookup,
        // as does any unknown scope.
        if ("session".equals(scope) && session != null)
        {
            Object inst = sessionInstances.get(session);
            if (inst == null)
            {
                inst = createInstance();
                sessionInstances.put(session, inst);
            }
            return inst;
        }
        return createInstance();
    }

    private Object createInstance()
    {
        try
        {
            // Relies on getInstanceClass having loaded the class; lookup calls it first.
            Object instance = instanceClass.newInstance();
            if (instance instanceof FlexComponent)
                ((FlexComponent)instance).initialize(id, properties);
            return instance;
        }
        catch (Exception e)
        {
            MessageException me = new MessageException();
            me.setMessage(10009, new Object[] {instanceClass.getName(), e.toString()});
            me.setRootCause(e);
            throw me;
        }
    }
}
