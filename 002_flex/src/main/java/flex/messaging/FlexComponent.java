package flex.messaging;

import flex.messaging.config.ConfigMap;

/**
 * An object the broker configures, starts and stops.
 */
public interface FlexComponent
{
    /**
     * Configures the object with the id and properties of the destination it serves.
     */
    void initialize(String id, ConfigMap properties);

    /**
     * FactoryInstance calls only initialize on the instances it creates, never start.
     */
    void start();

    void stop();

    boolean isStarted();
}
