package flex.compiler;

import flex.compiler.linker.Loader;
import flex.compiler.parser.ASFile;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.Definition;
import flex.compiler.swc.SwcLoader;

/**
 * CompositeLoader which is smart about versioning. If there are definitions
 * which collide between loaders, CompositeLoader chooses the loader which has
 * the most modern definitions. 
 */
public class VersioningCompositeLoader extends CompositeLoader
{

    /**
     * Resolves a class given its definition name by looking through all child
     * loaders and choosing the definition that has the latest versioning.
     */
	public Definition getDefinition(String exportName)
	{
		// Starts null so that a name no enabled child defines returns null. Disabled children are
		// skipped entirely.
		Definition bestDef = null;
		int size = children.size();
        for (int i = 0; i < size; i++)
        {
			Loader child = (Loader) children.get(i);
			if (child.isEnabled())
			{
				Definition curDef = child.getDefinition(exportName);
				
                if (curDef != null) {
                    if (bestDef == null)
                    {
                        bestDef = curDef;
                    } else {
                        // Only a strictly newer definition replaces the current best, so on a tie
                        // the earlier child in list order wins.
                        if (curDef.compare(bestDef) > 0) {
                            bestDef = curDef;
                        }
                    }
                }
			}
		}
		return bestDef;
	}
	
    /**
     * Resolves a tag given its namespace and local name by looking through all
     * child loaders and choosing the tag that has the latest versioning.
     */
    public Component getComponent(String uri, String localName)
    {
        Component ret = null;
        int size = children.size();
        for (int i = 0; i < size; i++)
        {
			Loader child = (Loader) children.get(i);
			if (child.isEnabled())
			{
		        Component c = child.getComponent(uri, localName);
		        if (c != null)
		        {
		        	// select the component with the newer type, or else the
		        	// one with the newer sprite class.
					if (ret == null ||
						(c.getType() != null && ret.getType() != null &&
						 c.getType().compare(ret.getType()) > 0) ||
						(c.getSprite() != null && ret.getSprite() != null &&
						 c.getSprite().compare(ret.getSprite()) > 0))
					{
						ret = c;
					}
		        }
			}
		}
        return ret;
    }
    
    /**
     * Resolves a class given its definition name by looking through all child
     * loaders and choosing the source that has the latest timestamp.
     */
    public ASFile getSource(String className, boolean sourceOnly)
    {
		MessageHandler.getThreadLocalMessageHandler();
		
		ASFile best = null;
		int size = children.size();
		
        // check if this is an all SWC case, if so, just check __Packages
        boolean allSwcLoaders = true;
        for (int i = 0; i < size; i++)
        {
			if (!(children.get(i) instanceof SwcLoader))
			{
				allSwcLoaders = false;
				break;
			}
		}
		
		if (allSwcLoaders)
		{
			 // The class is looked up as a __Packages definition, so the newest definition decides
			 // which loader supplies the source. If none is found, the general timestamp scan
			 // below runs.
			 Definition d = getDefinition("__Packages." + className);
			 
			 if (d != null)
			 	return d.getLoader().getSource(className, sourceOnly);
		}
		
        for (int i = 0; i < size; i++)
        {
			Loader child = (Loader) children.get(i);
			if (child.isEnabled())
			{
				ASFile f = child.getSource(className, sourceOnly);
				
                if (f != null) {
                    if (best == null)
                    {
                        best = f;
                    } else {
                        // A strictly greater lastModified is needed to replace the best, so equal
                        // timestamps keep the earlier child's file.
                        if (f.lastModified > best.lastModified) {
                            best = f;
                        }
                    }
                }
			}
		}
		return best;
    }
}
