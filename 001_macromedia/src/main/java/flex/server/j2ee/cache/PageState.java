/*
 * Tracks the files one cached item depends on and turns their changes into a timestamp the cache
 * can compare. addDependencies takes a map of file to last-modified time and registers this object
 * with the watcher service for each file. The service later calls fileChangedEvent, which records
 * the new time and refreshes the index that getLastModified returns. The service field is not
 * serialized, so after deserialization init must run before any method that reaches it.
 */
package flex.server.j2ee.cache;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Wherein we manage actual files being watched.
 */
public class PageState implements WatchListener, Serializable {
    
    // map of the files this state depends upon
    private Map dependencies = Collections.synchronizedMap(new HashMap()); // Map<String, Long>
    
    // time at which this state was last generated
    private long stateIndex;
    
    // time at which next timeout should occur
    private long to;
    
    /**
     * Read only by toString, to label its output.
     */
    private String key;
    
    // not serialized; set again through init
    private transient FileWatcherService fileWatcherService;
    
    // timeout interval (in seconds)
    public static int TOI = 12 * 60 * 60;
    
    // timeout interval in development (in seconds)
    public static int TOID = 12 * 60 * 60;
    
    public PageState(FileWatcherService fileWatcherService, String key)
    {
        this.fileWatcherService = fileWatcherService;
        this.key = key;
        updateTimes();
    }

    /**
     * Resets both clocks from one reading of the current time. With TOI at 43200 seconds the
     * timeout lands 43,200,000 ms ahead, and a reading of 5,432,987 ms gives a stateIndex of
     * 5,432,000.
     */
    private void updateTimes()
    {
        long currentTime = System.currentTimeMillis();
        this.to = currentTime + TOI * 1000; // TOI is in seconds
        // set our state index to current time in msec rounded down to second granularity
        currentTime -= currentTime%1000;
        this.stateIndex = currentTime;
    }
    
    /**
     * Brings the watched set in line with the given map. With {a,b} tracked and {b,c} given, a is
     * dropped and unregistered, c is stored and registered with its time from the map, and b keeps
     * its stored time and registration.
     */
    synchronized public void addDependencies(HashMap newDependencies)
    {
        if (dependencies.size() != 0) {
            HashSet removeKeys = new HashSet(dependencies.keySet());
            removeKeys.removeAll(newDependencies.keySet());
            Iterator removeIter = removeKeys.iterator();
            while (removeIter.hasNext()) {
                String fileName = (String)removeIter.next();
                dependencies.remove(fileName);
                fileWatcherService.removeListener(fileName, this);
            }
            HashSet addKeys = new HashSet(newDependencies.keySet());
            addKeys.removeAll(dependencies.keySet());
            Iterator addIter = addKeys.iterator();
            while (addIter.hasNext()) {
                String fileName = (String)addIter.next();
                Long lastModified = (Long)newDependencies.get(fileName);
                dependencies.put(fileName, lastModified);
                fileWatcherService.addListener(fileName, lastModified.longValue(), this);
            }
        }
        else {
            // With nothing tracked yet, the given map itself becomes the dependency map and every
            // entry is registered.
            dependencies = newDependencies;
            Iterator addIter = newDependencies.keySet().iterator();
            while (addIter.hasNext()) {
                String fileName = (String)addIter.next();
                long lastModified = ((Long)newDependencies.get(fileName)).longValue();
                fileWatcherService.addListener(fileName, lastModified, this);
            }
        }
    }    

    /**
     * Unregisters from the service for every tracked file but leaves the map as it is.
     */
    public void destroy()
    {
        Iterator removeIter = dependencies.keySet().iterator();
        while (removeIter.hasNext()) {
            String fileName = (String)removeIter.next();
            fileWatcherService.removeListener(fileName, this);
        }
    }
    
    /**
     * Storing the new time keeps it for a later init, and updateTimes both advances the index and
     * pushes the timeout a full period out.
     */
    synchronized public void fileChangedEvent(String file, long lastModified)
    {
        dependencies.put(file, new Long(lastModified));       
        // derive a new stateIndex
        updateTimes();
    }
    
    public long getLastModified()
    {
        return stateIndex;
    }
    
    /**
     * Returns true only on the first call after the timeout passes, because updateTimes then moves
     * the timeout a full period ahead.
     */
    public boolean isTO()
    {
        long now = System.currentTimeMillis();
        if (this.to < now)
        {
            updateTimes();
            return true;
        }
        else
            return false;
    }
    
    /**
     * Reattaches the service and registers again for each stored file, using the time last
     * recorded by addDependencies or fileChangedEvent.
     */
    public void init(FileWatcherService fileWatcherService) {
        this.fileWatcherService = fileWatcherService;
        Iterator addIter = dependencies.keySet().iterator();
        while (addIter.hasNext()) {
            String fileName = (String)addIter.next();
            long lastModified = ((Long)dependencies.get(fileName)).longValue();
            fileWatcherService.addListener(fileName, lastModified, this);
        }
    }

    public String toString()
    {
        StringWriter debug = new StringWriter();
        PrintWriter debugWriter = new PrintWriter(debug);
        debugWriter.println("key " + this.key);
        debugWriter.println("index = " + this.stateIndex);
        debugWriter.println("dependencies = ");
        Iterator iter = this.dependencies.keySet().iterator();
        while (iter.hasNext())
        {
            String key = (String)iter.next();
            debugWriter.println(key + "=" + dependencies.get(key));    
        }
        
        return debug.toString();        
    }
}
