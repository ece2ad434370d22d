package flex.messaging;

import flex.messaging.log.Log;
import flex.messaging.messages.Message;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;

/**
 * The connection of one client to the broker. Messages are pushed to the client through it
 * when it supports push; invalidating it tells its destroyed listeners.
 */
public abstract class FlexSession
{
    /**
     * Every read and write of valid, subject and destroyedListeners holds this lock; subclasses
     * can synchronize on it as well.
     */
    protected Object lock = new Object();

    private boolean valid = true;
    private Subject subject;
    private final List destroyedListeners = new ArrayList();

    public abstract String getId();

    public boolean isPushSupported()
    {
        return false;
    }

    /**
     * Sends a message to the client; only sessions that support push override this.
     */
    public void push(Message message)
    {
        throw new UnsupportedOperationException("Push is not supported by " + getClass().getName());
    }

    public boolean isValid()
    {
        synchronized (lock)
        {
            return valid;
        }
    }

    /**
     * The user who logged in on this session; null while none has.
     */
    public Subject getSubject()
    {
        synchronized (lock)
        {
            return subject;
        }
    }

    public void setSubject(Subject subject)
    {
        synchronized (lock)
        {
            this.subject = subject;
        }
    }

    public void addSessionDestroyedListener(FlexSessionListener listener)
    {
        synchronized (lock)
        {
            // A listener added twice is kept once, so it is told only once.
            if (!destroyedListeners.contains(listener))
                destroyedListeners.add(listener);
        }
    }

    public void removeSessionDestroyedListener(FlexSessionListener listener)
    {
        synchronized (lock)
        {
            destroyedListeners.remove(listener);
        }
    }

    /**
     * Ends the session (once): internalInvalidate, then each destroyed listener.
     */
    public void invalidate()
    {
        List listeners;
        synchronized (lock)
        {
            // A second call returns here, so internalInvalidate and the listeners run at most once
            // per session.
            if (!valid)
                return;
            valid = false;
            // The listeners are copied and cleared under the lock but called outside it, so a
            // listener may call back into the session (MessageClient.invalidate calls
            // removeSessionDestroyedListener) without changing the list being walked.
            listeners = new ArrayList(destroyedListeners);
            destroyedListeners.clear();
        }
        // internalInvalidate runs before any listener is told, and after isValid already reports
        // false.
        internalInvalidate();
        for (int i = 0; i < listeners.size(); i++)
            ((FlexSessionListener)listeners.get(i)).sessionDestroyed(this);
    }

    /**
     * Called by a subclass once the session is set up.
     */
    protected void notifyCreated()
    {
        if (Log.isDebug())
            Log.getLogger("Endpoint.FlexSession").debug("FlexSession created with id '" + getId() + "'.");
    }

    /**
     * Releases what the subclass holds for the session.
     */
    protected void internalInvalidate()
    {
    }
}
