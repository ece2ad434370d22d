package flex.messaging.config;

/**
 * The network settings of a destination: the cluster it belongs to ("network/cluster/ref").
 */
public class NetworkSettings
{
    /**
     * Null until set; toString then shows "clusterId=null".
     */
    private String clusterId;

    public String getClusterId()
    {
        return clusterId;
    }

    public void setClusterId(String clusterId)
    {
        this.clusterId = clusterId;
    }

    public String toString()
    {
        return " clusterId=" + clusterId;
    }
}
