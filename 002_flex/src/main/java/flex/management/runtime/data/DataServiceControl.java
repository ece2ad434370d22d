package flex.management.runtime.data;

import flex.data.DataService;
import flex.management.BaseControl;

/**
 * The management control of a data service: the number of messages and commands it handled.
 */
public class DataServiceControl extends BaseControl implements DataServiceControlMBean
{
    private final DataService service;

    public DataServiceControl(DataService service, BaseControl parent)
    {
        super(parent, "DataService", service.getId());
        this.service = service;
    }

    public long getMessageCount()
    {
        // Read from the service on every attribute read, so the value is never a stored copy.
        return service.getMessageCount();
    }

    public long getCommandCount()
    {
        return service.getCommandCount();
    }

    protected Class getMBeanInterface()
    {
        // Without this override only the base attributes would show, not the two counts.
        return DataServiceControlMBean.class;
    }
}
