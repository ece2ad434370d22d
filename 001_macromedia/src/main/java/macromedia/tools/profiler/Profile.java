package macromedia.tools.profiler;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import macromedia.swf.debug.DebugModule;
import macromedia.util.Assert;
import macromedia.util.Trace;

/**
 * This class is responsible for coalesing the individual command objects into
 * a data structure.
 */
abstract class Profile extends CommandHandler
{
    /**
     * Construction.
     */
    Profile(final Snapshot snapshot)
    {
        offsetCalls = new MultiValueHashMap();
        callStack = new Stack();
        functionNames = new HashMap();

        this.snapshot = snapshot;

        totalTime = 0;
    }
    
    /**
     * Begin processing this graph.
     */
    protected void begin(final Method graph)
    {
        cmdStart = graph.cmdStart;
        pos = graph.start;
        url = graph.url;
        isProfiling = graph.isProfiling;
        currentMethod = null;
        currentLevel = 0;
        fname = null;
        foffset = -1;
        dataHandler = null;
        firstTraceDataCall = true;
    }

    /**
     * End processing this graph.
     */
    protected void end(final Method graph)
    {
        callStack.clear();
        functionNames.clear();
    }

    /**
     * Produce a block of data for processing.
     */
    public void traceData(final byte[] data)
    {
        // The first block starts at the graph's own start; each later block begins a new command,
        // so pos moves past its 8 byte header.
        if (firstTraceDataCall)
        {
            firstTraceDataCall = false;
        }
        else
        {
            cmdStart = pos;
            pos = pos + 8; // add constant for command start
        } // if (firstTraceDataCall)

        dataHandler = new DataHandler(data);
        // Any failure while parsing sets errorExists and drops the rest of this block, while the
        // profile built so far is kept.
        try 
        {
            dataHandler.process(this);
        } catch (Throwable e)
        {
            errorExists = true;
        }
        dataHandler = null;
    }

    public boolean errorExists = false;
    
    /**
     * Handle the function enter.
     */
    public void functionEnter(final int offset)
    {
        // A call level of zero must not have a current method; enter and exit calls are expected
        // to stay balanced.
        Assert.testAssertion(currentLevel > 0 || currentLevel == 0 && currentMethod == null);
        
        // The outermost enter only raises the level; methods are recorded from the second level
        // down.
        if (currentLevel > 0)
        {
            // The enclosing method is saved so that the matching exit can make it current again.
            if (currentMethod != null)
                callStack.push(currentMethod);
            currentMethod = new Method();
            currentMethod.cmdStart = cmdStart;
            currentMethod.start = pos;
            currentMethod.offset = offset;
            currentMethod.isProfiling = isProfiling;
            currentMethod.url = url;
            final MovieMetaData md =
                snapshot.getMovieMetaData(currentMethod.url);
			Integer codeSize =
				(Integer) md.functionSizes.get(offset);
			if (codeSize != null)
			{
				currentMethod.codeSize = codeSize.intValue();
			}
            currentMethod.isBuiltIn = isBuiltInFunction(currentMethod);

            if (currentMethod.isBuiltIn)
            {
                currentMethod.name =
                    (String) functionNames.get(new Integer(currentMethod.offset));

                // Name fallbacks run in order: names cached by offset, then the last reported
                // function name, then the built-in library lookup, then a placeholder showing the
                // offset.
                if (currentMethod.name == null || currentMethod.name.length() == 0)
                    currentMethod.name = fname;

                if (currentMethod.name == null || currentMethod.name.length() == 0)
                    currentMethod.name = Application.actionscript_tincan.getFunctionName(currentMethod.offset);

                if (currentMethod.name == null || currentMethod.name.length() == 0)
                    currentMethod.name = "Anonymous function (offset = " + offset + ")";
            }
            else
            {
                currentMethod.name = md.getFunctionName(currentMethod.offset);

                // The last reported name is used only while foffset is -1, which means no function
                // name record has come in since the last enter or action duration.
                if ((currentMethod.name == null || currentMethod.name.length() == 0)
                    && foffset == -1)
                {
                    currentMethod.name = fname;
                }
                
                if (currentMethod.name == null || currentMethod.name.length() == 0)
                {
                    final DebugModule debugModule =
                        md.getDebugModule(currentMethod.offset);
                    final Integer lineno =
                        md.getFunctionLineNumber(currentMethod.offset);
                    String name = null;
                    
                    if (debugModule != null)
                    {
                        name = snapshot.extractClassName(debugModule);                
                        // The identity test asks whether extractClassName gave back the module
                        // name itself, meaning no class name was found, so the module is named
                        // instead.
                        if (name == debugModule.name)
                            name = "module '" + debugModule.name + "'";
                    }
                    
                    if (lineno != null && debugModule != null)
                        currentMethod.name = "Anonymous function on line " + lineno + " in " + name;                    
                    else if (debugModule != null)                        
                        currentMethod.name = "Anonymous function in " + name + " (offset = " + currentMethod.offset + ")";
                    else 
                        currentMethod.name = "Anonymous function (offset = " + currentMethod.offset + ")";
                } // if
            } // if (currentMethod.isBuiltIn)                

            //
            // NOTE: We have to do it here rather then earlier below when
            // we create a new method since sometimes we may not have the
            // functionName data at that point.
            //
            if (Trace.profiler && !currentMethod.isBuiltIn)
                currentMethod.name = currentMethod.name +
                    " ([P]offset=" + offset + ")";

            functionEnter(currentMethod);
        } // if

        // The pending function name applies to one enter only and is cleared here, whether or not
        // a method was created.
        fname = null;
        foffset = -1;
        currentLevel++;
        // Every handler moves pos past its own record, so pos stays in step with the byte stream;
        // a handler that skips this shifts the start and end of every later method.
        pos = pos + dataHandler.length;
    }

