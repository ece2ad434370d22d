package flex.messaging.messages;

import java.io.Serializable;
import java.util.Map;

/**
 * A message sent between a client and the broker: routing fields, headers and a body.
 */
public interface Message extends Serializable
{
    Object getClientId();

    void setClientId(Object clientId);

    String getMessageId();

    void setMessageId(String messageId);

    String getDestination();

    void setDestination(String destination);

    Object getHeader(String name);

    /**
     * In AbstractMessage a null value removes the header.
     */
    void setHeader(String name, Object value);

    Map getHeaders();

    void setHeaders(Map headers);

    /**
     * An Object[] body is treated as a batch of messages by
     * MessagePerformanceUtils.propogateMPIDownBatch.
     */
    Object getBody();

    void setBody(Object body);

    long getTimestamp();

    void setTimestamp(long timestamp);

    long getTimeToLive();
}
