/*
 * Holds the settings for one block of actions: a module number and name, a debug switch that
 * decides whether ActionScriptCompiler creates a debug recorder, a breakpoint list with its own
 * count, and a bitmap value. Apart from adjustBreakpoints, the members are plain getters and
 * setters.
 */
package macromedia.asc;

import java.util.List;

public class AsActionsContainerInfo
{
    //
    // Constructors
    //

    public AsActionsContainerInfo() 
    { 
        moduleName = "";
    }

    public AsActionsContainerInfo( int module, String moduleName, boolean debugOn ) 
    {
        this.module = module;
        this.moduleName = moduleName;
        numBreakpoints = 0;
        breakpointList = null;
        bitmap = 0;
        this.debugOn = debugOn;
    }

    //
    // Methods
    //

    public void adjustBreakpoints( int numLines )
    {
        // The loop walks numBreakpoints entries rather than the list size, so the list must hold
        // at least that many Numbers; with a count of 0 a null list is fine. Each entry is
        // replaced by one shifted by numLines, so [3, 7] with numLines 2 becomes [5, 9].
        for ( int i = 0; i < numBreakpoints; i++ ) {
            Number n = (Number)breakpointList.get( i );
            n = new Integer( n.intValue() + numLines );
            breakpointList.set( i, n );
        }
    }

    //
    // Accessor methods
    //

    public int getBitmap() { return bitmap; }
    public List getBreakpointList() { return breakpointList; }
    public int getModule() { return module; }
    public String getModuleName() { return moduleName; }
    public int getNumBreakpoints() { return numBreakpoints; }
    public boolean isDebugOn() { return debugOn; }

    public void setBitmap( int bitmap ) { this.bitmap = bitmap; }
    public void setBreakpointList( List breakpointList ) { this.breakpointList = breakpointList; }
    public void setDebugOn( boolean debugOn ) { this.debugOn = debugOn; }
    public void setModule( int module ) { this.module = module; }
    public void setModuleName( String moduleName ) { this.moduleName = moduleName; }
    public void setNumBreakpoints( int numBreakpoints ) { this.numBreakpoints = numBreakpoints; }

    //
    // private

    private int module;
    private String moduleName;
    private int numBreakpoints;
    private List breakpointList;
    private int bitmap;
    private boolean debugOn;
}
