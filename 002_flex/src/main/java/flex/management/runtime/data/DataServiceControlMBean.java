package flex.management.runtime.data;

import flex.management.BaseControlMBean;

/**
 * The attributes of a data service's control.
 */
public interface DataServiceControlMBean extends BaseControlMBean
{
    /**
     * The counts come straight from the service each time they are read.
     */
    long getMessageCount();

    long getCommandCount();
}
