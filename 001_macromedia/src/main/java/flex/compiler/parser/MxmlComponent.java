package flex.compiler.parser;

import flex.compiler.MxmlLoader;
import flex.compiler.reflect.Component;

import java.util.HashSet;
import java.util.Set;

/**
 * The component of an MXML document: its class and its sprite.
 */
public class MxmlComponent extends Component
{
	private MxmlDocument document;
	/**
	 * A set, so a font name recorded by several calls is kept once.
	 */
	private Set embeddedFontNames = new HashSet();

	MxmlComponent(String uri, String name, MxmlLoader loader, MxmlDocument document)
	{
		super(uri, name, loader);
		this.document = document;
	}

	public MxmlDocument getMxmlDocument()
	{
		return document;
	}

	/**
	 * Records the names of the fonts the document embeds.
	 */
	public void addEmbeddedFontNames(Set names)
	{
		embeddedFontNames.addAll(names);
	}
}
