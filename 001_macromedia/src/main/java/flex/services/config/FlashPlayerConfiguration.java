package flex.services.config;

import flex.server.j2ee.PluginProfile;

import macromedia.util.StringUtils;

/**
 * Flash player detection and download settings, with defaults taken
 * from the default player PluginProfile.
 */
public class FlashPlayerConfiguration 
{
	private boolean enable = true;
	
	private int requiredVersion = 7;
	private int requiredMajorRevision = 0;
	private int requiredMinorRevision = 14;
	private boolean windowsAutoInstall = false;
	
	/**
	 * The {context.root} token is left unreplaced here; whoever reads this URL must substitute it.
	 */
	private String downloadUrl = "{context.root}/flex-internal/detection-kit/upgrade_flash/upgrade_flash.html";
	private String downloadHttpsUrl;
		
	private String activexDownloadUrl;
	private String activexDownloadHttpsUrl;
	
	private String pluginDownloadUrl;
	private String pluginDownloadHttpsUrl;
	
	private String classid;
	
	/**
	 * Fixed by the player profile at construction; no setter changes these values.
	 */
	private final int scriptRecursionLimit;
	private final int scriptTimeLimit;
	
	/**
	 * Public and final, so callers may read it directly as well as through getCompileFlags.
	 */
	public final int compileFlags;

	/**
	 * Constructor populates the default profile from a PluginProfile.
	 */
	public FlashPlayerConfiguration() 
	{  
	    // Construction fails if no profile exists under this name or if its codebaseVersion is
	    // shorter than nine characters; a throw here leaves no configuration object at all.
	    PluginProfile pluginProfile = PluginProfile.getPluginProfile("Flash Player 7.0");
	    pluginDownloadUrl = pluginProfile.pluginPage;
	    activexDownloadUrl = pluginProfile.codebase;
        String codebaseVersion = pluginProfile.codebaseVersion;
	    // The first nine characters are skipped so that only the comma-separated digits remain,
	    // matching the "#version=" prefix that getCodebaseVersion writes back. Example:
	    // "#version=7,0,14,0" becomes "7,0,14,0".
	    codebaseVersion = codebaseVersion.substring(9);

	    // At least three comma-separated numeric parts are required; fewer parts fail with
	    // ArrayIndexOutOfBoundsException and non-numeric parts with NumberFormatException. A
	    // fourth part is ignored.
	    String[] parts = StringUtils.split(codebaseVersion, ",");
	    requiredVersion = Integer.parseInt(parts[0]);
	    requiredMajorRevision = Integer.parseInt(parts[1]);
	    requiredMinorRevision = Integer.parseInt(parts[2]);

	   	classid  = pluginProfile.classid;
	    // This overwrites the major version parsed from the codebase string, so requiredVersion
	    // ends up equal to the profile's swfVersion, while the two revisions still come from the
	    // codebase.
	    requiredVersion = pluginProfile.swfVersion;
		compileFlags = pluginProfile.compileFlags;
		
		scriptRecursionLimit = pluginProfile.getScriptRecursionLimit();
		scriptTimeLimit = pluginProfile.getScriptTimeLimit();
	}
	
	/**
	 * Return required object ID for activex control from server configuration.
	 */
	public String getClassid()
	{
		return classid;
	}
	
	/**
	 * Return required codebase URL for activex control from server configuration.
	 */
	public String getCodebase()
	{
		return activexDownloadUrl;
	}
	
	/**
	 * Return https required codebase URL for activex control from server configuration.
	 */
	public String getCodebaseHttps()
	{
		return activexDownloadHttpsUrl;
	}
	
	/**
	 * Return the version parameter for the activex codebase URL
	 * from the required version parameters.
	 */
	public String getCodebaseVersion()
	{
		// Builds the reverse of the constructor's parsing, always with a trailing zero. Example:
		// version 7, revisions 0 and 14 give "#version=7,0,14,0".
		StringBuffer version = new StringBuffer("#version=");
		version.append(requiredVersion + ",");
		version.append(requiredMajorRevision + ",");
		version.append(requiredMinorRevision + ",0");
		return version.toString();
	}
	
	/**
	* Return true if flash player detection is enabled, false otherwise.
	*/
	public boolean isEnable()
	{
		return enable;
	}
	
	/**
	* If set to true, enables flash player detection, disables otherwise.
	*/
	public void setEnable( boolean enable )
	{
		this.enable = enable;
	}
	
	/**
	 * Returns the flash player major version number required for this application.
	 */
	public int getRequiredVersion()
	{
		return requiredVersion;
	}
	
