package flex.compiler;

/**
 * This is an exception thrown when compilation includes an illegal cyclical reference.
 *
 */
public class CyclicalReferenceException extends RuntimeException
{
    // ------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------

    public CyclicalReferenceException(String message)
    {
        // Unchecked, so it can propagate through loader and visitor code without being declared.
        super(message);
    }
}
