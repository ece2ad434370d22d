package flex.messaging.services.messaging;

/**
 * The subtopic a client subscribes to or sends to within a destination.
 */
public class Subtopic
{
    private final String value;

    public Subtopic(String value)
    {
        this.value = value;
    }

    public String toString()
    {
        // The text exactly as given, null when constructed with null.
        return value;
    }
}
