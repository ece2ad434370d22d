/*
 * An acknowledge message that carries a sequence id and size, a dynamic sizing value, the proxies
 * of the sequence's items and a DataMessage. It holds plain fields with setters, and toString puts
 * the id, size and dynamic sizing ahead of the parent's fields.
 */
package flex.data.messages;

import flex.messaging.messages.AcknowledgeMessage;

/**
 * The reply to a fill or get: the items (or a page of them) of a sequence the client may now
 * be subscribed to.
 */
public class SequencedMessage extends AcknowledgeMessage
{
    static final long serialVersionUID = 6596128539347466316L;

    private int sequenceId;
    private int sequenceSize;
    /**
     * Has a setter but no getter here; it is read only by toStringFields.
     */
    private int dynamicSizing;
    /**
     * Set here but neither returned by a getter nor printed by toStringFields.
     */
    private Object[] sequenceProxies;
    private DataMessage dataMessage;

    public int getSequenceId()
    {
        return sequenceId;
    }

    public void setSequenceId(int sequenceId)
    {
        this.sequenceId = sequenceId;
    }

    public int getSequenceSize()
    {
        return sequenceSize;
    }

    public void setSequenceSize(int sequenceSize)
    {
        this.sequenceSize = sequenceSize;
    }

    public void setDynamicSizing(int dynamicSizing)
    {
        this.dynamicSizing = dynamicSizing;
    }

    public void setSequenceProxies(Object[] sequenceProxies)
    {
        this.sequenceProxies = sequenceProxies;
    }

    public DataMessage getDataMessage()
    {
        return dataMessage;
    }

    public void setDataMessage(DataMessage dataMessage)
    {
        this.dataMessage = dataMessage;
    }

    protected String toStringFields(int indentLevel)
    {
        String sep = getFieldSeparator(indentLevel);
        // The proxies and the data message are left out of this text.
        return sep + "sequenceId = " + sequenceId + sep + "sequenceSize = " + sequenceSize
            + sep + "dynamicSizing = " + dynamicSizing + super.toStringFields(indentLevel);
    }
}
