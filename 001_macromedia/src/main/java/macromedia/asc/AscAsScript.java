package macromedia.asc;

import macromedia.util.Assert;

/*
 * This represents an ActionScript file (both text and compiled output)
 */

public class AscAsScript
{
	int m_module;
	public String m_name;
	String m_text;
	int m_bitmap;

	public AscAsScript(int module, String name, String text, int bitmap)
	{
		m_module = module;
		m_name = name;
		m_text = text;
		m_bitmap = bitmap;
		// The text must not be null; the arguments are assigned before the check.
		Assert.testAssertion(text != null);
	}

	public AscAsScript()
	{
	}
}
