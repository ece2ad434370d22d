/*
 * Parses one recorded profiling session as a stream of trace packets and answers the profiling
 * queries built on it. The inner Commands handler is installed on the protocol handler. As each
 * packet is decoded, it tracks a byte position, builds a Method for each outermost function call
 * with its start and end positions, groups finished calls into frames and keeps asynchronous
 * function timings. Each finished Method goes into three queues. The summary, MXML and coverage
 * queries each drain their own queue by replaying the call's byte range from the file source
 * through their own handler. Method and line profiles drain the summary queue first, because they
 * look calls up in the summary's idCalls.
 */
package macromedia.tools.profiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import macromedia.swf.debug.DebugModule;
import macromedia.util.Assert;
import macromedia.util.Trace;

final
class Snapshot
{
    private Application    app;

    protected ProtocolHandler handler;

    /**
     * Each finished top-level Method is put in all three queues and every query drains only its
     * own, so one call is replayed once per consumer; each query locks its own queue while
     * draining it.
     */
    private MethodQueue        graphs;
    private MethodQueue        mxmlGraphs;
    private MethodQueue        coverageGraphs;
    /**
     * Frames that held at least one finished call, in the order frameExit closed them.
     */
    private ArrayList        frames;
    /**
     * Movie metadata keyed by movie URL; changeMovie fills it so each URL is built once.
     */
    private HashMap            modules;
    private SummaryProfile    summary;
    private SummaryCoverage    coverage;
    /**
     * One MXMLProfile per MXML module of the first movie seen; isMXML reports whether this list is
     * non-empty.
     */
    private ArrayList        mxmlp;
    /**
     * asyncFunctions holds one aggregated AsyncFunction per url and name, while asyncID holds
     * calls scheduled but not yet finished, keyed by their id.
     */
    private HashMap            asyncFunctions;
    private HashMap            asyncID;
    /**
     * Set from bit 0 of the settings record.
     */
    private boolean            profileFunctionEnable;

    Snapshot(ProtocolHandler h,
             Application a)
    {
        app = a;
        handler = h;
        // Installing Commands here is what routes every decoded packet into this snapshot; any
        // handlers set on the protocol handler before are replaced.
        handler.commands = new CommandHandler[] { new Commands() };
        this.graphs = new MethodQueue();
        this.mxmlGraphs    = new MethodQueue();
        this.coverageGraphs = new MethodQueue();
        this.frames = new ArrayList();
        this.asyncFunctions = new HashMap();
        this.asyncID = new HashMap();
        this.profileFunctionEnable = false;

        this.summary = new SummaryProfile(this);
        this.coverage = new SummaryCoverage(this);
        this.mxmlp = new ArrayList();

        this.modules = new HashMap();
        // Preloaded so that this movie uses the application's shared metadata instead of a new
        // MovieMetaData.
        this.modules.put("actionscriptlib_tincan.swf", Application.actionscript_tincan);
    }

    /**
     * Set when decoding a packet throws; the rest of that packet is dropped, but later packets are
     * still processed.
     */
    public boolean errorExists = false;

    public SummaryProfile getSnapshotSummary()
    {
        // Draining under the queue lock lets callers share summary: each pending call is replayed
        // once, and a later call only adds calls finished since the previous one; begin and end
        // bracket each replay of the call's range.
        synchronized(graphs) {
            CommandHandler[] cmd = new CommandHandler[] { summary };
            FileSource file = handler.getProtocolHandler();

            Method g = null;
            while ((g = graphs.dequeue()) != null) {
                summary.begin(g);
                file.bind(cmd, g.cmdStart, g.start, g.end);
                summary.end(g);
            }
            return summary;
        }
    }

    public Frame[] getFrameSummary()
    {
        synchronized(frames) {
            Frame[] list = new Frame[frames.size()];
            frames.toArray(list);
            return list;
        }
    }

    public FrameProfile getFrameProfile(int frameNum,
                                        int[] id)
    {
        // frameNum indexes frames, which keeps only frames with calls, so it must be below the
        // length returned by getFrameSummary.
        Frame f = (Frame)frames.get(frameNum);

        FrameProfile p = new FrameProfile();
        p.frame = f;
        p.scriptProfiles = new MethodProfile[id.length];
        // Each id is profiled on its own so that an id that is missing or overlaps another does
        // not affect the rest; the one-element array is reused because getProfile only reads it.
        int[] temp = new int[1];
        for (int i = 0; i < id.length; i++) {
            temp[0] = id[i];
            p.scriptProfiles[i] = getMethodProfile(temp);
        }
        return p;
    }

