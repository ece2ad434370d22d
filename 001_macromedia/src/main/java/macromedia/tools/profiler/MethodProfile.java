/*
 * Accumulates a profile for one method from a stream of begin and end events. The first begin
 * fixes which method is profiled by its url and offset, and calls of that method raise calls and
 * selfTime. Calls made directly from it are collected as children keyed by Offset or, for
 * built-ins, as builtins keyed by Name. functionEnter runs after the call's copy is pushed onto
 * callStack and functionExit runs before super.end, so their stack-size checks see the current
 * call on the stack.
 */
package macromedia.tools.profiler;

import java.util.HashMap;

import macromedia.swf.debug.DebugModule;

public final class MethodProfile
    extends macromedia.tools.profiler.Profile
{
    public String moduleName;
    public String name;
    public HashMap children;
    public HashMap builtins;
    public long methodTime;		// sum of methods + children
    public long selfTime;			// sum of just method
    public int calls;

    private int startOffset;
    private String movieURL;
    
    public MethodProfile(Snapshot snapshot)
    {
        super(snapshot);
        children = new HashMap();
        builtins = new HashMap();
        moduleName = "";
        name = "";
        methodTime = 0;
        selfTime = 0;
        calls = 0;
    }

    protected void begin(Method graph)
    {
        super.begin(graph);
        // startOffset stays 0 until the first begin, so only that event sets the module name,
        // method name, offset and url used to recognise the profiled method.
        if (startOffset == 0) {
            MovieMetaData meta = snapshot.getMovieMetaData(graph.url);
            DebugModule d = meta.getDebugModule(graph.offset);
            if (d != null) {
                moduleName = d.name;
            }
            name = graph.name;
            startOffset = graph.offset;
            movieURL = graph.url;
        }

        // We push the complete node, so we can get at it's
        // "duration" while we are calculating its total times in "end".
        Method g = new Method(graph);
        g.duration = graph.duration;
        callStack.push(g);
        functionEnter(graph);
    }

    protected void end(Method graph)
    {
        functionExit(graph);
        super.end(graph);
    }

    protected void functionEnter(Method g)
    {
        if (thisMethod(g)) {
            calls = incrementCount(calls, g.isProfiling);
        }
        // With one entry on the call stack the event is a direct callee; a repeat of the same
        // callee reuses its entry, so calls add up per url and offset, or per url and name for
        // built-ins.
        if (callStack.size() == 1 && !thisMethod(g)) {
            Method m = null;
            if (g.isBuiltIn) {
                Name name = new Name(g.url, g.name);
                if (!builtins.containsKey(name)) {
                    m = new Method(g);
                    builtins.put(name, m);
                } else m = (Method)builtins.get(name);
            } else {
                Offset offset = new Offset(g.url, g.offset);
                if (!children.containsKey(offset)) {
                    m = new Method(g);
                    children.put(offset, m);
                } else m = (Method)children.get(offset);
                // For profiled calls, the callee's start is also recorded in offsetCalls under the
                // same Offset key.
                if (g.isProfiling) {
                    offsetCalls.put(
                        offset,
                        new Integer(g.start)
                                    );
                }
            }
            m.calls = incrementCount(m.calls, g.isProfiling);
        }
    }

    protected void functionExit(Method g)
    {
        // The profiled method's own duration goes to selfTime only while profiling; durations of
        // every other call add to methodTime.
        if (thisMethod(g)) {
            if (g.isProfiling) {
                selfTime += g.duration;
            }
        } else methodTime += g.duration;
        if (callStack.size() == 1 && !thisMethod(g)) {
            Method m = getFirstLevelChild(g);
            if (!m.isBuiltIn) {
                if (g.isProfiling) {
                    m.selftime += g.duration;
                }
            }
            if (g.isProfiling) {
                m.duration += g.duration;
            }
        } else if (callStack.size() > 1 && !thisMethod(g)) {
            // Deeper calls are charged to the direct callee at stack index 1, so its duration
            // covers everything called below it.
            Method child = (Method)callStack.get(1);
            Method m = getFirstLevelChild(child);
            if (m != null) {
                m.duration += g.duration;
            }
        }
    }

    private boolean thisMethod(Method g)
    {
        // Built-ins never match, since they are tracked by name rather than offset.
        return !g.isBuiltIn
               && g.offset == startOffset
               && g.url != null && (g.url == movieURL || g.url.equals(movieURL));
    }

    private Method getFirstLevelChild(Method g)
    {
        return g.isBuiltIn ? (Method)builtins.get(new Name(g.url, g.name))
                           : (Method)children.get(new Offset(g.url, g.offset));
    }
}
