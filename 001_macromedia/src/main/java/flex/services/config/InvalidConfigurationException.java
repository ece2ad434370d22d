package flex.services.config;

/**
 * Thrown when the configuration file is missing or does not parse.
 */
public class InvalidConfigurationException extends Exception
{
    /**
     * Carries no cause, so the message alone has to describe the failure.
     */
    public InvalidConfigurationException(String message)
    {
        super(message);
    }
}
