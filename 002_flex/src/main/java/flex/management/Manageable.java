package flex.management;

/**
 * A part of the broker that can have a management control.
 */
public interface Manageable
{
    BaseControl getControl();

    void setControl(BaseControl control);

    /**
     * Destination reads this at start to decide whether to create a control.
     */
    boolean isManaged();

    void setManaged(boolean enableManagement);
}
