/*
 * Holds cache settings, each starting at a default and changed only through its setter, with no
 * range checks. toString renders one 'name = value' line per field under a heading, for logging
 * the settings in effect.
 */
package flex.services.config;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Sizes and timings of the server's content and page caches.
 */
public class CacheConfiguration
{
    //--------------------------------------------------------------------------
    // Member variables
    //--------------------------------------------------------------------------

    private boolean cacheSwos = true;
    /**
     * Both caches default to 500 entries, and both the HTTP maximum age and the watcher interval
     * default to 1.
     */
    private int contentSize = 500;
    private int mxmlSize = 500;
    private int httpMaximumAge = 1;
    private int fileWatcherInterval = 1;

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------

    public CacheConfiguration()
    {
    }

    //--------------------------------------------------------------------------
    // Properties
    //--------------------------------------------------------------------------

    public boolean cacheSwos()
    {
        // Defaults to true, so SWO caching is on unless the configuration turns it off.
        return cacheSwos;
    }

    public void setCacheSwos(boolean cacheSwos)
    {
        this.cacheSwos = cacheSwos;
    }

    /**
     * Number of responses the content cache holds.
     */
    public int getContentSize()
    {
        return contentSize;
    }

    /**
     * Stored as given: zero or negative sizes are not rejected here.
     */
    public void setContentSize(int contentSize)
    {
        this.contentSize = contentSize;
    }

    /**
     * Number of pages whose dependencies are tracked.
     */
    public int getMxmlSize()
    {
        return mxmlSize;
    }

    public void setMxmlSize(int mxmlSize)
    {
        this.mxmlSize = mxmlSize;
    }

    /**
     * Seconds a browser may keep a cached response.
     */
    public int getHttpMaximumAge()
    {
        return httpMaximumAge;
    }

    public void setHttpMaximumAge(int httpMaximumAge)
    {
        this.httpMaximumAge = httpMaximumAge;
    }

    /**
     * Seconds between two checks of the watched source files.
     */
    public int getFileWatcherInterval()
    {
        return fileWatcherInterval;
    }

    public void setFileWatcherInterval(int fileWatcherInterval)
    {
        this.fileWatcherInterval = fileWatcherInterval;
    }

    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------

    public String toString()
    {
        // No flush is needed, because PrintWriter passes each write straight to the StringWriter;
        // println ends lines with the platform line separator, so the text differs between
        // systems.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("CacheConfiguration:");
        pw.println("cacheSwos = " + cacheSwos);
        pw.println("contentSize = " + contentSize);
        pw.println("mxmlSize = " + mxmlSize);
        pw.println("httpMaximumAge = " + httpMaximumAge);
        pw.println("fileWatcherInterval = " + fileWatcherInterval);
        return sw.toString();
    }
}