    public MethodProfile getMethodProfile(int[] id)
    {
        MethodProfile p = new MethodProfile(this);
        getProfile(id, p);
        return p;
    }

    public LineProfile getLineProfile(int[] id)
    {
        LineProfile l = new LineProfile(this);
        getProfile(id, l);
        return l;
    }

    public MXMLProfile[] getMXMLProfile()
    {
        synchronized(mxmlGraphs) {
            // One handler per MXML module; each replay feeds all of them at once, each bracketed
            // by its own begin and end.
            CommandHandler[] cmd = new CommandHandler[mxmlp.size()];
            for (int i=0; i<cmd.length; i++) {
                cmd[i] = (CommandHandler)mxmlp.get(i);
            }

            FileSource file = handler.getProtocolHandler();
            Method g = null;
            while ((g = mxmlGraphs.dequeue()) != null) {
                for (int i=0; i<mxmlp.size(); i++) {
                    ((MXMLProfile)mxmlp.get(i)).begin(g);
                }
                file.bind(cmd, g.cmdStart, g.start, g.end);
                for (int i=0; i<mxmlp.size(); i++) {
                    ((MXMLProfile)mxmlp.get(i)).end(g);
                }
            }

            MXMLProfile[] profiles = new MXMLProfile[mxmlp.size()];
            mxmlp.toArray(profiles);
            return profiles;
        }
    }

    public SummaryCoverage getCoverageSummary()
    {
        synchronized(coverageGraphs) {
            CommandHandler[] cmd = new CommandHandler[] { coverage };
            FileSource file = handler.getProtocolHandler();

            Method g = null;
            while ((g = coverageGraphs.dequeue()) != null) {
                coverage.begin(g);
                file.bind(cmd, g.cmdStart, g.start, g.end);
                coverage.end(g);
            }
            return coverage;
        }
    }

    public boolean isMXML()
    {
        return mxmlp.size() != 0;
    }

    public AsyncFunction[] getAsyncFunctionSummary()
    {
        // Drains pending calls into the summary before copying the aggregated async records.
        getSnapshotSummary();
        synchronized(asyncFunctions) {
            Collection c = asyncFunctions.values();
            AsyncFunction[] list = new AsyncFunction[c.size()];
            c.toArray(list);
            return list;
        }
    }

    private void getProfile(int[] id,
                            Profile p)
    {
        // Pending calls must be drained into summary first, because ids are resolved through
        // summary.idCalls.
        getSnapshotSummary();

        CommandHandler[] cmd = new CommandHandler[] { p };
        FileSource file = handler.getProtocolHandler();

        Method g = null;
        // high is the end position of the last replayed call, and a call is replayed only if it
        // starts at or after it. Ids must therefore come in increasing position order, and
        // repeated or overlapping ids are skipped: with ranges 100–200 then 150–250, the second is
        // skipped since 150 < 200.
        int high = 0;
        for (int i = 0; i < id.length; i++) {
            g = (Method)summary.idCalls.get(new Integer(id[i]));
            if ((g != null) && (g.start >= high) && (g.end > high)) {
                high = g.end;
                p.begin(g);
                file.bind(cmd, g.cmdStart, g.start, g.end);
                p.end(g);
            }
            else if (Trace.profiler && g == null)
            {
            	Trace.trace("Warning: Number of Calls: " + id.length + " Method Call id=" + id[i] + " not found!");
            }
        }
    }

    protected
    String extractClassName(DebugModule m)
    {
        Assert.testAssertion(m != null);

        // Only a name whose text after the first colon, once trimmed, starts with file:/ is cut,
        // returning the part before the colon; for example, "Foo: file:/src/Foo.as" gives "Foo".
        // Otherwise the same String instance is returned, which callers detect by reference
        // comparison.
        int index = m.name.indexOf(":");
        if (index == -1)
            return m.name;
        String url = m.name.substring(index+1).trim();
        if (url.startsWith("file:/"))
            return m.name.substring(0, index);
        return m.name;
    }

    protected
    void refresh()
    {
        // For a live socket source this bind is empty, so a refresh reads nothing new.
        handler.bind();
    }

    protected
    MovieMetaData getMovieMetaData(String url)
    {
        return (MovieMetaData)modules.get(url);
    }

    protected
    boolean isProfileFunctionEnabled()
    {
        return profileFunctionEnable;
    }

