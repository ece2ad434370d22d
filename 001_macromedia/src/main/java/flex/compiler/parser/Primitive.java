package flex.compiler.parser;

import flex.compiler.reflect.Type;

/**
 * A String, Number or Boolean tag of an MXML document, with its text value.
 */
public class Primitive extends Model
{
	/**
	 * Null until setValue is called.
	 */
	private String value;

	public Primitive(Type type)
	{
		super(type);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
