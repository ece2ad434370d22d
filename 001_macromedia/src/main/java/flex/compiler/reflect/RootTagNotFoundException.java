/*
 * Checked exception with no message or fields, signalled by its type alone.
 */
package flex.compiler.reflect;

public class RootTagNotFoundException extends Exception
{
}