    /**
     * Receives a callback from DataHandler for each record in a packet. pos mirrors the byte
     * offset in the stored trace: it adds 8 for each packet header and then h.length per callback,
     * so every callback must advance it or later Method ranges shift.
     */
    class Commands extends CommandHandler {
        /**
         * The outermost call being built; it is non-null exactly while currentLevel is above zero.
         */
        private Method g            = null;
        /**
         * Action time accumulated since the last frameEnter or frameExit.
         */
        private long frameTime        = 0;
        private int currentLevel    = 0;
        private MovieMetaData metaData        = null;
        private String url            = null;
        /**
         * Id of the last finished async function, copied into each new Method.
         */
        private int eventId            = -1;
        private DataHandler h        = null;
        /**
         * Position of the current packet's header.
         */
        private int cmdStart        = 0;
        private int pos                = 0;
        /**
         * Name from the last functionName record; the next functionEnter consumes it, and
         * scheduleFunction reads it.
         */
        private String functionName    = null;
        private Frame f            = null;
        /**
         * Calls finished since the last frame boundary.
         */
        private ArrayList perFrameScripts    = new ArrayList(1);
        /**
         * Copied into each new Method; settings and profile change it.
         */
        private boolean isProfiling    = true;

        public void traceData(byte[] data) {
            // cmdStart marks the header position, and pos skips the 8-byte header before the
            // records are decoded.
            cmdStart = pos;
            pos += 8;
            h = new DataHandler(data);
            // Any failure is recorded in errorExists instead of ending the stream, and h and
            // cmdStart are reset either way.
            try {
                h.process(this);
            } catch (Throwable t) {
                errorExists = true;
            }
            h = null;
            cmdStart = 0;
        }

        public void changeMovie(String movie) {
            // The first movie registers this snapshot with the application under the handler's
            // timestamp.
            if (url == null)
            {
                app.setSnapshot(movie, handler.timestamp, Snapshot.this);
            }

            // Metadata comes from the cache if present, else from captured SWF and SWD bytes, else
            // from the URL alone; the last two cases are cached under the URL.
            if (modules.containsKey(movie))
            {
                metaData = (MovieMetaData)modules.get(movie);
            }
            else if (loadedSWF.containsKey(movie))
            {
                decompileMovie(movie);
            }
            else
            {
                metaData = new MovieMetaData(movie);
                modules.put(movie, metaData);
            }

            // MXML profiles are built only from the first movie's metadata.
            if ((url == null) && (metaData.mxml != null))
            {
                Iterator i = metaData.mxml.values().iterator();
                while(i.hasNext())
                {
                    mxmlp.add(new MXMLProfile(Snapshot.this, (DebugModule)i.next()));
                }
            }
            // url is set only after the checks above, because url == null is what marks the first
            // movie.
            url = movie;
            pos += h.length;
        }

        public void functionEnter(int offset) {
            // g is set exactly while inside a call; only the outermost enter creates a Method, and
            // nested enters just deepen the level.
            Assert.testAssertion(currentLevel == 0 && g == null
                                 || currentLevel > 0 && g != null);

            if (currentLevel == 0 && g == null) {
                g = new Method();
                g.cmdStart = cmdStart;
                // start is this enter record's position and cmdStart its packet's header, so a
                // replay begins at this call.
                g.start = pos;
                g.offset = offset;
                g.isProfiling = isProfiling;

                Integer codeSize = (Integer)metaData.functionSizes.get(offset);
                if (codeSize != null)
                    g.codeSize = codeSize.intValue();

                g.url = url;

                g.eventId = eventId;

                // A non-empty metadata name is used as is. A null name means module-level code,
                // named after the class when extractClassName cut one. An empty name uses the
                // pending functionName, or else an anonymous label that includes the line number
                // when it is known.
                DebugModule m = metaData.getDebugModule(offset);
                String df = metaData.getFunctionName(offset);
                if (df == null) {
                    if (m != null) {
                        String str = extractClassName(m);
                        // str differs from m.name by reference only when a class name was cut; for
                        // example, "Foo" gives "Foo.[class initialization]".
                        g.name = str != m.name ? str + ".[class initialization]" : m.name;
                        g.isBuiltIn = false;
                    } else {
                        g.name = "Anonymous function (offset = " + offset + ")";
                        g.isBuiltIn = false;
                    }
                } else if (df.length() == 0) {
                    if (functionName == null || functionName.length() == 0) {
                        Integer lineno = metaData.getFunctionLineNumber(offset);
                        if (m != null) {
                            String str = extractClassName(m);
                            str = str == m.name ? "module '" + m.name + "'" : str;
                            if (lineno != null)
                            {
                                g.name = "Anonymous function on line " + lineno.intValue() + " in " + str;
                            }
                            else
                            {
                                g.name = "Anonymous function in " + str + " (offset = " + g.offset +")";
                            }
                        } else {
                            g.name = "Anonymous function (offset = " + g.offset + ")";
                        }
                    } else {
                        g.name = functionName;
                    }
                    g.isBuiltIn = false;
                } else {
                    g.name = df;
                    g.isBuiltIn = false;
                }

                if (Trace.profiler && !g.isBuiltIn) {
                    g.name = g.name + "([S]offset=" + g.offset + ")";
                }
            }

            // A pending name applies to the next enter only, whether or not that enter is nested.
            functionName = null;
            currentLevel++;
            pos += h.length;
        }