    /**
     * Handle the function enter.
     */
    protected abstract void functionEnter(final Method graph);

    /**
     * Handle the function exit.
     */
    public void functionExit()
    {
        // The level drops before the test, so it mirrors the enter that raised it, and the
        // outermost exit records no method.
        currentLevel--;
        Assert.testAssertion(currentLevel == 0 ||
             currentLevel > 0 && currentMethod != null);

        if (currentLevel > 0)
        {
            // The end covers the exit record itself.
            currentMethod.end = pos + dataHandler.length;
            functionExit(currentMethod);
            // An empty stack means the method that exited was the outermost one recorded.
            currentMethod = callStack.isEmpty() ? null : (Method) callStack.pop();
        }
        pos = pos + dataHandler.length;
    }

    /**
     * Handle the function exit.
     */
    protected abstract void functionExit(final Method graph);

    /**
     * Handle the action duration.
     */
    public void actionDuration(final int actionOffset, final int duration)
    {
        Assert.testAssertion(isProfiling);

        MovieMetaData md = snapshot.getMovieMetaData(url);

        int dur = duration;

        // Durations at offsets with no known action are counted as zero, so they add nothing to
        // totalTime or to the method.
        if (md.actions.get(actionOffset) == null)
        {
            if (Trace.profiler && (actionOffset != 0 || duration != 0))
                Trace.trace("Warning: offset = " + actionOffset + " duration = " +
                    duration + " not in " + url);
            dur = 0;
        }

        totalTime = totalTime + dur;

        if (currentMethod != null)
            currentMethod.duration = currentMethod.duration + dur;

        foffset = -1;
        pos = pos + dataHandler.length;
    }

    /**
     * Process a function name call.
     */
    public void functionName(final int offset, final String cls,
                             final String method)
    {
        String name;
        // An empty class gives the bare method name. An empty method gives null. Object methods
        // outside the listed set also keep the bare name.
        if (cls.length() == 0)
            name = method;
        else if (method.length() == 0)
            name = null;
        else if ("Object".equals(cls))
        {
            if (!"[constructor]".equalsIgnoreCase(method) &&
                !"addProperty".equalsIgnoreCase(method) &&
                !"__proto__".equalsIgnoreCase(method) &&
                !"registerClass".equalsIgnoreCase(method) &&
                !"toString".equalsIgnoreCase(method) &&
                !"unwatch".equalsIgnoreCase(method) &&
                !"valueOf".equalsIgnoreCase(method) &&
                !"watch".equalsIgnoreCase(method))
                name = method;
            else
                name = cls + '.' + method;
        }
        else
            name = cls + '.' + method;
        functionNames.put(new Integer(offset), name);
        // This name and offset are kept for the next function enter to use as a fallback.
        fname = name;
        foffset = offset;
        pos = pos + dataHandler.length;
    }

    /**
     * Process a schedule function call.
     */
    public void scheduleFunction(final int id, final long timestamp,
                                 final String otherId)
    {
        pos = pos + dataHandler.length;
    }

    /**
     * Process a dispatch function call.
     */
    public void dispatchFunction(final int id, final long timestamp)
    {
        pos = pos + dataHandler.length;
    }

    /**
     * Process a finish function call.
     */
    public void finishFunction(final int id, final long timestamp)
    {
        pos = pos + dataHandler.length;
    }

    /**
     * Handle the change movie action.
     */
    public void changeMovie(final String url)
    {
        this.url = url;
        pos = pos + dataHandler.length;
    }

