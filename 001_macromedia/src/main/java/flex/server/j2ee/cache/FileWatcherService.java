package flex.server.j2ee.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import macromedia.util.Assert;
import macromedia.util.Trace;

/**
 * The FileWatcherService keeps track of file changes. You can add a listener to
 * a file for change notification.
 * <p>
 * 
 * If the file changes, the listeners' <code>fileChangedEvent</code> is called.
 * <p>
 */
public class FileWatcherService
{
    /**
     * map of filename to its WatchObject
     */
    private Map files = Collections.synchronizedMap(new HashMap());

    /**
     * polling interval in seconds
     */
    private int pollInterval;

    /**
     * In production mode the sweep task is scheduled only once instead of
     * at a fixed rate.
     */
    private boolean production;
    
    /**
     * The timer used to start and stop polling
     */    
    private Timer timer = new Timer(true);

    public FileWatcherService(boolean production, int pollInterval)
    {
        this.production = production;
        this.pollInterval = pollInterval;
    }

    /**
     * Adds a new listener and associates it with a file. If the file is not
     * watched yet, it is added with the given last modified value. Files that
     * do not exist are ignored.
     * 
     * @param file the file you are watching
     * @param listener the object to be notified of change events
     * @param lastModified the file last modified 
     */
    public void addListener(String file, long lastModified, WatchListener listener)
    {
        synchronized (files)
        {
            WatchObject watchedFile = (WatchObject)files.get(file);
            try
            {
                if (watchedFile == null)
                {
                    watchedFile = new WatchObject(file, lastModified);
                    files.put(file, watchedFile);
                }

                watchedFile.addListener(listener);

            }
            catch (FileNotFoundException e)
            {
            }
        }
    }

    /**
     * Retrieves file last modified date and rounds it to second base. 
     * 
     * @param file The file object
     * @return return last modified of the file
     */
    private static long calculateLastModified(File file)
    {
        long lastModified;
        lastModified = file.lastModified();
        // round down to whole seconds
        lastModified -= lastModified % 1000L;
        return lastModified;
    }


    /**
     * Notifies the listeners of the specified file of a change.
     * 
     * @param file
     *            File string to fire change event for
     */
    public void fireFileChangedEvent(String file)
    {
        WatchObject watchedFile = (WatchObject)files.get(file);

        if (watchedFile != null)
        {
            synchronized (watchedFile)
            {
                List listeners = watchedFile.listeners;

                Iterator iter = listeners.iterator();
                while (iter.hasNext())
                {
                    WatchListener listener = (WatchListener)iter.next();
                    listener.fileChangedEvent(file, watchedFile
                            .getLastModified());
                }
            }
        }
    }

    /**
     * Removes a listener.
     * 
     * @param file
     *            String of file watched
     * @param listener
     *            Listener object to remove
     */
    public void removeListener(String file, WatchListener listener)
    {
        WatchObject watchedFile = (WatchObject)files.get(file);
        if (watchedFile != null)
        {
            synchronized (files)
            {
                watchedFile.removeListener(listener);

                // Remove watched file if no listeners.
                if (watchedFile.isListenersEmpty() && files.get(file) == watchedFile)
                    files.remove(file);
            }
        }
    }

    /**
     * Utilizes the timer to schedule the polling operation.
     */
    public void start()
    {
        if (production)
            timer.schedule(new FileSweepTask(this), 0);
        else
            timer.scheduleAtFixedRate(new FileSweepTask(this), 0, pollInterval * 1000);
    }

    /**
     * Utilizes the timer to stop polling operation.
     */
    public void stop()
    {
        // The timer cannot be restarted after this, so start must not be called again on the same
        // instance.
        timer.cancel();
    }

    /**
     * Polling operation which is executed by the timer.
     */
    private static class FileSweepTask extends TimerTask
    {
        long previousMillis;

        private final FileWatcherService service;

