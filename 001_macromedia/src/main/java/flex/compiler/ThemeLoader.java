package flex.compiler;

import flex.compiler.parser.ASFile;
import flex.compiler.reflect.Definition;
import flex.compiler.swc.SwcLoader;

import java.io.InputStream;
import java.util.Iterator;

/**
 * ThemeLoader loads a theme swc. Definitions whose names start with
 * "__Packages." are given a low priority.
 */
public class ThemeLoader extends SwcLoader
{
	
	/**
	 * Passes false to the swc loader.
	 */
	public ThemeLoader()
	{
		super(false);
	}
	
	/**
	 * Lowers the priority of "__Packages." definitions before defining them.
	 */
	public void define(Definition d)
	{
		if (d.getName().startsWith("__Packages."))
			d.setPriority(-100);
		
		super.define(d);
	}

	/**
	 * Loads the swc and, on success, lowers the priority of all loaded
	 * "__Packages." definitions.
	 */
	public boolean load(InputStream swcInputStream, String path, long modtime, boolean openDirectory) throws IllegalStateException
	{
		boolean result = super.load(swcInputStream, path, modtime, openDirectory);
		
		if(result)
		{
			// Definitions that went in without passing through define() still get the lowered
			// priority here.
			Iterator it = getSymbolTable().getDefinitionIterator();
			while(it.hasNext())
			{
				Definition d = (Definition) it.next();
				if(d.getName().startsWith("__Packages."))
					d.setPriority(-100);
			}
		}
		return result;
	}
	
	/*
	 * Theme swcs should never go to source.
	 */
	final public ASFile getSource(String classname, boolean sourceOnly)
	{
		return null;
	}

	// picks the higher-ranked of the parent's definition and the locally loaded one
	public Definition findDefinition(String exportName)
	{
		Definition d = getParent() == null ? null 
											: getParent().findDefinition(exportName);

		Definition c = getLoadedDefinition(exportName);
		
		if (d == null)
			return c;
		
		if (c == null) 
			return d;
		
		// On a tie, the parent's definition wins.
		return c.compare(d) > 0 ? c : d;
	}

}
