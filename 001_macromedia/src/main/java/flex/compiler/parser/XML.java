/*
 * Model whose only extra state is the literal XML text, null until setLiteralXML stores it.
 */
package flex.compiler.parser;

import flex.compiler.reflect.Type;

/**
 *  XML models elements that capture XML literals.
 */
public class XML extends Model
{

    private String literalXML = null;

	public XML( Type type )
	{
        super( type );
    }

    public String getLiteralXML()
    {
        return literalXML;
    }

    public void setLiteralXML( String xml )
    {
        literalXML = xml;
    }

}
