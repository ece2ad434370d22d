package flex.management.runtime.data;

import flex.data.DataDestination;
import flex.management.BaseControl;

/**
 * The management control of a data destination.
 */
public class DataDestinationControl extends BaseControl
{
    public DataDestinationControl(DataDestination destination, BaseControl parent)
    {
        // Registered under type DataDestination, with the destination's id nested below the
        // parent's.
        super(parent, "DataDestination", destination.getId());
    }
}
