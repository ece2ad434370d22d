package flex.messaging.client;

/**
 * A client application known to the broker by its id.
 */
public class FlexClient
{
    /**
     * Whatever id the caller gave; RTMPEndpoint passes a String.
     */
    private final Object id;

    public FlexClient(Object id)
    {
        this.id = id;
    }

    public Object getId()
    {
        return id;
    }
}
