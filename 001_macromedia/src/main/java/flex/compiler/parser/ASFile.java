package flex.compiler.parser;

import flex.compiler.linker.Loader;

import macromedia.asc.AsPackage;

/**
 * A class representing an AS file, a handy bean-style class for maintaining
 * related information.
 */
public class ASFile
{
	/**
	 * Plain holder; every field may be null until set.
	 */
	public String text;
	public long lastModified;
	public boolean isInternal;
	public String location;
	public Loader loader;
	public AsPackage tree;

	public ASFile()
	{
	}

	public ASFile(String text, String location)
	{
		this.text = text;
		this.location = location;
	}
}
