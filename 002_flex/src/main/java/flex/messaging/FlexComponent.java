package flex.messaging;

/**
 * An object the broker starts and stops.
 */
public interface FlexComponent
{
    void start();

    void stop();

    boolean isStarted();
}
