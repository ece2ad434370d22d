package macromedia.util;

/**
 * Thrown when an assertion fails.
 */
public class AssertionFailedError extends Error
{
    /**
     * Constructs a new AssertionFailedError.
     */
    public AssertionFailedError()
    {
    }

    /**
     * Constructs a new AssertionFailedError with a string describing constraint violation.
     *
     * @param  s describes the assertion failure
     */
    public AssertionFailedError(String s)
    {
        super(s);
    }
}
