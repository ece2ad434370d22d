package flex.messaging.io.amf;

/**
 * The settings of one command being read or written: the object encoding version (3 writes
 * the arguments in AMF3, anything else in AMF0), whether it is a pushed message and whether
 * debugging is on.
 */
public class ActionContext
{
    public boolean isDebug;
    public boolean isPush;
    /**
     * Defaults to 0, so a context whose version is never set writes AMF0.
     */
    private int version;

    public int getVersion()
    {
        return version;
    }

    public void setVersion(int value)
    {
        version = value;
    }
}
