package flex.messaging.config;

/**
 * The settings of a channel: its id and the properties of its definition.
 */
public class ChannelSettings
{
    private final String id;
    private final ConfigMap properties;

    public ChannelSettings(String id, ConfigMap properties)
    {
        this.id = id;
        this.properties = properties;
    }

    public String getId()
    {
        return id;
    }

    public ConfigMap getProperties()
    {
        return properties;
    }
}