        public void functionExit() {
            currentLevel--;

            Assert.testAssertion(currentLevel >= 0 && g != null);

            if (currentLevel == 0 && g != null) {
                // end includes this exit record, so the replayed range covers the whole call from
                // enter to exit.
                g.end = pos + h.length;

                if (Trace.profiler)
                    Trace.trace("(" + graphs.size() + ") " + g.name);

                graphs.enqueue(g);
                mxmlGraphs.enqueue(g);
                coverageGraphs.enqueue(g);
                perFrameScripts.add(g);
                g = null;
            }
            pos += h.length;
        }

        public void actionDuration(int offset, int duration) {
            Assert.testAssertion(isProfiling);

            // Offsets missing from the movie's action table count as zero duration.
            if (metaData.actions.get(offset) == null)
            {
                if (Trace.profiler && ((offset != 0) || (duration != 0)))
                {
                    Trace.trace("Warning: offset = " + offset
                                + " duration = " + duration + " not in " + url);
                }
                duration = 0;
            }
            frameTime += duration;
            // Only time at level 1, the outermost call's own body, is added to g; actions inside
            // nested calls still count toward frameTime.
            if (currentLevel <= 1 && g != null) {
                g.duration += duration;
            }
            pos += h.length;
        }

        public void functionName(int offset,
                                 String cls,
                                 String method) {
            // An empty class keeps the method alone, and an empty method clears the pending name.
            // On Object, the listed members get the "Object." prefix while any other method stays
            // bare. Every other class gives cls.method; for example, ("Array", "push") gives
            // "Array.push".
            if (cls.length() == 0) {
                functionName = method;
            } else if (method.length() == 0) {
                functionName = null;
            } else if ("Object".equals(cls)) {
                if (!"[constructor]".equalsIgnoreCase(method)
                    && !"addProperty".equalsIgnoreCase(method)
                    && !"__proto__".equalsIgnoreCase(method)
                    && !"registerClass".equalsIgnoreCase(method)
                    && !"toString".equalsIgnoreCase(method)
                    && !"unwatch".equalsIgnoreCase(method)
                    && !"valueOf".equalsIgnoreCase(method)
                    && !"watch".equalsIgnoreCase(method)) {
                    functionName = method;
                } else {
                    functionName = cls + "." + method;
                }
            } else {
                functionName = cls + "." + method;
            }
            pos += h.length;
        }

        public void scheduleFunction(int id, long ts, String name) {
            AsyncFunction f = new AsyncFunction();
            if (url != null) {
                f.url = url;
            }
            // broadcastMessage always keeps its own name; otherwise the pending functionName is
            // used, then the given name, then a fixed label.
            if ("broadcastMessage".equals(name)) {
                f.name = name;
            } else if (functionName != null) {
                f.name = functionName;
            } else if (name.length() != 0) {
                f.name = name;
            } else {
                f.name = "unknown asynchronous function";
            }
            f.sTime = ts;
            // The entry stays pending until finishFunction arrives with the same id.
            asyncID.put(new Integer(id), f);
            pos += h.length;
        }

        public void dispatchFunction(int id, long ts) {
            AsyncFunction f = (AsyncFunction)asyncID.get(new Integer(id));
            f.dTime = ts;
            pos += h.length;
        }

