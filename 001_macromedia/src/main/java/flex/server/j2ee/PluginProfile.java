/*
 * Keeps named descriptions of the browser plugin in a static map that starts with one built-in
 * entry. Each description holds the plugin page, the codebase, the class id and the script limits
 * used to embed content. An unknown name falls back to the built-in entry only when the name is
 * "Default Profile", matched without regard to case.
 */
package flex.server.j2ee;

import java.util.HashMap;
import java.util.Map;

import macromedia.util.Assert;

public class PluginProfile
{
    public static final String CONTENT_TYPE = "application/x-shockwave-flash";

    /**
     * The map is shared by all callers. addPluginProfile replaces any entry that has the same
     * name.
     */
    private static final Map profiles = new HashMap();

    static
    {
    	profiles.put("Flash Player 7.0", new PluginProfile("http://www.macromedia.com/go/getflashplayer", "https://www.macromedia.com/go/getflashplayer", "http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab", "https://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab", "#version=7,0,14,0", "clsid:D27CDB6E-AE6D-11cf-96B8-444553540000", 7, 0, 1000, 60));
    }

    public static void addPluginProfile(String name, PluginProfile pluginProfile)
	{
		profiles.put(name, pluginProfile);
	}

	/**
	 * Returns null for any other unknown name. A null name that is not found throws
	 * NullPointerException at the equalsIgnoreCase call.
	 */
	public static PluginProfile getPluginProfile(String name)
	{
		PluginProfile profile = (PluginProfile) profiles.get(name);
		if (profile == null && name.equalsIgnoreCase("Default Profile"))
			profile = (PluginProfile) profiles.get("Flash Player 7.0");
		return profile;
	}

	/**
	 * A null HTTPS page or codebase is replaced by its plain counterpart, so the HTTPS fields are
	 * null only when the plain ones are.
	 */
	public PluginProfile(
		String pluginPage,
		String pluginPageHttps,
		String codebase,
		String codebaseHttps,
		String codebaseVersion,
		String classid,
		int swfVersion,
		int compileFlags,
		int scriptRecursionLimit,
		int scriptTimeLimit)
	{
		this.pluginPage = pluginPage;
		if (pluginPageHttps != null)
			this.pluginPageHttps = pluginPageHttps;
		else
			this.pluginPageHttps = pluginPage;
		this.codebase = codebase;
		if (codebaseHttps != null)
			this.codebaseHttps = codebaseHttps;
		else
			this.codebaseHttps = codebase;
		this.codebaseVersion = codebaseVersion;
		this.classid = classid;
		this.swfVersion = swfVersion;
		this.compileFlags = compileFlags;
		this.scriptRecursionLimit = scriptRecursionLimit;
		this.scriptTimeLimit = scriptTimeLimit;
	}

	/**
	 * Both limit getters assert that swfVersion is at least 7 before returning the stored value.
	 */
	public int getScriptRecursionLimit()
	{
		Assert.testAssertion(swfVersion >= 7);
		return scriptRecursionLimit;
	}

	public int getScriptTimeLimit()
	{
		Assert.testAssertion(swfVersion >= 7);
		return scriptTimeLimit;
	}

	public final String pluginPage;
	public final String pluginPageHttps;
	public final String codebase;
	public final String codebaseHttps;
	public final String codebaseVersion;
	public final String classid;
	public final int swfVersion;
	public final int compileFlags;
	private final int scriptRecursionLimit;
	private final int scriptTimeLimit;
}