	/**
	 * Sets the player major version number required for this application.
	 */
	public void setRequiredVersion( int requiredVersion )
	{
		this.requiredVersion = requiredVersion;
	}

	/**
	 * Returns the flash player minor version number required for this application.
	 */
	public int getRequiredMajorRevision()
	{
		return requiredMajorRevision;
	}
	
	/**
	 * Sets the player minor version number required for this application.
	 */
	public void setRequiredMajorRevision( int requiredMajorRevision )
	{
		this.requiredMajorRevision = requiredMajorRevision;
	}
	
	/**
	 * Returns the flash player minor revision number required for this application.
	 */
	public int getRequiredMinorRevision()
	{
		return requiredMinorRevision;
	}
	
	/**
	 * Sets the player minor revision number required for this application.
	 */
	public void setRequiredMinorRevision(int requiredMinorRevision)
	{
		this.requiredMinorRevision = requiredMinorRevision;
	}
	
	/**
	 * Returns true if windows auto install installation is used for UH. false otherwise.
	 */
	public boolean isWindowsAutoInstall()
	{
		return windowsAutoInstall;
	}
	
	/**
	 * Configured if windows auto install feature is used or not by UH
	 */
	public void setWindowsAutoInstall( boolean windowsAutoInstall )
	{
		this.windowsAutoInstall = windowsAutoInstall;
	}
	
	/**
	 * Returns the upgrade HTML URL to be used by the UpgradeFlashPlayer class
	 */
	public String getDownloadUrl()
	{
		return downloadUrl;
	}
	
	/**
	 * Sets the upgrade HTML URL to be used by the UpgradeFlashPlayer class
	 */
	public void setDownloadUrl( String downloadUrl )
	{
		this.downloadUrl = downloadUrl;
	}
	
	/**
	 * Returns the https upgrade HTML URL to be used by the UpgradeFlashPlayer class
	 */
	public String getDownloadHttpsUrl()
	{
		return downloadHttpsUrl;
	}
	
	/**
	 * Sets the https upgrade HTML URL to be used by the UpgradeFlashPlayer class
	 */
	public void setDownloadHttpsUrl( String downloadHttpsUrl )
	{
		this.downloadHttpsUrl = downloadHttpsUrl;
	}
	
	/**
	 * Returns the Activex Demand Download URL.
	 */
	public String getActivexDownloadUrl()
	{
		return activexDownloadUrl;
	}
	
	/**
	 * Sets the Activex Demand Download URL.
	 */
	public void setActivexDownloadUrl( String activexDownloadUrl )
	{
		this.activexDownloadUrl = activexDownloadUrl;
	}
	
	/**
	 * Returns the https Activex Demand Download URL.
	 */
	public String getActivexDownloadHttpsUrl()
	{
		return activexDownloadHttpsUrl;
	}
	
	/**
	 * Sets the https Activex Demand Download URL.
	 */
	public void setActivexDownloadHttpsUrl( String activexDownloadHttpsUrl )
	{
		this.activexDownloadHttpsUrl = activexDownloadHttpsUrl;
	}
	
	/**
	 * Returns the Netscape Plugin Demand Download URL.
	 */
	public String getPluginDownloadUrl()
	{
		return pluginDownloadUrl;
	}
	
	/**
	 * Sets the Netscape Plugin Demand Download URL.
	 */
	public void setPluginDownloadUrl( String pluginDownloadUrl )
	{
		this.pluginDownloadUrl = pluginDownloadUrl;
	}
	
	/**
	 * Returns the https Netscape Plugin Demand Download URL.
	 */
	public String getPluginDownloadHttpsUrl()
	{
		return pluginDownloadHttpsUrl;
	}
	
	/**
	 * Sets the https Netscape Plugin Demand Download URL.
	 */
	public void setPluginDownloadHttpsUrl( String pluginDownloadHttpsUrl )
	{
		this.pluginDownloadHttpsUrl = pluginDownloadHttpsUrl;
	}
	
	/**
	 * returns a hint for the number of frames after which a script's execution
	 * will be automatically terminated if the same frame is entered multiple times.
	 */
	public int getScriptRecursionLimit()
	{
		return scriptRecursionLimit;
	}
	
	/**
	 * returns a hint for the length of time for which a script can run without
	 * the player throwing up a modal dialog.
	 */
	public int getScriptTimeLimit()
	{
		return scriptTimeLimit;
	}
	/**
	 * returns a hint for OR'ing together feature availablity from the avmplus compiler.
	 */
	public int getCompileFlags()
	{
		return compileFlags;
	}
}
