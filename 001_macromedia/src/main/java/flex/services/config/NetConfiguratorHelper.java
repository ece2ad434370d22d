package flex.services.config;

/**
 * Configuration rules of the .NET server, which can also log to the system event log.
 */
public class NetConfiguratorHelper implements ConfiguratorHelper
{
    public boolean isSupportedElement(String id)
    {
        // Unlike the Java helper, this also accepts "event" for the system event log.
        return "console".equals(id) || "event".equals(id);
    }

    public String getSchemaFileName()
    {
        return "flex-config.xsd";
    }
}
