package flex.compiler;

/**
 * Thrown when a component id reference is used with the wrong case.
 */
public class WrongCaseException extends Exception
{
    /**
     * The message is kept as given for reporting to the user.
     */
    public WrongCaseException(String message)
    {
        super(message);
    }
}
