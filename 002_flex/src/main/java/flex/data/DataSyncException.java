package flex.data;

import flex.data.messages.DataMessage;
import flex.messaging.MessageException;
import flex.messaging.messages.ErrorMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown by an assembler when a change conflicts with the server's version of the item. The
 * error message for the client carries the server object, the conflicting properties and the
 * message that caused the conflict in its extended data.
 */
public class DataSyncException extends MessageException
{
    static final long serialVersionUID = -7349305874726937543L;

    private Object serverObject;
    /**
     * Kept as given, not copied.
     */
    private final List propertyNames;
    private DataMessage conflictCause;

    public DataSyncException(Object serverObject, List propertyNames)
    {
        super("Conflict with the server version of the item.");
        this.serverObject = serverObject;
        this.propertyNames = propertyNames;
    }

    public Object getServerObject()
    {
        return serverObject;
    }

    public void setServerObject(Object serverObject)
    {
        this.serverObject = serverObject;
    }

    public DataMessage getConflictCause()
    {
        return conflictCause;
    }

    public void setConflictCause(DataMessage conflictCause)
    {
        this.conflictCause = conflictCause;
    }

    /**
     * The extended data is read when this is called, so setServerObject and setConflictCause must
     * come before it; cause is null unless it was set.
     */
    public ErrorMessage createErrorMessage()
    {
        ErrorMessage msg = super.createErrorMessage();
        // This fault code sets a conflict apart from other processing faults.
        msg.faultCode = "Server.Processing.SyncConflict";
        // A new map on each call, keyed serverObject, propertyNames and cause.
        Map data = new HashMap();
        data.put("serverObject", serverObject);
        data.put("propertyNames", propertyNames);
        data.put("cause", conflictCause);
        msg.extendedData = data;
        return msg;
    }
}
