/*
 * Plain holder for one profiled function record: its position fields, name, url, timing, call
 * count and flags, with constructors for defaults, full values and a copy.
 */
package macromedia.tools.profiler;

public class Method
{
    public int cmdStart;
    public int start;
    public int end;
    public int offset;
    public String name;
    public int duration;
    public int selftime;
    public String url;
    public int eventId;
    public int calls;
    public boolean isBuiltIn;
    public boolean isProfiling;
    public int codeSize;

    public
    Method()
    {
        // Defaults mark the position fields and eventId as -1, leave name and url null, zero the
        // counters and set isProfiling true.
        this(-1, -1, -1, -1, null, 0, 0, null, -1, 0, false, true, 0);
    }

    public 
    Method(int cmdStart, int start, int end, int offset, String name, int duration,
           int selftime, String url, int eventId, int calls,
           boolean isBuiltIn, boolean isProfiling,
           int codeSize)
    {
        this.cmdStart = cmdStart;
        this.start = start;
        this.end = end;
        this.offset = offset;
        this.name = name;
        this.duration = duration;
        this.selftime = selftime;
        this.url = url;
        this.eventId = eventId;
        this.calls = calls;
        this.isBuiltIn = isBuiltIn;
        this.isProfiling = isProfiling;
        this.codeSize = codeSize;
    }

    // Copies the identifying fields; duration, selftime and calls
    // start at zero.
    public
    Method(Method method)
    {
        this.cmdStart = method.cmdStart;
        this.start     = method.start;
        this.end      = method.end;
        this.offset   = method.offset;
        this.name     = method.name;
        this.duration = 0;
        this.selftime = 0;
        this.url      = method.url;
        this.eventId  = method.eventId;
        this.calls    = 0;
        this.isBuiltIn  = method.isBuiltIn;
        this.isProfiling   = method.isProfiling;
        this.codeSize = method.codeSize;
    }

    public boolean
    equals(Object obj)
    {
        // Two Methods are equal when their start fields match; no other field is compared.
        return this.start == ((Method)obj).start;
    }
}
