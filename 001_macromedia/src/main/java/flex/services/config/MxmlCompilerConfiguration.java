/*
 * Holds the settings handed to the MXML compiler: flags, a password, encoding and CSS strings,
 * three ordered path lists and a map of manifest files. Paths are only ever appended through the
 * add methods, and their getters return new arrays built from the lists. Manifests are grouped by
 * URI, so several files can be registered under one namespace. The class does no validation; each
 * setter stores its argument unchanged, including null. toString prints the scalar settings and
 * the ActionScript classpath for diagnostics.
 */
package flex.services.config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Settings used by the MXML compiler.
 */
public class MxmlCompilerConfiguration
{
    private boolean accessible;
    /**
     * Kept in the order elements were added; duplicates are not removed.
     */
    private Collection actionscriptClasspath = new ArrayList();
    /**
     * Starts empty rather than null, so callers reading it get a string even if no password was
     * configured.
     */
    private String debugSwfPassword = "";
    private boolean optimize;
    /**
     * The only flag that defaults to true; the other flags start false.
     */
    private boolean optimizeForSpeed = true;
    private boolean useMovieClipSprite;
    private String globalCssUrl;
    private boolean preferSource;
    private boolean disableRegisterAllocation = false;
    private boolean headlessServer = false;
    private Collection libPath = new ArrayList();
    private Collection debugLibPath = new ArrayList();
    private String systemClasses;
    private String fileEncoding;
    /**
     * Maps a manifest URI to a LinkedList of filenames in the order they were added.
     */
    private HashMap manifestMap = new HashMap();
    
    /**
     * Adds an element to the library path.
     * 
     * @param element the path to add
     */
    public void addLibPathElement( String element )
    {
        this.libPath.add( element );
    }
    
    public String[] getLibPath()
    {
        // toArray with a zero-length array allocates a new String array each call, so changing it
        // does not affect the stored list; a non-String element would cause ArrayStoreException.
        return (String[])this.libPath.toArray( new String[0] );
    }
    
    /**
     * Adds an element to the debug library path.
     * 
     * @param element the path to add
     */
    public void addDebugLibPathElement( String element )
    {
        this.debugLibPath.add( element );
    }
    
    public String[] getDebugLibPath()
    {
        // Same copying behaviour as getLibPath, over the separate debug list.
        return (String[])this.debugLibPath.toArray( new String[0] );
    }
    
    public boolean isAccessible()
    {
        return accessible;
    }

    public void setAccessible( boolean accessible )
    {
        this.accessible = accessible;
    }

    public String getDebugSwfPassword()
    {
        return debugSwfPassword;
    }

    public void setDebugSwfPassword( String debugSwfPassword )
    {
        this.debugSwfPassword = debugSwfPassword;
    }

    public boolean isOptimize()
    {
        return optimize;
    }

    public void setOptimize( boolean b )
    {
        this.optimize = b;
    }
    
    public boolean isOptimizeForSpeed()
    {
        return optimizeForSpeed;
    }

    public void setOptimizeForSpeed( boolean b )
    {
        this.optimizeForSpeed = b;
    }

    public boolean useMovieClipSprite()
    {
        return this.useMovieClipSprite;
    }
    
    public void setUseMovieClipSprite( boolean useMovieClipSprite )
    {
        this.useMovieClipSprite = useMovieClipSprite;
    }
    
    public String getGlobalCssUrl()
    {
        return globalCssUrl;
    }

    public void setGlobalCssUrl( String globalCssUrl )
    {
        this.globalCssUrl = globalCssUrl;
    }

    public boolean isPreferSource()
    {
        return preferSource;
    }

    public void setPreferSource( boolean preferSource )
    {
        this.preferSource = preferSource;
    }
    
    public boolean isRegisterAllocationDisabled()
    {
        return disableRegisterAllocation;
    }
    
    public void setDisableRegisterAllocation( boolean disable )
    {
        this.disableRegisterAllocation = disable;
    }
    
    public boolean isHeadlessServer()
    {
        return headlessServer;
    }
    
    public void setHeadlessServer( boolean headlessServer )
    {
        this.headlessServer = headlessServer;
    }
    
    public String getSystemClasses()
    {
        return systemClasses;
    }

    public void setSystemClasses( String systemClasses )
    {
        this.systemClasses = systemClasses;
    }

    public String[] getActionscriptClasspath()
    {
        // Returns a fresh array each call, in insertion order.
        return (String[])this.actionscriptClasspath.toArray( new String[0] );
    }

    public void addActionscriptPathElement( String pathElement )
    {
        // Null elements are accepted and stored.
        this.actionscriptClasspath.add(pathElement);
    }

    public void addManifest(String uri, String filename)
    {
        LinkedList fileList;
        // The first file for a URI creates its list; later files with the same URI are appended,
        // e.g. two calls with "ns" give "ns" -> [a.xml, b.xml]. Repeated filenames are kept.
        if (manifestMap.containsKey(uri))
        {
            fileList = (LinkedList)manifestMap.get(uri);
        }
        else
        {
            fileList = new LinkedList();
            manifestMap.put(uri, fileList);
        }
        fileList.add(filename);
    }
    
    public Map getManifestMap()
    {
        // Returns the live map and its lists, so changes made by the caller alter this
        // configuration.
        return manifestMap;
    }
    
    public String getActionscriptFileEncoding()
    {
        return fileEncoding;
    }

    public void setActionscriptFileEncoding( String e )
    {
        this.fileEncoding = e;
    }
    
    /**
     * The output leaves out the library paths, manifests and the movie-clip sprite flag.
     */
    public String toString()
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter( sw );
        
        pw.println( "MxmlCompilerConfiguration:" );
        pw.println( "accessible = " + accessible );
        pw.println( "debugPassword = " + debugSwfPassword );
        pw.println( "optimize = " + optimize );
        pw.println( "optimizeForSpeed = " + optimizeForSpeed );
        pw.println( "globalCssUrl = " + globalCssUrl );
        pw.println( "preferSource = " + preferSource );
        pw.println( "disableRegisterAllocation = " + disableRegisterAllocation );
        pw.println( "headlessServer = " + headlessServer );
        pw.println( "systemClasses = " + systemClasses );
        pw.println( "actionscriptFileEncoding = " + fileEncoding );
        
        // The array is built from the list here, so each path entry is printed on its own indented
        // line.
        String[] asClasspath = getActionscriptClasspath();
        int icnt = 0;
        for( ; icnt < asClasspath.length; ++icnt )
        {
            pw.println( "\tactionscriptClasspath = " + asClasspath[ icnt ] );
        }
        
        return sw.toString();
    }
}
