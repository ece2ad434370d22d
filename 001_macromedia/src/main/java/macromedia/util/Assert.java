package macromedia.util;

/**
 * Assertions, checked when <code>enableAssert</code> is on (system property
 * <code>flex.assert</code>); a failed one throws <code>AssertionFailedError</code>.
 * With assertions on, the compiler's symbol tables also iterate in random order.
 */
public class Assert
{
    public static boolean enableAssert = Boolean.getBoolean("flex.assert");

    public static void testAssertion(boolean condition)
    {
        if (enableAssert && !condition)
        {
            throw new AssertionFailedError();
        }
    }

    public static void testAssertion(boolean condition, String message)
    {
        if (enableAssert && !condition)
        {
            throw new AssertionFailedError(message);
        }
    }
}
