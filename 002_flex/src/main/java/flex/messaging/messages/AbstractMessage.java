/*
 * Holds the routing fields, headers and body shared by every message type. The header map is made
 * lazily: it stays null until a header is set or getHeaders is called, and the readers accept the
 * null. copy makes a shallow Object.clone and then gives the copy its own header map. toString
 * chains through toStringFields, which subclasses extend.
 */
package flex.messaging.messages;

import flex.messaging.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields every message has.
 */
public abstract class AbstractMessage implements Message, Cloneable
{
    static final long serialVersionUID = -834697863344344313L;

    protected Object clientId;
    protected String destination;
    protected String messageId;
    protected long timestamp;
    protected long timeToLive;
    protected Map headers;
    protected Object body;

    public Object getClientId()
    {
        return clientId;
    }

    public void setClientId(Object clientId)
    {
        this.clientId = clientId;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
    }

    public String getDestination()
    {
        return destination;
    }

    public void setDestination(String destination)
    {
        this.destination = destination;
    }

    public Object getHeader(String name)
    {
        // Reading works on a null map without creating it, so a message with no headers stays
        // headerless.
        return headers == null ? null : headers.get(name);
    }

    /**
     * Sets a header; a null value removes it.
     */
    public void setHeader(String name, Object value)
    {
        if (value == null)
        {
            // Removing from an absent map is skipped, so a null value never creates the map.
            if (headers != null)
                headers.remove(name);
        }
        else
        {
            if (headers == null)
                headers = new HashMap();
            headers.put(name, value);
        }
    }

    /**
     * The headers; never null.
     */
    public Map getHeaders()
    {
        if (headers == null)
            headers = new HashMap();
        return headers;
    }

    public void setHeaders(Map headers)
    {
        this.headers = headers;
    }

    public Object getBody()
    {
        return body;
    }

    public void setBody(Object body)
    {
        this.body = body;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public long getTimeToLive()
    {
        return timeToLive;
    }

    /**
     * A copy of the message with its own headers (the body is shared).
     */
    public Message copy()
    {
        try
        {
            AbstractMessage m = (AbstractMessage)clone();
            // clone copies only the map reference; without this new map, setting a header on the
            // copy would also change the original. Header values are still shared.
            if (headers != null)
                m.headers = new HashMap(headers);
            return m;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    public String toString()
    {
        String name = getClass().getName();
        // Indent level 1 puts each field on its own line, after two spaces.
        return "Flex Message (" + name + ") " + toStringFields(1);
    }

    protected String toStringFields(int indentLevel)
    {
        String sep = getFieldSeparator(indentLevel);
        return sep + "clientId = " + clientId
            + sep + "destination = " + destination
            + sep + "messageId = " + messageId
            + sep + "timestamp = " + timestamp
            + sep + "headers = " + headers
            + sep + "body = " + body;
    }

    protected String getFieldSeparator(int indentLevel)
    {
        // Builds a newline plus two spaces per level; level 2 gives a newline and four spaces.
        StringBuffer sb = new StringBuffer(StringUtils.NEWLINE);
        for (int i = 0; i < indentLevel; i++)
            sb.append("  ");
        return sb.toString();
    }
}
