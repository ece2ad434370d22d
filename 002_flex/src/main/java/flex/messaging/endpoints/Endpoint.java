package flex.messaging.endpoints;

import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;

/**
 * A channel through which clients reach the broker. The broker's start creates it from its
 * channel definition (its id, endpoint url and properties) and starts and stops it with the
 * broker.
 */
public interface Endpoint
{
    String getId();

    void initialize(String id, ConfigMap properties);

    void setUrl(String url);

    void setMessageBroker(MessageBroker broker);

    /**
     * MessageBroker.start calls this after every service has started; MessageBroker.stop calls
     * stop before the services stop.
     */
    void start();

    void stop();
}
