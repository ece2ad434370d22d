package flex.messaging.security;

import flex.messaging.services.messaging.Subtopic;

/**
 * Decides whether a client may subscribe to, or send to, a subtopic.
 */
public interface MessagingSecurity
{
    /**
     * Asked once per subscribe command, with that command's subtopic.
     */
    boolean allowSubscribe(Subtopic subtopic);

    boolean allowSend(Subtopic subtopic);
}
