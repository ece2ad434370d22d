/*
 * Loads snapshots on demand from trace files in the application's snapshot directory, acting as a
 * soft cache keyed by Timestamp. fetch opens flashprof_<timestamp>.dat read-only, keeps the handle
 * and wraps it in a FileSource for a new Snapshot. It returns null when the file is missing or
 * opening it fails. clear empties the cache and then closes every handle fetch opened.
 */
package macromedia.tools.profiler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import macromedia.util.SoftCache;
import macromedia.util.Trace;

class SnapshotCache
    extends SoftCache
{
    private Application app;
    private Map fileHandles;

    SnapshotCache(Application a,
                  int size)
    {
        super(size);
        this.app = a;
        this.fileHandles = new HashMap();
    }

    protected
    Object fetch(Object key)
    {
        Snapshot snapshot = null;
        Timestamp ts = (Timestamp)key;
        if (Trace.profiler) Trace.trace("Fetching snapshot: '" + ts.url + "' (" + new Date(ts.timestamp) + ")");
        //flashprof_<timestamp>.dat
        try {
            File f = new File(app.getSnapshotDir(), "flashprof_" + ts.timestamp + ".dat");
            if (f.exists()) {
                RandomAccessFile r = new RandomAccessFile(f, "r");
                // The handle stays open for later replays of the file and is closed only by clear.
                fileHandles.put(f, r);
                FileSource file = new FileSource(r, f, ts.timestamp, app);
                snapshot = new Snapshot(file, app);
            }
        } catch(IOException ex) {
            // An opening failure is only printed, and null is returned.
            ex.printStackTrace();
        }
        return snapshot;
    }

    public
    synchronized
    void clear()
    {
        super.clear();

        Iterator i = fileHandles.values().iterator();
        while(i.hasNext()) {
            RandomAccessFile r = (RandomAccessFile)i.next();
            try {
                r.close();
            }
            catch(IOException ex) {
            }
        }
    }
}
