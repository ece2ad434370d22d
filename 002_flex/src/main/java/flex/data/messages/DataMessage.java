package flex.data.messages;

import flex.messaging.io.PropertyProxy;
import flex.messaging.messages.AsyncMessage;

import java.util.Map;

/**
 * A data-management message: an operation code (fill, get, create, update, delete, batch,
 * page, ...) on a destination, with the identity of the item it concerns.
 */
public class DataMessage extends AsyncMessage
{
    /**
     * Fixed so that serialized forms stay compatible across builds.
     */
    static final long serialVersionUID = -4210187339451917216L;

    protected int operation;
    protected Map identity;

    public int getOperation()
    {
        return operation;
    }

    public void setOperation(int operation)
    {
        this.operation = operation;
    }

    public Map getIdentity()
    {
        return identity;
    }

    public void setIdentity(Map identity)
    {
        this.identity = identity;
    }

    /**
     * The body, with the item taken out of its PropertyProxy wrapper when it has one.
     */
    public Object unwrapBody()
    {
        Object b = getBody();
        // Any other body, null included, is returned as it is.
        return b instanceof PropertyProxy ? ((PropertyProxy)b).getDefaultInstance() : b;
    }

    protected String toStringFields(int indentLevel)
    {
        String sep = getFieldSeparator(indentLevel);
        // This class's fields come first, then those of the superclass.
        return sep + "operation = " + operation + sep + "identity = " + identity + super.toStringFields(indentLevel);
    }
}
