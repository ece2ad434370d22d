/*
 * Receiver for the records that DataHandler.process decodes, with one no-op method per record
 * type. Subclasses override only the records they need, as Application.TraceHeader does for trace
 * data, movie changes and SWD/SWF records.
 */
package macromedia.tools.profiler;

public class CommandHandler {
    public void traceData(byte[] data) {}

    public void functionEnter(int offset) {}
    public void functionExit() {}

    public void actionDuration(int actionOffset, int duration) {}

    /**
     * Times arrive as long but are decoded from four bytes into an int before widening.
     */
    public void scheduleFunction(int funcid, long ts, String filename) {}
    public void dispatchFunction(int funcid, long ts) {}
    public void finishFunction(int funcid, long ts) {}

    public void functionName(int offset, String className, String methodName) {}

    public void changeMovie(String url) {}

    public void frameEnter(long ts) {}
    public void frameExit(long ts) {}
    public void scriptEnter(long ts) {}
    public void scriptExit(long ts) {}
    public void namedTimestamp(long ts, String filename) {}
    public void setSwd(String url, byte [] classfile) {}
    public void setSwf(String url, byte [] classfile) {}
    public void settings(int settings) {}
    public void profile(boolean b) {}
}