        private FileSweepTask(FileWatcherService service)
        {
            this.service = service;
            previousMillis = System.currentTimeMillis();
        }

        public void run()
        {
            long currentMillis = System.currentTimeMillis();

            // Acts only when strictly more than pollInterval seconds have passed. With a
            // fixed-rate schedule equal to the interval, ticks that are not late are skipped, so a
            // change can take about two intervals to be seen.
            if (currentMillis - previousMillis > service.pollInterval * 1000)
            {
                previousMillis = currentMillis;

                try
                {
                    if (service.files.keySet() != null)
                    {
                        Set fileSet;

                        synchronized (service.files)
                        {
                            // The keys are copied under the map lock so that the loop can run
                            // without holding it while listeners change the map.
                            fileSet = new HashSet(service.files.keySet());
                        }

                        Iterator iter = fileSet.iterator();
                        while (iter.hasNext())
                        {
                            String key = (String)iter.next();
                            WatchObject value = (WatchObject)service.files.get(key);

                            if (value != null)
                            {
                                long modifiedSince = value.getLastModified();
                                // A deleted file makes File.lastModified return 0, which differs
                                // from the recorded time and fires one change event. The -1 value
                                // is used only if an exception occurs.
                                long lastModified = -1L;
                                
                                try
                                {
                                    File file = new File(key);
                                    lastModified = FileWatcherService.calculateLastModified(file);
                                }
                                catch (Exception e)
                                {
                                    // ignored; lastModified stays -1
                                }
                                
                                
                                // Check whether the last modified differs from the recorded one.
                                if (lastModified != modifiedSince)
                                {
                                    if (Trace.cache)
                                        Trace.trace("FileWatcherService: modified file = " + key +
                                                    "; lastModified = " + lastModified);

                                    // Update the last modified before notifying the listeners.
                                    value.setLastModified(lastModified);
                                    service.fireFileChangedEvent(key);
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // should not get here
                    Assert.testAssertion(false);
                }
            }
        }
    }

    /**
     * A watched path and its listeners. Times are stored rounded down to whole seconds, so they
     * can be compared with the values from calculateLastModified.
     */
    private static class WatchObject
    {
        private String fileName;
        private ArrayList listeners = new ArrayList();
        private long lastModified;

        public WatchObject(String fileName) throws FileNotFoundException
        {
            this.fileName = fileName;
            File file = new File(fileName);
            if (!file.isFile() && !file.isDirectory())
                throw new FileNotFoundException();
            lastModified = calculateLastModified(file);
        }

        public WatchObject(String fileName, long lastModified) throws FileNotFoundException
        {
            this.fileName = fileName;
            File file = new File(fileName);
            if (!file.isFile() && !file.isDirectory())
                throw new FileNotFoundException();
            // A caller's time of 1,234,567 ms is stored as 1,234,000 ms, to match how the sweep
            // rounds times.
            lastModified -= lastModified % 1000L;
            this.lastModified = lastModified;
        }

        public synchronized void addListener(WatchListener listener)
        {
            listeners.add(listener);
        }

        public long getLastModified()
        {
            return lastModified;
        }

        public synchronized void removeListener(WatchListener listener)
        {
            listeners.remove(listener);
        }

        public void setLastModified(long lastModified)
        {
            this.lastModified = lastModified;
        }

        public synchronized boolean isListenersEmpty()
        {
            return listeners.isEmpty();
        }
    }

    /**
     * For debugging only.
     */
    public String toString() 
    {
        StringWriter debug = new StringWriter();
        PrintWriter debugWriter = new PrintWriter(debug);
        
        debugWriter.println("FileWatcherService: watching");
        
        Iterator iter = files.values().iterator();
        while (iter.hasNext()) {
            WatchObject watchedFile = (WatchObject)iter.next();
            debugWriter.println(watchedFile.fileName + ": " + watchedFile.lastModified);
        }
        
        return debug.toString();
    }
}
