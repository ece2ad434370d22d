/*
 * Describes a source of definitions: the resource types it handles, whether an id is loadable, and
 * loading a definition by id, type and symbol.
 */
package flex.compiler.linker;

import flex.compiler.reflect.Definition;
import flex.compiler.reflect.LoadResourceException;

public interface ResourceLoader
{
	String[] resourceTypes();
	boolean canLoadResource(String resourceId);
	Definition load(String resourceId, String resourceType, String symbol) throws LoadResourceException;
	Loader getLoader();
}
