package flex.compiler.optimizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One frame of a Movie: the definitions it exports by name, its control tags
 * in order (those that are not definitions), and the action lists of its
 * DoAction tags. Definitions that are not exported are written when a tag
 * that refers to them is.
 */
public class Frame
{
	/** of Tag */
	public List controlTags = new ArrayList();
	/** of ActionList */
	public List doActions = new LinkedList();
	/** export name to DefineTag, in order */
	Map exports = new LinkedHashMap();

	/**
	 * Adds the definitions of the map, name to DefineTag, to the exports.
	 */
	public void setExports(Map definitions)
	{
		// A name already exported keeps its place and takes the new tag.
		exports.putAll(definitions);
	}

	public void removeExport(String name)
	{
		exports.remove(name);
	}

	Iterator exports()
	{
		// In the order the names were first exported.
		return exports.values().iterator();
	}
}
