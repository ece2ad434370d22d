package flex.messaging.messages;

/**
 * The reply to a message that was handled.
 */
public class AcknowledgeMessage extends AsyncMessage
{
    /**
     * Each serializable subclass fixes its own version value.
     */
    static final long serialVersionUID = 228072709981643313L;
}
