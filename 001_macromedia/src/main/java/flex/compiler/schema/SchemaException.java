/*
 * Checked exception that SchemaElement constructors throw when no schema type exists for the given
 * class, carrying only a message.
 */
package flex.compiler.schema;

public class SchemaException extends Exception
{
    public SchemaException(String string)
    {
	super(string);
    }
}
