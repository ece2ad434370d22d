package flex.messaging.config;

/**
 * The settings of a channel: the properties of its definition.
 */
public class ChannelSettings
{
    private final ConfigMap properties;

    public ChannelSettings(ConfigMap properties)
    {
        // Holds the map itself, so later changes to it show through here.
        this.properties = properties;
    }

    public ConfigMap getProperties()
    {
        return properties;
    }
}