    /**
     * Process enter frame event.
     */
    public void frameEnter(final long id)
    {
        pos = pos + dataHandler.length;
    }

    /**
     * Process exit frame event.
     */
    public void frameExit(final long id)
    {
        pos = pos + dataHandler.length;
    }

    /**
     * Process the enter script call.
     */
    public void scriptEnter(final long timestamp)
    {
        pos = pos + dataHandler.length;
    }

    /**
     * Process the exit script call.
     */
    public void scriptExit(final long duration)
    {
        pos = pos + dataHandler.length;
    }

    /**
     * Process a named timestamp.
     */
    public void namedTimestamp(final long timestamp, final String name)
    {
        pos = pos + dataHandler.length;
    }

    /**
     * Process a swd file.
     */
    public void setSwd(final String file, final byte[] data)
    {
        pos = pos + dataHandler.length;
    }

    /**
     * Process a swf file.
     */
    public void setSwf(final String url, final byte[] size)
    {
        pos = pos + dataHandler.length;
    }

    /**
     * Process settings.
     */
    public void settings(final int flags)
    {
        pos = pos + dataHandler.length;
    }

    /**
     * Process a profile flag.
     */
    public void profile(final boolean result)
    {
        isProfiling = result;
        pos = pos + dataHandler.length;
    }

    /**
     * Retrieve the list of processed calls.
     */
    public String getCallId(final String url, final int offset)
    {
        final StringBuffer buf = new StringBuffer();
        final List l = (List) offsetCalls.get(new Offset(url, offset));
        for (int i = 0; l != null && i < l.size(); i++)
        {
            if (i != 0)
                buf.append(',');
            buf.append(l.get(i));
        } // for
        return buf.toString();
    } // getCallId
    
    /**
     * Determine if the methods are the same.
     */
    protected boolean sameMethod(final Method method1,
                                 final Method method2)
    {
        // Built-in methods match on url and name, since their offsets may vary. Other methods
        // match on url and offset. A null url never matches.
        return method1.isBuiltIn && method2.isBuiltIn
            && method1.url != null
            && (method1.url == method2.url || method1.url.equals(method2.url))
            && method1.name != null
            && (method1.name == method2.name || method1.name.equals(method2.name))
            || !method1.isBuiltIn && !method2.isBuiltIn
            && method1.offset == method2.offset
            && method1.url != null
            && (method1.url == method2.url || method1.url.equals(method2.url));
    } // sameMethod

    /**
     * Get a value indicating whether its a built-in function.
     */
    protected boolean isBuiltInFunction(final Method method)
    {
        // Every function from this library file is counted as built in, whatever actions it holds.
        if ("actionscriptlib_tincan.swf".equals(method.url))
            return true;
        
        final MovieMetaData md =
            snapshot.getMovieMetaData(method.url);
        final Integer action =
            (Integer) md.actions.get(method.offset);
        if (action == null)
        {
            // No action is recorded at this offset, so treat it as built in.
            return true;
        }

        switch (action.intValue())
        {
            default:
                return false;

            case 154:
            case 61:
            case 82:
            case 83:
            case 64:
            case 34:
            case 4:
            case 39:
            case 40:
            case 35:
            case 38:
            case 5:
            case 129:
            case 131:
            case 36:
            case 9:
            case 6:
            case 7:
            case 37:
            case 8:
            case 52:
                return true;
        } // switch
    } // isBuiltInFunction

    /**
     * Increment the count if we are profiling functions or if this a built in
     * function.
     */
    protected final int incrementCount(final int count,
                                       final boolean isProfiling)
    {
        // The count stays the same only when function profiling is enabled and this call was not
        // profiled.
        return snapshot.isProfileFunctionEnabled() && !isProfiling ?
            count :
            count + 1;
    } // incrementCount

    /** Call id to a list of offset hashmap. */
    public MultiValueHashMap offsetCalls;

    /** The total time in the application. */
    public long totalTime;

    /** The snapshot being processed. */
    protected Snapshot snapshot;

    /** Profile flag. */
    protected boolean isProfiling;

    /** Command offset. */
    private int cmdStart;

    /** The position of the current command. */
    private int pos;

    /** The current url. */
    private String url;

    /** The current method. */
    private Method currentMethod;

    /** The current call level. */
    protected int currentLevel;

    /** The call stack. */
    protected Stack callStack;

    /** Cached function names. */
    private HashMap functionNames;

    /** Function name. */
    private String fname;

    /** Function name offset. */
    private int foffset;

    /** Data Handler. */
    private DataHandler dataHandler;

    /** First data call flag. */
    private boolean firstTraceDataCall;
};
