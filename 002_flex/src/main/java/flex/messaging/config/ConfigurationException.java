package flex.messaging.config;

import flex.messaging.MessageException;

/**
 * A fault in the configuration.
 */
public class ConfigurationException extends MessageException
{
    /**
     * Thrown with numbered messages, such as 10012 from ConfigMap.getPropertyAsInt.
     */
    static final long serialVersionUID = -6999307106745525331L;
}
