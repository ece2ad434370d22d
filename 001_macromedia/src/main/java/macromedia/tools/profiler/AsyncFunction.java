/*
 * Plain mutable record of a function's url, name, three times, latency and call count, all
 * starting empty or zero.
 */
package macromedia.tools.profiler;

public class AsyncFunction {
    public String url;
    public String name;
    public long sTime;
    public long dTime;
    public long fTime;
    public long latency;
    public int calls;

    public AsyncFunction() {
        url = "";
        name = "";
        sTime = 0L;
        dTime = 0L;
        fTime = 0L;
        latency = 0L;
        calls = 0;
    }
}
