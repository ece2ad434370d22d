/*
 * Serves profiler snapshots kept as flashprof_<number>.dat files in one directory, and can also
 * record live ones from a socket. init must run first: it fixes the directory, creates the
 * snapshot cache and the shared movie metadata, and may start a listener thread. getTimestamp
 * scans the directory and uses the inner TraceHeader handler to read each file far enough to learn
 * its first movie URL. It returns one Timestamp per file kept. The other synchronized query
 * methods find a Snapshot in the cache by Timestamp, refresh it and delegate to it, and return
 * null or false when none is cached.
 */
package macromedia.tools.profiler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import macromedia.util.FileUtils;

public class Application {

    /**
     * Set by each call to init from the file named in parms[1]; it is static, so every Application
     * in the process shares the most recent one.
     */
    static public MovieMetaData actionscript_tincan = null;

    private String m_snapshotDir;
    private SnapshotCache m_snapshots;

    /**
     * Maps a trace file's absolute path to the Timestamp of its first movie. It is a TreeMap, so
     * getTimestamp returns entries ordered by path, and it is rebuilt from scratch on each
     * getTimestamp call.
     */
    private Map m_timestamps;

    private ServerSocket m_server;

    /**
     * parms[0] is the snapshot directory, which is trimmed, created if missing and stored in
     * canonical form; parms[1] is the metadata file. At least two entries are required.
     */
    public void           init(String[] parms) throws IOException {
        File dir = new File(parms[0].trim());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        m_snapshotDir = dir.getCanonicalPath();
        m_snapshots = new SnapshotCache(this, 5);
        m_timestamps = new TreeMap();
        actionscript_tincan = new MovieMetaData(FileUtils.toURL(new File(parms[1])).toString());
        // parms[2], when given, is the port on which each player connection is recorded as a
        // live snapshot (SocketSource) until destroy closes it.
        if (parms.length > 2 && parms[2] != null) {
            m_server = new ServerSocket(Integer.parseInt(parms[2].trim()));
            // Each accepted connection becomes a SocketSource wrapped in a new Snapshot before
            // open is called. The loop ends only when accept throws, as it does once destroy
            // closes the socket.
            Thread listener = new Thread() {
                public void run() {
                    try {
                        while (true) {
                            SocketSource s = new SocketSource(m_server.accept(), Application.this);
                            new Snapshot(s, Application.this);
                            s.open();
                        }
                    }
                    catch (IOException ex) {
                    }
                }
            };
            // Daemon, so a thread blocked in accept does not keep the JVM running.
            listener.setDaemon(true);
            listener.start();
        }
    }

    /**
     * Closing the server socket makes the listener's pending accept throw, which ends its loop;
     * when no port was given, nothing is done.
     */
    public void           destroy() {
        if (m_server != null) {
            try { m_server.close(); } catch (IOException ex) {}
        }
    }

    public void           setSnapshot(String filename, long time, Snapshot snapshot) {
        m_snapshots.put(new Timestamp(filename, time), snapshot);
    }

    public String         getSnapshotDir() {
        return m_snapshotDir;
    }

    /**
     * CommandHandler fed the opening record of one trace file; it stores that file's first movie
     * URL in m_timestamps and ignores everything after it.
     */
    class TraceHeader extends CommandHandler {
        private File m_filename;
        private long m_ts;
        private boolean m_isFirstMovie;

        TraceHeader(File filename, long ts) {
            m_filename = filename;
            m_ts = ts;
            m_isFirstMovie = true;
        }

        /**
         * Trace data blocks hold further records, so they are decoded with a fresh DataHandler
         * against this same handler until a first movie is found. Any error while decoding is
         * dropped, so one bad file does not stop the directory scan.
         */
        public void traceData(byte[] data) {
            if (m_isFirstMovie) {
                DataHandler h = new DataHandler(data);
                try {
                    h.process(this);
                }
                catch (Throwable t) {
                }
            }
        }

        public void changeMovie(String url) {
            if (m_isFirstMovie) {
                // The metadata library movie is skipped so the stored URL is the application's
                // own. After the first other URL, m_isFirstMovie turns false and later calls do
                // nothing.
                if (!"actionscriptlib_tincan.swf".equals(url)) {
                    m_timestamps.put(m_filename.getAbsolutePath(), new Timestamp(url, m_ts));
                    m_isFirstMovie = false;
                }
            }
        }
        
        /**
         * SWD and SWF records carry a URL as well, so each counts as a movie change.
         */
        public void setSwd(String url, byte []classfile) {
            changeMovie(url);
        }

        public void setSwf(String url, byte []classfile) {
            changeMovie(url);
        }
    }

