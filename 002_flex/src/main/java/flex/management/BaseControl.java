/*
 * Builds a management name for a broker part from its type and an id that is prefixed with each
 * parent's id, then registers or unregisters a StandardMBean view of itself with the platform
 * MBean server under that name. The name is made on first use and cached, and register, unregister
 * and a child's getParent all go through getObjectName. Subclasses choose which interface's
 * attributes are shown by overriding getMBeanInterface.
 */
package flex.management;

import flex.messaging.MessageException;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * The management control (MBean) of a part of the broker, registered with the platform MBean
 * server as flex:type=&lt;type&gt;,id="&lt;parent id&gt;.&lt;id&gt;". Controls exist only when
 * management is switched on.
 */
public class BaseControl implements BaseControlMBean
{
    private final BaseControl parent;
    private final String type;
    private final String id;
    private ObjectName objectName;

    public BaseControl(BaseControl parent, String type, String id)
    {
        this.parent = parent;
        this.type = type;
        // The parent's id is already dotted, so ids nest: parent id "broker" and id "data" give
        // "broker.data", and a child "contacts" of that control gives "broker.data.contacts".
        this.id = parent == null ? id : parent.getId() + "." + id;
    }

    public String getId()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    public String getParent()
    {
        return parent == null ? null : parent.getObjectName().toString();
    }

    public ObjectName getObjectName()
    {
        if (objectName == null)
        {
            try
            {
                // quote wraps the id in double quotes and escapes characters such as commas,
                // colons or quotes that would otherwise break the key list; a type that still
                // makes the name invalid is rethrown as a MessageException.
                objectName = new ObjectName("flex:type=" + type + ",id=" + ObjectName.quote(id));
            }
            catch (Exception e)
            {
                throw new MessageException("Bad management name for " + id, e);
            }
        }
        return objectName;
    }

    public void register()
    {
        try
        {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // The registration check means a second register call for the same name does nothing
            // instead of failing.
            if (!server.isRegistered(getObjectName()))
                server.registerMBean(new StandardMBean(this, getMBeanInterface()), getObjectName());
        }
        catch (Exception e)
        {
            throw new MessageException("Can't register management control " + getObjectName(), e);
        }
    }

    public void unregister()
    {
        try
        {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            if (server.isRegistered(getObjectName()))
                server.unregisterMBean(getObjectName());
        }
        catch (Exception e)
        {
            throw new MessageException("Can't unregister management control " + getObjectName(), e);
        }
    }

    /**
     * The interface whose attributes the MBean shows.
     */
    protected Class getMBeanInterface()
    {
        return BaseControlMBean.class;
    }
}
