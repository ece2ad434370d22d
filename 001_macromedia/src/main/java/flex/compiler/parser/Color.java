package flex.compiler.parser;

/**
 * The Color class holds the value of a color constant.  It specifies
 * which RGB values the color contains.
 */
public class Color
{
	public final int color;

	public Color(int color)
	{
		// Stored as given; toString is decimal and toHexString has no padding.
		this.color = color;
	}

	public String toHexString()
	{
		return Integer.toHexString(color);
	}

	public String toString()
	{
		return Integer.toString(color);
	}
}
