package macromedia.tools.profiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

/**
 * Web service facade that forwards profiling requests to the
 * application.
 */
public class WebService {
    /**
     * Null until init is called; every forwarding method dereferences it, so calling one before
     * init throws NullPointerException.
     */
    private Application app;

    public WebService() {        
    }
    
    /**
     * Binds the service to the given application.
     */
    public void init(Application app) throws Exception {
        // The field is assigned before the null check, so a failed init still leaves app null
        // rather than keeping an earlier binding.
        this.app = app;
        if (app == null) {
            throw new Exception("The Macromedia Flex ActionScript Profiler is not available...");
        }
    }
    
    public void destroy()
    {
        
    }

    /**
     * Returns a list of all data snapshot timestamps.
     *
     * @return timestamp list.
     */
    public Timestamp[] getTimestamp() {
        return app.getTimestamp();
    }

    public boolean isMXMLSnapshot(Timestamp timestamp) {
        return app.isMXMLSnapshot(timestamp);
    }
    
    /**
     * Returns the snapshot for the given timestamp.
     *
     * @param timestamp timestamp of data snapshot.
     *
     * @return data snapshot for the given timestamp.
     */
    public SummaryProfile getSnapshot(Timestamp timestamp) {
        return app.getSummary(timestamp);
    }

    /**
     * Returns the coverage for the given timestamp.
     *
     * @param timestamp timestamp of data snapshot.
     *
     * @return coverage for the given timestamp.
     */
    public SummaryCoverage getCoverage(Timestamp timestamp) {
        return app.getCoverage(timestamp);
    }

    /**
     * Returns methods profiling details for list of method IDs.
     *
     * @param timestamp timestamp of data snapshot.
     * @param ids comma-separated list of method IDs, e.g. "1,2,3,4".
     *
     * @return MethodProfile for given list of method IDs.
     */
    public MethodProfile getMethodProfile(Timestamp timestamp, String ids)
    {
        // Method IDs are passed sorted ascending, so "4,1,3" reaches the application as {1,3,4}.
        return app.getMethodProfile(timestamp, parseInt(ids, true));
    }
     
    /**
     * Returns line profiling details for list of line IDs.
     *
     * @param timestamp timestamp of data snapshot.
     * @param ids comma-separated list of line IDs, e.g. "1,2,3,4".
     *
     * @return LineProfile for given list of line IDs.
     */
    public LineProfile getLineProfile(Timestamp timestamp, String ids)
    {
        return app.getLineProfile(timestamp, parseInt(ids, true));
    }
      
    /**
     * Returns MXML profiling summary for the given timestamp.
     *
     * @param timestamp timestamp of data snapshot.
     *
     * @return list of MXMLProfile (snapshot summary) for the
     * given timestamp.
     */    
    public MXMLProfile[] getMXMLProfile(Timestamp timestamp)
    {
        return app.getMXMLProfile(timestamp);
    }
    
    /**
     * Returns asynchronous functions summary for the given timestamp.
     *
     * @param timestamp timestamp of data snapshot.
     *
     * @return list of asynchronous functions (snapshot summary) for
     * the given timestamp.
     */    
    public AsyncFunction[] getAsyncFunctionSummary(Timestamp timestamp)
    {
        return app.getAsyncFunctionSummary(timestamp);
    }
    
    /**
     * Returns frames summary for the given timestamp.
     *
     * @param timestamp timestamp of data snapshot.
     *
     * @return list of frames (snapshot summary) for the given
     * timestamp.
     */    
    public Frame[] getFrameSummary(Timestamp timestamp)
    {
        return app.getFrameSummary(timestamp);
    }
    
    /**
     * Returns frame profiling details for given frame number and the
     * list of IDs.
     *
     * @param timestamp timestamp of data snapshot.
     * @param frameNum frame number.
     * @param ids comma-separated list of IDs, e.g. "1,2,3,4".
     *
     * @return frame profile for given frame number and the list of IDs.
     */
    public FrameProfile getFrameProfile(Timestamp timestamp,
            int frameNum, String ids)
    {
        // Frame IDs keep the caller's order; unlike the method and line lookups, no sorting is
        // applied.
        return app.getFrameProfile(timestamp, frameNum, parseInt(ids, false));
    }
    
    /**
     * Unload all data snapshots for a given timestamp.
     *
     * @param timestamp timestamp of data snapshot to unload.
     */
    public void unload(Timestamp timestamp) {
        app.unload(timestamp);
    }
     
    /**
     * Unload all data snapshots.
     */
    public void unloadAll() {
        app.unloadAll();
    }

    /**
     * Parses a comma-separated list of integers, optionally sorted.
     */
    private int[] parseInt(String ids, boolean sort)
    {
        StringTokenizer tokenizer = new StringTokenizer(ids, ",");
        // countTokens does not consume tokens, so it is safe to call here and again below before
        // any nextToken.
        int[] id = new int[tokenizer.countTokens()];
        if (sort) {
            ArrayList list = new ArrayList(tokenizer.countTokens());
            while (tokenizer.hasMoreTokens()) {
                list.add(new Integer(Integer.parseInt(
                                tokenizer.nextToken())));
            }
            // Sorting is numeric on the parsed Integers, not textual, so "10,9" becomes {9,10}.
            Collections.sort(list);
            for (int i = 0; i < id.length; i++) {
                id[i] = ((Integer)list.get(i)).intValue();
            }
        } else {
            int i = 0;
            while (tokenizer.hasMoreTokens()) {
                id[i] = Integer.parseInt(
                        tokenizer.nextToken());
                i++;
            }
        }
        return id;
    }   
}
