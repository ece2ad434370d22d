package flex.services.config;

/**
 * Configuration rules of the Java server: logging goes to the console and to files; there is
 * no system event log.
 */
public class JavaConfiguratorHelper implements ConfiguratorHelper
{
    /**
     * Only the console element is supported; "event" is refused here, unlike the .NET helper.
     */
    public boolean isSupportedElement(String id)
    {
        return "console".equals(id);
    }

    public String getSchemaFileName()
    {
        return "flex-config.xsd";
    }
}
