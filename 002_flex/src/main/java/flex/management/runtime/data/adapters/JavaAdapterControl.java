package flex.management.runtime.data.adapters;

import flex.data.adapters.JavaAdapter;
import flex.management.BaseControl;

/**
 * The management control of a destination's Java adapter.
 */
public class JavaAdapterControl extends BaseControl
{
    public JavaAdapterControl(JavaAdapter adapter, BaseControl parent)
    {
        // Registered under type JavaAdapter, with the adapter's id nested below the parent's.
        super(parent, "JavaAdapter", adapter.getId());
    }
}
