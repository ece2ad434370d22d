/*
 * Wraps one data message as a ChangeObject. The kind of change is read from the message's
 * operation on every call. The identity, versions, changed names and outcome are set by the
 * adapter and the sync method. A failed change turns its reason into an error reply aimed back at
 * that message.
 */
package flex.data.adapters;

import flex.data.ChangeObject;
import flex.data.messages.DataMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;

/**
 * A change built from a create (operation 0 or 11), update (3) or delete (4) message. Its
 * status is 0 until the sync method calls success (1) or fail (2).
 */
public class ChangeObjectImpl implements ChangeObject
{
    /**
     * Fixed at construction and read by isCreate, isUpdate, isDelete, getMessage and
     * createErrorMessage, so a null message makes all but getMessage throw NullPointerException.
     */
    private final DataMessage message;
    private Object objectId;
    private Object newVersion;
    private Object previousVersion;
    private String[] changes;
    private int status;
    private String failMessage;

    public ChangeObjectImpl(DataMessage message)
    {
        this.message = message;
    }

    public Object getObjectId()
    {
        return objectId;
    }

    public void setObjectId(Object objectId)
    {
        this.objectId = objectId;
    }

    public boolean isCreate()
    {
        return message.getOperation() == 0 || message.getOperation() == 11;
    }

    public boolean isUpdate()
    {
        return message.getOperation() == 3;
    }

    public boolean isDelete()
    {
        return message.getOperation() == 4;
    }

    public Object getNewVersion()
    {
        return newVersion;
    }

    public void setNewVersion(Object newVersion)
    {
        this.newVersion = newVersion;
    }

    public Object getPreviousVersion()
    {
        return previousVersion;
    }

    public void setPreviousVersion(Object previousVersion)
    {
        this.previousVersion = previousVersion;
    }

    /**
     * The changed property names of an update.
     */
    public void setChanges(Object[] changes)
    {
        if (changes == null)
        {
            this.changes = null;
            return;
        }
        // Each entry goes through String.valueOf, so a null element becomes the string "null", not
        // null. An empty array gives an empty String array.
        this.changes = new String[changes.length];
        for (int i = 0; i < changes.length; i++)
            this.changes[i] = String.valueOf(changes[i]);
    }

    public String[] getChangedPropertyNames()
    {
        return changes;
    }

    public int getStatus()
    {
        return status;
    }

    public void success()
    {
        status = 1;
    }

    public void fail(String message)
    {
        status = 2;
        // Nothing stops fail after success or the other way round; the last call sets the status.
        failMessage = message;
    }

    public Message getMessage()
    {
        return message;
    }

    /**
     * The error message for a failed change (code 10502).
     */
    public ErrorMessage createErrorMessage()
    {
        AdapterException ae = new AdapterException();
        ae.setMessage(10502, new Object[] {message.getDestination(), failMessage});
        ErrorMessage msg = ae.createErrorMessage();
        // The correlation id ties the reply to the failed message's id. The destination and client
        // id send it to the client that sent the change.
        msg.setCorrelationId(message.getMessageId());
        msg.setDestination(message.getDestination());
        msg.setClientId(message.getClientId());
        return msg;
    }
}
