package flex.data;

/**
 * The subscription of one client to a sequence: how many times it subscribed, and whether it
 * subscribed to the sequence's nested lazy sequences too.
 */
class ClientSubscription
{
    /**
     * Counts this client's subscriptions; Sequence removes the entry when the count drops to 0.
     */
    int refcnt;
    boolean nestedLazySubscription;
}
