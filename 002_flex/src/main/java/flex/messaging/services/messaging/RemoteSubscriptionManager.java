package flex.messaging.services.messaging;

import flex.messaging.messages.Message;

import java.util.Collections;
import java.util.Set;

/**
 * The clustered peers with subscribers for a destination. This broker runs as one node, so
 * no peer has subscribers.
 */
public class RemoteSubscriptionManager
{
    public Set getSubscriberIds(Message message, boolean evalSelector)
    {
        // Both arguments are ignored; every call returns the same immutable empty set.
        return Collections.EMPTY_SET;
    }
}
