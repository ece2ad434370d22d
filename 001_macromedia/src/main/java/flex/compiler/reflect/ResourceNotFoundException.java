package flex.compiler.reflect;

/**
 * An exception thrown to signal that the specified resource was not found.
 */
public class ResourceNotFoundException extends Exception
{
}