        public void finishFunction(int id, long ts) {
            // An id of -1 is ignored and leaves eventId unchanged.
            if (id == -1) {
                return;
            }
            Integer ID = new Integer(id);
            AsyncFunction f = (AsyncFunction)asyncID.get(ID);
            f.fTime = ts;
            // Calls are aggregated per url and name, and the first finish for a name uses f itself
            // as the record.
            AsyncFunction record = (AsyncFunction)asyncFunctions.get(new Name(f.url, f.name));
            if (record == null) {
                record = f;
            }
            // latency is the elapsed time divided by 1000 and truncated, then folded into a
            // running mean: if 2 calls average 10 and a new one takes 16, the record becomes
            // (10*2+16)/3 = 12 over 3 calls.
            long latency = (long)((f.fTime - f.sTime)/1000.0);
            record.latency = (long)((record.latency*record.calls + latency)/(double)(record.calls + 1));
            record.calls++;
            // The record keeps only totals, so its timestamps are cleared.
            record.sTime = 0;
            record.dTime = 0;
            record.fTime = 0;
            asyncID.remove(ID);
            asyncFunctions.put(new Name(record.url, record.name), record);

            // Top-level calls that start after this are tagged with this id.
            eventId = id;

            pos += h.length;
        }

        public void frameEnter(long ts) {
            f = new Frame();
            f.start = ts;
            // Action time since the previous frameExit is charged to this frame's time before
            // start.
            f.durationBeforeStart += frameTime;
            frameTime = 0;

            // Calls that finished between frames are listed as outside this frame, identified by
            // start position.
            int size = perFrameScripts.size();
            for (int i = 0; i < size; i++) {
                Method m = (Method)perFrameScripts.get(i);
                f.outFrameScripts.add(new Integer(m.start));
            }
            perFrameScripts.clear();

            pos += h.length;
        }

        public void frameExit(long ts) {
            f.end = ts;
            f.durationAfterStart += frameTime;
            frameTime = 0;

            // Calls that finished while the frame was open are listed as inside it.
            int size = perFrameScripts.size();
            for (int i = 0; i < size; i++) {
                Method m = (Method)perFrameScripts.get(i);
                f.inFrameScripts.add(new Integer(m.start));
            }
            perFrameScripts.clear();

            // Frames with no calls are dropped, so indices into frames skip them.
            if (f.inFrameScripts.size() != 0 || f.outFrameScripts.size() != 0) {
                frames.add(f);
            }
            f = null;

            pos += h.length;
        }

        public void scriptEnter(long ts) {
            // scriptEnter and scriptExit require an open frame, that is, a call between frameEnter
            // and frameExit.
            f.scriptStart = ts;
            pos += h.length;
        }

        public void scriptExit(long ts) {
            f.scriptEnd = ts;
            pos += h.length;
        }

        public void namedTimestamp(long ts, String name) {
            // The record is not kept; it only advances pos.
            pos += h.length;
        }

        public void setSwd(String url, byte[] data) {
            // Bytes are kept only for .swf URLs and are used once, when changeMovie first meets
            // that URL.
            if (isSWF(url)) {
                loadedSWD.put(url, data);
            }

            pos += h.length;
        }

        public void setSwf(String url, byte[] data) {
            if (isSWF(url)) {
                loadedSWF.put(url, data);
            }

            pos += h.length;
        }

        private Map loadedSWF = new HashMap();
        private Map loadedSWD = new HashMap();

        private void decompileMovie(String url) {
            // Removing the entries releases the bytes once metadata is built; a missing SWF or SWD
            // part becomes an empty array.
            byte[] swf = (byte[])loadedSWF.remove(url);
            byte[] swd = (byte[])loadedSWD.remove(url);

            swf = swf == null ? new byte[] {} : swf;
            swd = swd == null ? new byte[] {} : swd;

            metaData = new MovieMetaData(swf, swd);
            Snapshot.this.modules.put(url, metaData);
        }

        private boolean isSWF(String url) {
            // Any query string after the last '?' is ignored, so "a.swf?v=2" counts as a SWF while
            // "a.swf.txt" does not.
            int index = url.lastIndexOf('\u003F');
            boolean isSWF;

            if (index != -1) {
                isSWF = url.substring(0, index).endsWith(".swf");
            } else {
                isSWF = url.endsWith(".swf");
            }

            return isSWF;
        }

        public void settings(int settings) {
            // Bit 0 enables the profile function and turns off per-call profiling; a later profile
            // record can switch that flag again.
            profileFunctionEnable = (settings & 1) != 0;
            isProfiling = !profileFunctionEnable;
            pos += h.length;
        }

        public void profile(boolean p) {
            isProfiling = p;
            pos += h.length;
        }
    }
}