    /**
     * Clears and refills m_timestamps from disk on every call, so files removed since the last
     * call drop out of the result.
     */
    public synchronized Timestamp[]  getTimestamp() {
        m_timestamps.clear();

        File dir = new File(m_snapshotDir);
        File[] files = FileUtils.listFiles(dir);

        RandomAccessFile r = null;
        FileSource s = null;

        for (int i = 0; files != null && i < files.length; i++) {
            try {
                File f = files[i];
                String n = f.getName();
                // Example: flashprof_1234.dat yields the time 1234; files that don't match this
                // pattern are skipped.
                if (n.startsWith("flashprof_") && n.endsWith(".dat")) {
                    n = n.substring("flashprof_".length(), n.length() - ".dat".length());
                    TraceHeader header = new TraceHeader(new File(dir, f.getName()), Long.parseLong(n));

                    r = new RandomAccessFile(f, "r");

                    s = new FileSource(r, f, header.m_ts, Application.this);
                    // readCommand runs with the header as its only command handler, so whatever it
                    // decodes reaches TraceHeader alone.
                    s.commands = new CommandHandler[] {header};
                    s.readCommand(1);
                }
            }
            catch (IOException ex) { 
                ex.printStackTrace(); 
            }
            finally {
                // r is reset for each file so that a later iteration never closes a reader from an
                // earlier one a second time.
                if (r != null) {
                    try { r.close(); } catch (IOException ex) {}
                    r = null;
                }
                s = null;
            }
        }

        ArrayList arrayList = new ArrayList();
        for (Iterator i = m_timestamps.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            String filename = (String)e.getKey();
            Timestamp ts = (Timestamp)e.getValue();
            // Files whose first movie URL contains /flex-internal are deleted from the snapshot
            // directory instead of being listed.
            if (ts.url.indexOf("/flex-internal") == -1) {
                arrayList.add(ts);
            }
            else {
                new File(filename).delete();
            }
        }

        Timestamp[]      array = new Timestamp[arrayList.size()];
        arrayList.toArray(array);

        return array;
    }

    public synchronized boolean           isMXMLSnapshot(Timestamp ts) {
        Snapshot s = getSnapshot(ts);
        if (s != null) {
            return s.isMXML();
        }
        else {
            return false;
        }
    }

    public synchronized SummaryProfile    getSummary(Timestamp ts) {
        Snapshot s = getSnapshot(ts);
        if (s != null) {
            return s.getSnapshotSummary();
        }
        else {
            return null;
        }
    }

    public synchronized SummaryCoverage   getCoverage(Timestamp ts) {
        Snapshot s = getSnapshot(ts);
        if (s != null) {
            return s.getCoverageSummary();
        }
        else {
            return null;
        }
    }

    public synchronized MethodProfile     getMethodProfile(Timestamp ts, int[] ids) {
        Snapshot s = getSnapshot(ts);
        if (s != null) {
            return s.getMethodProfile(ids);
        }
        else {
            return null;
        }
    }

    public synchronized LineProfile       getLineProfile(Timestamp ts, int[] ids) {
        Snapshot s = getSnapshot(ts);
        if (s != null) {
            return s.getLineProfile(ids);
        }
        else {
            return null;
        }
    }

    public synchronized MXMLProfile[]     getMXMLProfile(Timestamp ts) {
        Snapshot s = getSnapshot(ts);
        if (s != null) {
            return s.getMXMLProfile();
        }
        else {
            return null;
        }
    }

    public synchronized AsyncFunction[]   getAsyncFunctionSummary(Timestamp ts) {
        Snapshot s = getSnapshot(ts);
        if (s != null) {
            return s.getAsyncFunctionSummary();
        }
        else {
            return null;
        }
    }

    public synchronized Frame[]           getFrameSummary(Timestamp ts) {
        Snapshot s = getSnapshot(ts);
        if (s != null) {
            return s.getFrameSummary();
        }
        else {
            return null;
        }
    }

    public synchronized FrameProfile      getFrameProfile(Timestamp ts, int index, int[] ids) {
        Snapshot s = getSnapshot(ts);
        if (s != null) {
            return s.getFrameProfile(index, ids);
        }
        else {
            return null;
        }
    }

    /**
     * Removes the snapshot from the cache and closes its handler's file; if ts is not cached,
     * nothing happens.
     */
    public synchronized void              unload(Timestamp ts) {
        Snapshot s = getSnapshot(ts);
        if (s != null) {
            m_snapshots.remove(ts);
            try { s.handler.file.close(); } catch (IOException ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Unlike unload, closes no handler file itself.
     */
    public synchronized void              unloadAll() {
        m_snapshots.clear();
    }

    /**
     * Every query goes through here, so a cached snapshot is refreshed before each use; callers
     * already hold the instance lock because all of them are synchronized.
     */
    private Snapshot getSnapshot(Timestamp ts) {
        Snapshot s = (Snapshot) m_snapshots.get(ts);
        if (s != null) {
            s.refresh();
        }
        return s;
    }
}
