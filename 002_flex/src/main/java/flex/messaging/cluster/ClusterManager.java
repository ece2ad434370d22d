package flex.messaging.cluster;

import flex.messaging.log.Log;

/**
 * Calls operations of a service on the other servers of the cluster. This broker runs as one
 * node: there are no peers, so no operation is sent.
 */
public class ClusterManager
{
    /**
     * Calls the named operation of the service class on every peer.
     */
    public void invokeServiceOperation(String serviceType, String destinationName, String operationName, Object[] params)
    {
        // Only logs, at debug level; callers get no error and no peer is reached.
        if (Log.isDebug())
            Log.getLogger("Service.Cluster").debug("No peers for " + serviceType + "." + operationName + " on " + destinationName);
    }

    /**
     * Calls the named operation of the service class on the peer at the address.
     */
    public void invokePeerToPeerOperation(String serviceType, String destinationName, String operationName, Object[] params, Object targetAddress)
    {
        // Only logs; targetAddress is never contacted.
        if (Log.isDebug())
            Log.getLogger("Service.Cluster").debug("No peer " + targetAddress + " for " + serviceType + "." + operationName + " on " + destinationName);
    }
}
