package flex.messaging.endpoints;

/**
 * A channel through which clients reach the broker.
 */
public interface Endpoint
{
    String getId();
}
