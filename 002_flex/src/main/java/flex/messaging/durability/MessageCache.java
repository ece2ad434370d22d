package flex.messaging.durability;

import flex.messaging.messages.Message;

/**
 * Rules shared by the message stores about how long a message lives.
 */
public class MessageCache 
{
    private MessageCache() {
    }

    /**
     * A message times out once its time to live has passed since its timestamp; a time to live of
     * 0 means it never does.
     */
    public static boolean isMessageTimedOut(Message m) {
        // Example: timestamp 1000 and time to live 500 make the message timed out from time 1500
        // on, 1500 included.
        return m.getTimeToLive() != 0 && System.currentTimeMillis() - m.getTimestamp() >= m.getTimeToLive();
    }
}
