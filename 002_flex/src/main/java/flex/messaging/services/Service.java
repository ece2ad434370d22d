/*
 * Declares what the broker needs from a service. A service is given an id and configuration
 * through initialize and is wired to its broker. It holds destinations by id. Data messages go
 * through serviceMessage and commands through serviceCommand. The whole service is started and
 * stopped as one.
 */
package flex.messaging.services;

import flex.management.BaseControl;
import flex.messaging.Destination;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;

/**
 * A service of the broker: it owns destinations and handles the messages sent to them.
 */
public interface Service
{
    String getId();

    void initialize(String id, ConfigMap properties);

    MessageBroker getMessageBroker();

    void setMessageBroker(MessageBroker broker);

    Destination createDestination(String id);

    void addDestination(Destination destination);

    Destination getDestination(String id);

    Object serviceMessage(Message message);

    Object serviceCommand(CommandMessage message);

    ConfigMap describeService(Endpoint endpoint);

    BaseControl getControl();

    void start();

    void stop();
}
