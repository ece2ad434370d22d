/*
 * Checked exception that keeps only the message text of the throwable it wraps.
 */
package flex.compiler.reflect;

public class LoadResourceException extends Exception
{
    public LoadResourceException(Throwable target)
    {
        super(target.getMessage());
    }
}
