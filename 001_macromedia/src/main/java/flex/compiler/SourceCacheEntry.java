/*
 * Groups the source text, plugin profile, SWF URI, class name, real path and two cache keys in
 * final fields, plus width and height fields callers set afterwards.
 */
package flex.compiler;

import flex.server.j2ee.PluginProfile;

public class SourceCacheEntry
{
	public final String realPath;
	public final String className;
	public final String swfUri;
	public final String sourceCode;
	public final PluginProfile pluginProfile;
	public final String sourceKey;
	public final String dependencyKey;

	public int width;
	public int height;
	public String widthPercent;
	public String heightPercent;
	
	/**
	 * The arguments arrive in a different order from the field declarations.
	 */
	public SourceCacheEntry(String code, PluginProfile pp, String uri, String cls, String path, String key, String deps)
	{
		sourceCode = code;
		pluginProfile = pp;
		swfUri = uri;
		className = cls;
		realPath = path;
		sourceKey = key;
		dependencyKey = deps;
	}
	
}
