/*
 * Carries the fault of a failed request in public fields. toString shows only faultCode and
 * faultString, ahead of the inherited fields.
 */
package flex.messaging.messages;

import java.util.Map;

/**
 * The reply to a message that failed.
 */
public class ErrorMessage extends AcknowledgeMessage
{
    static final long serialVersionUID = -9069456283916214016L;

    public String faultCode;
    public String faultString;
    public String faultDetail;
    public Throwable rootCause;
    public Map extendedData;

    protected String toStringFields(int indentLevel)
    {
        String sep = getFieldSeparator(indentLevel);
        return sep + "faultCode = " + faultCode + sep + "faultString = " + faultString + super.toStringFields(indentLevel);
    }
}
