package flex.messaging;

import flex.messaging.log.Log;
import flex.messaging.messages.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscription of one client to one destination. Messages reach the client through the
 * FlexSession it subscribed from; when that session ends, the MessageClient is destroyed and
 * its destroyed listeners are told.
 */
public class MessageClient implements FlexSessionListener
{
    private final Object clientId;
    private final String endpointId;
    private final FlexSession session;
    private final List destroyedListeners = new ArrayList();
    private boolean valid = true;

    public MessageClient(Object clientId, String endpointId, FlexSession session)
    {
        this.clientId = clientId;
        this.endpointId = endpointId;
        this.session = session;
        // Registered so that the session's end invalidates this subscription; without a session
        // only a direct call to invalidate ends it.
        if (session != null)
            session.addSessionDestroyedListener(this);
    }

    public Object getClientId()
    {
        return clientId;
    }

    public synchronized void addMessageClientDestroyedListener(MessageClientListener listener)
    {
        if (!destroyedListeners.contains(listener))
            destroyedListeners.add(listener);
    }

    /**
     * Sends a message to the client; false when its session can't take pushed messages.
     */
    public boolean push(Message message)
    {
        // An ended session or one without push makes this return false, instead of reaching
        // FlexSession.push, which throws UnsupportedOperationException.
        if (session == null || !session.isValid() || !session.isPushSupported())
        {
            if (Log.isDebug())
                Log.getLogger("Message.General").debug("No push to client '" + clientId + "' (endpoint '" + endpointId + "'): its session does not support push.");
            return false;
        }
        session.push(message);
        return true;
    }

    /**
     * Ends the subscription (once) and tells the destroyed listeners.
     */
    public void invalidate()
    {
        List listeners;
        synchronized (this)
        {
            if (!valid)
                return;
            valid = false;
            // Listeners are copied under the lock and told outside it. The list is not cleared;
            // valid keeps them from being told twice.
            listeners = new ArrayList(destroyedListeners);
        }
        // When reached through sessionDestroyed, the session has already cleared its listeners, so
        // this removal finds nothing.
        if (session != null)
            session.removeSessionDestroyedListener(this);
        for (int i = 0; i < listeners.size(); i++)
            ((MessageClientListener)listeners.get(i)).messageClientDestroyed(this);
    }

    public void sessionCreated(FlexSession flexSession)
    {
    }

    public void sessionDestroyed(FlexSession flexSession)
    {
        invalidate();
    }
}
