package flex.messaging;

/**
 * Told when a FlexSession is created or destroyed.
 */
public interface FlexSessionListener
{
    void sessionCreated(FlexSession session);

    /**
     * Called after the session has stopped being valid, outside its lock.
     */
    void sessionDestroyed(FlexSession session);
}
