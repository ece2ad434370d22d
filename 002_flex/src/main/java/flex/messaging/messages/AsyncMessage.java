/*
 * Adds the correlation id that ties a reply to the message it answers. toString lists it first,
 * before the fields of AbstractMessage.
 */
package flex.messaging.messages;

/**
 * A message that may answer another one (correlation id).
 */
public class AsyncMessage extends AbstractMessage
{
    static final long serialVersionUID = -3549535089417916783L;

    protected String correlationId;

    public String getCorrelationId()
    {
        return correlationId;
    }

    public void setCorrelationId(String correlationId)
    {
        this.correlationId = correlationId;
    }

    protected String toStringFields(int indentLevel)
    {
        return getFieldSeparator(indentLevel) + "correlationId = " + correlationId + super.toStringFields(indentLevel);
    }
}
