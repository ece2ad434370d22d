/*
 * Checked exception that carries only a message string and adds no state.
 */
package macromedia.asc;

public class OverrideException extends Exception
{
public OverrideException(String str)
{
    super(str);
}
}
