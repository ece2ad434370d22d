/*
 * Parses ActionScript source text into a syntax tree and collects the errors and debugger records
 * produced along the way. Each constructor calls init, which builds a fresh scanner and parser
 * bound to this compiler. parseString then sets the Flash and ActionScript versions, pushes the
 * text onto the scanner and picks a parser entry point from the compile-type bits of the flags.
 * Parser and scanner code call back into the requireFlash checks and the report methods, which
 * build an AsError and keep it as m_lastError. Scripts, bytecode offsets, breakpoint hits and
 * register records gather in per-compilation collections until writeDebugInfo sends them to the
 * recorder and clears them, so createAsPackage must run before that flush to see the scripts.
 */
package macromedia.asc;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import macromedia.util.Assert;
import macromedia.util.FileUtils;
import macromedia.util.PlatformFileUtils;

// AsCompiler maintains compiler and debugging state for compilations.
class AsCompiler implements CompileFlags, WarningConstants
{
    // Information associated to breaking and single stepping code segments
    private static final int ASC_IDB_MOVIEBROWSER_UNKNOWN = -1;
    /**
     * Static, so one flag is shared by every AsCompiler in the JVM; reportRemovedBreakpoints sets
     * it and nothing in this class resets it, so after the first untouched breakpoint later checks
     * return at once.
     */
    private static boolean m_needBkptWarning = false;

    /**
     * Stays null until setPackageManager is called; errorsExist treats null as having no package
     * errors, and loadSymbolTable returns 1 without it.
     */
    private AsPackageManager m_packageManager;

    private AsNode m_rootExpr;   // AST
    private int    m_flags;      // compiler flags
    private int    m_actionListType;
    /**
     * Keyed by Integer module number; addScript keeps only the first script registered for a
     * module.
     */
    private Map    m_scripts = new HashMap();    //collection of the scripts unit
    /**
     * Maps an Integer bytecode offset to the same AsDebugOffset object held in m_offsetList, so
     * addDebugOffset can find and update an existing record by offset.
     */
    private Map    m_offsetMap = new HashMap();    //map offset to DebuggingInfo
    /**
     * Kept in insertion order; adjustDebugOffsets and lineAroundOffset walk it from the end and
     * stop at the first offset below their target, which assumes offsets were added in ascending
     * order.
     */
    private ArrayList m_offsetList = new ArrayList();    //collection of  scripts offset
    private ArrayList m_registerList = new ArrayList();    //collection of scripts local registers
    protected AscDebugRecorder m_debugRecorder;    // used for debugger information
    protected int      m_version;          // Flash Version (4, 5, 6 etc)
    protected int    m_actionScriptVersion; // ActionScript Version (1 or 2)
    private     int m_recorderID;          // ID for DRE in receiving info
    private int m_module;                  // Module number for current compilation
    private String m_moduleName = "";      // Module name
    /**
     * Breakpoint line numbers as Integer objects; getBreakpointIndex compares them with equals
     * against a boxed line number.
     */
    private ArrayList    m_breakpointList = new ArrayList();      // List of breakpoint lines
    /**
     * Parallel to m_breakpointList: the entry at the same index holds Integer 0 until a debug
     * offset is recorded on that line, then Integer 1.
     */
    private ArrayList    m_breakpointTouchList = new ArrayList();      // Touched markers for the breakpoints
    /**
     * Set to -1 when no container info is supplied; it is passed into every AsStrStream that
     * parseString creates.
     */
    private int m_bitmap;                  // Bitmap for use in filtering
    private int m_numBreakpoints;          // Number of breakpoints
    private AsScan m_scan;                 // Scanner for the current compilation
    private AsParse m_parse;               // Parser for current compilation
    private int     m_initClipOrder;       // initClip sequence order
    /**
     * Most recently stored error or warning; report compares new reports against it to drop
     * repeats, and errorsExist reads it.
     */
    private AsError m_lastError;           // last unconsumed error
    private String m_fileName;             // filename
    private String encoding;               // encoding of file

    /**
     * With container info, copies the module number, name, bitmap and the first getNumBreakpoints
     * breakpoint lines, pairing each with an untouched marker; without it, uses module 0, an empty
     * name and the unknown bitmap.
     */
    public AsCompiler(AscDebugRecorder dr, AsActionsContainerInfo acInfo, int recorderID)
    {
        m_debugRecorder = dr;
        m_recorderID = recorderID;

        if (acInfo != null)
        {
            m_module = acInfo.getModule();
            if (acInfo.getModuleName() != null)
                m_moduleName = acInfo.getModuleName();
            m_bitmap = acInfo.getBitmap();
            m_numBreakpoints = acInfo.getNumBreakpoints();

            // Add a reference indicator
            for (int i = 0; i < m_numBreakpoints; i++)
            {
                // getBreakpointList must hold at least getNumBreakpoints entries, or get throws
                // IndexOutOfBoundsException.
                m_breakpointList.add(acInfo.getBreakpointList().get(i));
                m_breakpointTouchList.add(new Integer(0));
            }
        }
        else
        {
            m_module = 0;
            m_moduleName = "";
            m_bitmap = ASC_IDB_MOVIEBROWSER_UNKNOWN;
            m_numBreakpoints = 0;
        }

        m_lastError = null;

        m_packageManager = null;
        init();
    }

    /**
     * No debug recorder is set, so isPragmaDefined reports RELEASE as defined and DEBUG as not,
     * and writeDebugInfo cannot be used on this instance.
     */
    public AsCompiler()
    {
        m_debugRecorder = null;
        m_recorderID = 0;
        m_module = 0;
        m_moduleName = "";
        m_bitmap = ASC_IDB_MOVIEBROWSER_UNKNOWN;
        m_numBreakpoints = 0;

        m_lastError = null;

        m_packageManager = null;
        init();
    }

    /**
     * Empties the scanner's stream stack and the parser's recompile state so the same compiler can
     * parse another text; parseString pushes a stream and never pops it.
     */
    public void cleanCompiler()
    {
        if (m_scan != null)
            m_scan.clearStreamStack();
        if (m_parse != null)
            m_parse.clearForRecompile();
    }

    public int getActionListType()
    {
        return m_actionListType;
    }

    public int getVersion()
    {
        return m_version;
    }


    public int getActionScriptVersion()
    {
        return m_actionScriptVersion;

    }


    public void setEncoding(String e)
    {
        encoding = e;
    }

    public String getEncoding()
    {
        return encoding;
    }

    /**
     * The class name and linkage ID are kept only for the getters below; nothing else in this
     * class reads them.
     */
    void setClassnameForRegister(String classname, String linkageID)
    {
        m_classnameForRegister = classname;
        m_linkageIDForRegister = linkageID;
    }

    String getClassnameForRegister()
    {
        return m_classnameForRegister;
    }

    String getLinkageIDForRegister()
    {
        return m_linkageIDForRegister;
    }

    public void setFileName(String name)
    {
        m_fileName = name;
    }

    public String getFileName()
    {
        return m_fileName;
    }

    public AsError getLastError()
    {
        return m_lastError;
    }

    public void setInitClipOrder(int order)
    {
        m_initClipOrder = order;
    }

    public int getBitmap()
    {
        return m_bitmap;
    }

    public int getFlags()
    {
        return m_flags;
    }

    public void setFlags(int flags)
    {
        m_flags = flags;
    }

    /**
     * Bits are set first and then cleared, so a bit named in both masks ends up cleared; for
     * example flags 0101 with setMask 0010 and clearMask 0100 gives 0011.
     */
    public void modifyFlags(int setMask, int clearMask)
    {
        m_flags |= setMask;
        m_flags &= ~clearMask;
    }

    // 128 is the strict mode flag
    public void setStrictMode() { modifyFlags(kCompileStrictMode, 0); } 

    /**
     * Returns null only when no parser exists; both constructors call init, which always creates
     * one.
     */
    public AsSymbolTable getSymbolTable()
    {
        return (m_parse != null) ? m_parse.getSymbolTable() : null;
    }
    
    public AsImportTable getClassnameTable()
    {
        return (m_parse != null) ? m_parse.getClassnameTable() : null;
    }
    
    public AsImportTable getImportTable()
    {
        return (m_parse != null) ? m_parse.getImportTable() : null;
    }

    /**
     * Restores the default versions, flags and initClip order and replaces the scanner and parser,
     * dropping any state they held; parseString later overwrites the version, ActionScript version
     * and flags from its arguments.
     */
    public void init()
    {
        m_actionScriptVersion = 2;
        m_actionListType = 0;           // Type of compilation in progress
        m_rootExpr = null;          // AST

        m_flags = 1;       // compiler flags

        m_version = 0;              // Flash Version (4, 5, 6 etc)
        m_initClipOrder = -1;           // initClip sequence order

        // Parsing classes are initialized here
        m_scan = new AsScan(this);
        m_parse = new AsParse(this);
        // The parser reads its tokens through this scanner, so the two must be linked before any
        // compile call.
        m_parse.setScan(m_scan);

        if (m_lastError != null)
            m_lastError = null;
    }

    /**
     * True for Flash version 5 or lower, which includes version 0 before parseString has set a
     * real version.
     */
    public boolean allowEvalOnLeftSide()
    {
        if (getVersion() <= 5)
            return true;
        else
            return false;
    }

    // Require that certain expressions/statements only occur within certain versions
    public void requireFlash(int version, Token token)
    {
        requireFlash(version, token.stream, token.lineno);
    }

    // Require that certain expressions/statements only occur within certain versions
    public void requireFlash(int version, AsNode node)
    {
        requireFlash(version, node.getStream(), node.getLineNumber());
    }

    // Require that certain expressions/statements only occur within certain versions
    public void requireFlash (int version, AsStrStream stream, int lineno)
    {
        // The check compares against m_version, so it is only meaningful after parseString has set
        // the version; for example m_version 5 with a required version of 6 reports code 1059,
        // while a required version outside 4 to 7 is reported with code 0.
        int errorCode = 0;
        if (m_version < version)
        {
            switch (version)
            {
            case 4:
                errorCode = 1019;
                break;
            case 5:
                errorCode = 1017;
                break;
            case 6:
                errorCode = 1059;
                break;
            case 7:
                errorCode = 1150;
                break;
            }

            reportError(stream, errorCode, lineno);
        }
    }


    // Require that certain expressions/statements only occur within certain versions of ActionScript
    public void requireASVersion(int version, Token token)
    {
        // Only versions 1 and 2 are expected; any other version below the current ActionScript
        // version fails the assertion before reporting.
        int errorCode = 0;
        if (m_actionScriptVersion < version)
        {
            switch (version)
            {
            case 1:    
                errorCode = 1123;
                break;
            case 2:
                errorCode = 1124;
                break;
            default:
                {Assert.testAssertion(false);}
            }

            reportError(errorCode, token);
        }
    }


    // Require that certain expressions/statements only occur within certain versions
    public void exprRequireFlash (int version, AsNode node)
    {
        exprRequireFlash (version, node.getStream(), node.getLineNumber());
    }

    // Require that certain expressions/statements only occur within certain versions
    public void exprRequireFlash (int version, Token token)
    {
        exprRequireFlash (version, token.stream, token.lineno);
    }

    // Require that certain expressions/statements only occur within certain versions
    public void exprRequireFlash (int version, AsStrStream stream, int lineno)
    {
        // Same test as requireFlash but with a separate set of error codes for expressions; for
        // example m_version 4 with a required version of 7 reports code 1151.
        int errorCode = 0;
        if (m_version < version)
        {
            switch (version)
            {
            case 4:
                errorCode = 1020;
                break;
            case 5:
                errorCode = 1018;
                break;
            case 6:
                errorCode = 1060;
                break;
            case 7:
                errorCode = 1151;
                break;
            }

            reportError(stream, errorCode, lineno);
        }
    }

    /**
     * A zero marker means no debug offset landed on that breakpoint line in this compilation; one
     * such line is enough to set the shared warning flag.
     */
    public void reportRemovedBreakpoints()
    {
        // Abort if a removed/deleted breakpoint has already been detected in previous compilation unit
        if (m_needBkptWarning)
            return;

        for (int i = 0; i < m_numBreakpoints; i++)
        {
            if (m_breakpointTouchList.get(i).equals(new Integer(0)))
                m_needBkptWarning = true;
        }
    }

    // Retrieve the index of the given breakpoint id
    public int getBreakpointIndex(int lineno)
    {
        // Linear search returning the first index whose stored line equals lineno, or -1; only the
        // first m_numBreakpoints entries are checked.
        for (int i = 0; i < m_numBreakpoints; i++)
        {
            if(m_breakpointList.get(i).equals(new Integer(lineno)))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first call for a module wins; later calls with a different name, text or bitmap for the
     * same module are ignored.
     */
    public void addScript(int module, String name, String text, int bitmap)
    {
        if (!m_scripts.containsKey(new Integer(module)))
        {
            AscAsScript script = new AscAsScript(module, name, text, bitmap);
            m_scripts.put(new Integer(module), script);
        }
    }

    public void addDebugOffset(AsNode node, int offset)
    {
        addDebugOffset(node, node.getLineNumber(), offset);
    }
    
    public void addDebugOffset(AsNode node, int lineno, int offset)
    {
        if (node.getStream() == null || lineno < 1)
            return;
            
        int module = node.getStream().getModule();
        // The module's script goes with its offsets, also for code this compiler never scanned
        // (a tree built by another compiler, or functions parsed apart and put into it).
        if (node.getStream().canDebug())
            addScript(module, node.getStream().getModuleName(), node.getStream().getBuffer(), node.getStream().getBitmap());
        // Breakpoints are matched by line number alone, and a match marks that breakpoint as
        // touched for reportRemovedBreakpoints.
        int index = getBreakpointIndex(lineno);
        if(index > -1)
            m_breakpointTouchList.set(index, new Integer(1));    // Mark breakpoint as touched

        AsDebugOffset debugOffset = (AsDebugOffset)m_offsetMap.get(new Integer(offset));
        if (debugOffset != null)
        {
            // there is already an offset recorded for this location, but now
            //  an outer block is asking for it to be changed to its location
            //  else, do nothing if there is already an offset finer than this one
            if (debugOffset.m_lineno < lineno)
            {
                debugOffset.m_lineno = lineno;
            }
        }
        else
        {
            AsDebugOffset newDebugOffset = new AsDebugOffset(module, lineno, offset);
            m_offsetList.add(newDebugOffset);
            m_offsetMap.put(new Integer(offset), newDebugOffset);
        }
    }

    // If a later action invalidates previous debugging info, we can signal it too
    public int adjustDebugOffsets(int startingAt, int until, int bias)
    {
        // Collects records with offsets from startingAt to until inclusive, walking back from the
        // newest. For offsets 10, 20 and 30 with startingAt 20, until 30 and bias 5, the records
        // become 25 and 35 and 2 is returned.
        ArrayList al = new ArrayList();

        // record/mark/collect the elements to be effected
        for (int i = m_offsetList.size() - 1; i > -1 ; i--)
        {
            AsDebugOffset d = (AsDebugOffset)(m_offsetList.get(i));
            if (d.m_offset >= startingAt && d.m_offset <= until)
                al.add(d);
            else if (d.m_offset < startingAt)
                break;
        }

        // All affected keys are removed before any are re-added; removing and re-adding one at a
        // time could let a shifted record be deleted by a later removal, for example 20 moved by
        // 10 onto 30 and then 30 removed.
        int size = al.size();

        // remove the affected ones, from the map, while the m_offsets unchanged
        for (int i = 0; i < size; i++)
        {
            AsDebugOffset d = (AsDebugOffset)(al.get(i));
            m_offsetMap.remove(new Integer(d.m_offset));
        }

        // add them all back, changing their offsets as asked
        for (int i = 0; i < size; i++)
        {
            AsDebugOffset d = (AsDebugOffset)(al.get(i));
            d.m_offset = d.m_offset + bias;
            m_offsetMap.put(new Integer(d.m_offset), d);
        }

        return size;
    }

    // may return 0
    // returns the line of the earliest trailing debugging offset not below "offset"
    public int lineAroundOffset(int offset)
    {
        int size = m_offsetList.size();
        int line = 0;
        for (int i = size - 1; i > -1 ; i--)
        {
            AsDebugOffset d = (AsDebugOffset)(m_offsetList.get(i));
            if (d.m_offset < offset)
                break;
            line = d.m_lineno;
        }

        return line;
    }

    public void addRegisterRecord(int offset, AsStackFrame stackFrame, AsFunction function, int[] flags)
    {
        // Covers registers from the frame's minimum up to its used count minus one; for example
        // minimum 1 and used count 4 give registers 1 to 3 and size 3, and size is clamped to 0
        // when the range is empty.
        int   from  = stackFrame.getMinRegister();
        int   to    = stackFrame.getUsedCount() - 1;
        int   size  = Math.max(0, to - from + 1);

        AsDebugRegister r = new AsDebugRegister(offset, size);

        for (int i = from; i <= to; i++)
        {
            // Grab the variable name
            String var = stackFrame.getRegister(i);
            r.addRegister(i, var);
        }

        addRegisterRecord(function, offset, r);
    }

    public void addRegisterRecord(AsNode node, int offset, AsDebugRegister r)
    {
        // Appends the record in call order; writeDebugInfo sends the list to the recorder and then
        // clears it.
        m_registerList.add(r);
    }

    /**
     * Needs a non-null debug recorder. Sends scripts, then offsets, breakpoints and register
     * records, all tagged with m_recorderID, and afterwards empties every collection, so a second
     * call sends only what was added in between.
     */
    public void writeDebugInfo()
    {
        // Write out the records untouched before
        Iterator iterator = m_scripts.values().iterator();
        while (iterator.hasNext())
            m_debugRecorder.addScript(m_recorderID, (AscAsScript) iterator.next());

        for (int j = 0; j < m_offsetList.size(); j++)
            m_debugRecorder.addOffset(m_recorderID, (AsDebugOffset)m_offsetList.get(j));

        for (int k = 0; k < m_numBreakpoints; k++)
        {
            if (m_breakpointTouchList.get(k) != null)
                m_debugRecorder.addBreakpoint(m_recorderID, MAKELONG(m_module, ((Integer)(m_breakpointList.get(k))).intValue()));
        }

        for (int j = 0; j < m_registerList.size(); j++)
            m_debugRecorder.addRegisters(m_recorderID, (AsDebugRegister) m_registerList.get(j));

        // Reset the touched list - check for breakpoint removal or deletion
        reportRemovedBreakpoints();
        // Clear all the record lists
        clearDebugInfo();
    }

    private static int MAKELONG(int loshort, int hishort)
    {
         // The low half is masked to 16 bits; bits of the high half beyond 16 are shifted out of
         // the int.
         return ((hishort << 16) | (loshort & 0xffff));
    }

    /**
     * Also drops the breakpoints and module copied in the constructor, so later addDebugOffset
     * calls touch no breakpoints and later streams use module 0 with an empty name.
     */
    public void clearDebugInfo()
    {
        m_scripts.clear();
        m_offsetList.clear();
        m_offsetMap.clear();
        m_breakpointList.clear();
        m_breakpointTouchList.clear();
        m_registerList.clear();

        m_numBreakpoints = 0;
        m_module = 0;
        m_moduleName = "";
    }

    /**
     * Uses name as given when that file exists, resolved against the working directory if
     * relative. Otherwise it resolves against the parent directory of the current stream's module
     * name, or of m_fileName when that name is empty; for example lib.as under module
     * /src/a/main.as becomes /src/a/lib.as.
     */
    public String resolveInclude(String name, String parentIncludePath, AsStrStream currentStream)
    {
        File includeFile = new File(name);
        if (!includeFile.exists())
        {
            String currentPath = currentStream.getModuleName();
            if (currentPath == null || currentPath.length() == 0)
                currentPath = m_fileName;

            File file = new File(currentPath);
            File directory = FileUtils.getParentFile(file);
            includeFile = new File(directory, name);
        }

        return includeFile.getAbsolutePath();
    }
    
    /**
     * Clearing the last error makes errorsExist false for the next parse unless the package
     * manager still reports errors.
     */
    public void resetState()
    {
        if (m_lastError != null)
            m_lastError = null;
    }

    /**
     * Each warning overload passes true and fills its missing parameters with null;
     * StringBuffer.append writes the text null for a placeholder whose parameter is null.
     */
    public void reportWarning(AsStrStream stream, int errorCode, int errorLineNumber)
    {
        report(true, stream, errorCode, errorLineNumber,null, null, null);
    }
    
    public void reportWarning(AsStrStream stream, int errorCode, int errorLineNumber, String param1)
    {
        report(true, stream, errorCode, errorLineNumber, param1, null, null);
    }
    
    public void reportWarning(int errorCode, AsNode node, String param1)
    {
        report(true, node.getStream(), errorCode, node.getLineNumber(), param1, null, null);
    }

    public void reportWarning(int errorCode, Token token)
    {
        report(true, token.stream, errorCode, token.lineno, null, null, null);
    }
    
    public void reportWarning(int errorCode, AsNode node)
    {
        report(true, node.getStream(), errorCode, node.getLineNumber(), null, null, null);
    }

    public void reportWarning(AsStrStream stream, int errorCode, int errorLineNumber, String param1, String param2)
    {
        report(true, stream, errorCode, errorLineNumber, param1, param2, null);
    }

    public void reportWarning(int errorCode, AsNode node, String param1, String param2)
    {
        report(true, node.getStream(), errorCode, node.getLineNumber(), param1, param2, null);
    }

    public void reportWarning(int errorCode, Token token, String param1, String param2)
    {
        report(true, token.stream, errorCode, token.lineno, param1, param2, null);
    }
    
    public void reportWarning(AsStrStream stream, int errorCode, int errorLineNumber, String param1, String param2, String param3)
    {
        report(true, stream, errorCode, errorLineNumber, param1, param2, param3);
    }

    public void reportWarning(int errorCode, AsNode node, String param1, String param2, String param3)
    {
        report(true, node.getStream(), errorCode, node.getLineNumber(), param1, param2, param3);
    }
    
    /**
     * Each error overload passes false to report, taking the stream and line from the token or
     * node when one is given.
     */
    public void reportError(int errorCode, Token token)
    {
        report(false, token.stream, errorCode, token.lineno, null, null, null);
    }

    public void reportError(int errorCode, AsNode node)
    {
        report(false, node.getStream(), errorCode, node.getLineNumber(), null, null, null);
    }

    public void reportError(AsStrStream stream, int errorCode, int errorLineNumber)
    {
        report(false, stream, errorCode, errorLineNumber, null, null, null);
    }

    public void reportError(int errorCode, Token token, String param1)
    {
        report(false, token.stream, errorCode, token.lineno, param1, null, null);
    }
    
    public void reportError(AsStrStream stream, int errorCode, int errorLineNumber, String param1)
    {
        report(false, stream, errorCode, errorLineNumber, param1, null, null);
    }
    
    public void reportError(int errorCode, AsNode node, String param1)
    {
        report(false, node.getStream(), errorCode, node.getLineNumber(), param1, null, null);
    }

    public void reportError(int errorCode, AsNode node, String param1, String param2)
    {
        report(false, node.getStream(), errorCode, node.getLineNumber(), param1, param2, null);
    }

    public void reportError(AsStrStream stream, int errorCode, int errorLineNumber, String param1, String param2)
    {
        report(false, stream, errorCode, errorLineNumber, param1, param2, null);
    }

    public void reportError(int errorCode, Token token, String param1, String param2)
    {
        report(false, token.stream, errorCode, token.lineno, param1, param2, null);
    }
    
    public void reportError(AsStrStream stream, int errorCode, int errorLineNumber, String param1, String param2, String param3)
    {
        report(false, stream, errorCode, errorLineNumber, param1, param2, param3);
    }

    public void reportError(int errorCode, AsNode node, String param1, String param2, String param3)
    {
        report(false, node.getStream(), errorCode, node.getLineNumber(), param1, param2, param3);
    }

    /**
     * Prints a fixed line to standard output and then stores the given error as the last error.
     */
    public void reportError(AsError error)
    {
        System.out.println("ascompiler reporterror");
        if (m_lastError != error)
            m_lastError = error;
    }

    public void report (boolean bIsWarningOnly, AsStrStream stream, int errorCode, int errorLineNumber, String param1, String param2, String param3)
    {
        if (m_lastError != null && m_lastError.getLineNumber() == errorLineNumber &&
            (m_lastError.getErrorCode() == errorCode || !m_lastError.isWarningOnly() || bIsWarningOnly))
            return;

        AsError error = new AsError(bIsWarningOnly);
        error.setErrorCode(errorCode);
        error.setLineNumber(errorLineNumber);

        // The file name comes from the stream's file name, then its module name, and only without
        // a stream from m_fileName.
        if (stream != null)
        {
            // first try to  get the filename
            String fileName = stream.getFileName();
            if (fileName != null && fileName.length() > 0)
                error.setFileName(fileName);
            else
                // try the module name
                error.setFileName(stream.getModuleName());
        }
        else if (m_fileName != null && m_fileName.length() > 0)
            error.setFileName(m_fileName);

        if (stream != null && errorLineNumber > 0)
        {
            String startLine = stream.getBuffer();
            int startIndex = 0;

            for (int i = 0; i < errorLineNumber - 1 && startIndex < startLine.length(); i++)
            {
                for (; startIndex < startLine.length() && startLine.charAt(startIndex) != '\r' && startLine.charAt(startIndex) != '\n'; startIndex++);

                if (startIndex >= startLine.length())
                    break;
                
                if (startLine.charAt(startIndex) == '\r' && startIndex + 1 < startLine.length() && startLine.charAt(startIndex + 1) == '\n')
                    startIndex += 2;
                else
                    startIndex++;
            }

            // A line number past the end of the buffer leaves the error without source text.
            if (startIndex < startLine.length())
            {
                String endLine = startLine;
                int endIndex = startIndex;
                
                for (; endIndex < endLine.length() && endLine.charAt(endIndex) != '\r' && endLine.charAt(endIndex) != '\n'; endIndex++);
                
                error.setErrorSource(startLine.substring(startIndex, endIndex));
            }
        }

        error.setErrorMessage(formatErrorMessage(errorCode, param1, param2, param3));
        // An error that AsError.equals finds equal to the last one is dropped entirely, so the
        // same message is not emitted twice.
        if (m_lastError != null && m_lastError.equals(error))
            return;

        // m_lastError is set here, before reportError, so reportError sees the same object and
        // leaves it in place. A warning does not replace an error, so errorsExist still sees it.
        if (m_lastError == null || m_lastError.isWarningOnly() || !bIsWarningOnly)
            m_lastError = error;
        reportError(error);
    }

    // Format the error message, substituting %1, %2 and %3 with the parameters
    String formatErrorMessage(int code, String param1, String param2, String param3)
    {
        // The message for code comes from AsMsgsInternal. %1, %2 and %3 become the parameters,
        // while a % followed by any other character drops both, and a trailing % is dropped; for
        // example Found %1%% with param1 foo gives Found foo.
        StringBuffer errorBuffer = new StringBuffer();

        String src = AsMsgsInternal.getErrorMessage(code);
        
        for (int index = 0; index < src.length(); index++)
        {
            char c = src.charAt(index);

            if (c == '%')
            {
                index++;
                if (index >= src.length())
                    break;
                
                switch (src.charAt(index))
                {
                case '1':
                    errorBuffer.append(param1);
                    break;
                case '2':
                    errorBuffer.append(param2);
                    break;
                case '3':
                    errorBuffer.append(param3);
                    break;
                }
            }
            else
                errorBuffer.append(c);
        }

        return errorBuffer.toString();
    }

    public boolean errorsExist()
    {
        return errorsExist(false);
    }

    /**
     * Passing true counts a stored warning as well; package manager errors count in both cases.
     */
    boolean errorsExist(boolean includeErrors)
    {
        return ((m_lastError != null && (includeErrors || !m_lastError.isWarningOnly()) ) ||
            (m_packageManager != null ? m_packageManager.errorsExist() : false));
    }

    void reportString(String message)
    {
    }

    public int getInitClipOrder()
    {
        return m_initClipOrder;
    }

    /**
     * Version 0 is treated as 7, and an ActionScript version of 0 becomes 2 above version 6 and 1
     * otherwise; for example version 6 with 0 gives ActionScript 1. Returns the parsed tree, or
     * null when parsing fails or any error exists.
     */
    public AsNode parseString(int actionListType, String str, int flags, int version, int actionScriptVersion)
    {
        AsNode result = null;

        if (version == 0)
            version = 7;

        m_actionListType = actionListType;   	    // Type of compilation in progress
        m_version = version;                        // Flash Version (4, 5, 6 etc)
        
        // Use either the ActionScript version passed in or the default associated with the current m_version
        if( (actionScriptVersion) != 0 )    
            m_actionScriptVersion = actionScriptVersion;
        else
        {
            if( m_version > 6 )
                m_actionScriptVersion = 2;
            else
                m_actionScriptVersion = 1;
        }

        // clear state flags before parsing

        resetState();

        // the low bits of the flags select the type of compilation
        int type = flags & kCompileTypeMask;
        
        // kCompileString falls through to the default compileScript branch below; the AsString
        // wrapping the raw text is returned only when that parse gives no tree.
        if (type == kCompileString)
            result = new AsString(str);

        // The flags argument replaces m_flags entirely, so bits set earlier by setFlags,
        // modifyFlags or setStrictMode do not carry into this parse.
        m_flags = flags;
        // Push the stream for compilation
        m_scan.pushStream(new AsStrStream(str, m_moduleName, m_module, m_bitmap));

        // compile according to type of target
        switch (type)
        {
        case kCompileParameters:
            m_rootExpr = m_parse.compileParameterList();
            break;
        case kCompileExpression:
            m_rootExpr = m_parse.compileExpression();
            break;
        case kCompileTarget:
            m_rootExpr = m_parse.compileTarget();
            break;
        case kCompileLValue:
            m_rootExpr = m_parse.compileLValue();
            break;
        default:
            m_rootExpr = m_parse.compileScript();
            break;
        }
        // errorsExist also counts package manager errors, so a clean parse can still return null
        // when the package manager has failed.
        if (m_rootExpr != null)
        {
            if(!errorsExist())                   // dont assign to result if errors exist
                result = m_rootExpr;
            else
                m_rootExpr = null;
        }

        // Cleanup temporary variables
        
        m_rootExpr = null;
        return result;
    }

    //Get the flag to tell if a pragma is defined
    public boolean isPragmaDefined(String name)
    {
        // DEBUG is defined only when a debug recorder is present and RELEASE only when none is;
        // any other name is reported as undefined.
        boolean bRet = false;
        // DEBUG/RELEASE conditional compilation
        if (name.equals("DEBUG"))
        {
            if (m_debugRecorder != null)
                bRet = true;
        }
        else if (name.equals("RELEASE"))
        {
            if (m_debugRecorder == null)
                bRet = true;
        }
            
        return bRet;
    }
    
    boolean isFlagSet(int mask)
    {
        // Every bit of mask must be set, so a zero mask returns true; with mask 0110 and flags
        // 0100 the result is false.
        return (m_flags & mask) == mask;
    }

    boolean useF4Keywords()
    {
        return isFlagSet(kCompileF4Keywords);
    }

    // Expand all include directives
    boolean expandIncludes()
    {
        return isFlagSet(kCompileExpandIncludes);
    }
    
    // If true, compiler is operating with strict mode
    protected boolean getStrictMode()
    {
        return isFlagSet(kCompileStrictMode);
    }
        
    // Support/retain initClips if true
    boolean allowInitClip()
    {
        return isFlagSet(kCompileAllowInitClip);
    }
    
    boolean keepInitClip()
    {
        return isFlagSet(kCompileKeepInitClip);
    }

    // If true, parse initClips
    boolean parseInitClip()
    {
        return isFlagSet(kCompileParseInitClip);
    }
    
    // If true, comments are retained
    boolean retainComments()
    {
        return isFlagSet(kCompileRetainComments);
    }

    public void setPackageManager(AsPackageManager pm)
    {
        m_packageManager = pm;
    }

    AsPackageManager getPackageManager()
    {
        return m_packageManager;
    }
    
    // Load the packaged library at the start of compilation if not already loaded
    int loadSymbolTable(String classname, AsStrStream stream, int lineno)
    {
        // Returns 1 when there is no parser or package manager. The single-element arrays let
        // getAsPackage pass back values, and error starts at 1 so a value left unwritten reads as
        // a failure.
        if (	m_parse == null
            ||	m_packageManager == null	)
            return 1;

        // We need to check for a wildcard package and register its importation so we can validate package usage
        boolean[] alreadyLoaded = { false };
        int[] error = { 1 };
        AsPackage asPackage = m_packageManager.getAsPackage(classname, alreadyLoaded, error, true, -1, true);

        // For codes 0 and 2 the class name is checked for a wildcard package, and a match is
        // registered in the parser's import table.
        if (error[0] == 0 || error[0] == 2)
        {
            String wildcardName = m_parse.isWildcard(classname, stream, lineno);
            if (wildcardName != null)
            {
                AsImportTable importTable = m_parse.getImportTable();
                if (importTable != null)
                    importTable.registerFullName(wildcardName);
            }
        }
            
        AsSymbolTable parseSymbolTable = m_parse.getSymbolTable();

        if (parseSymbolTable == null)
            return 1;
        
        // No package returned: report the error code from the package manager
        if (asPackage == null)
        {
            // Enter a stub for unresolved classnames
            if (error[0] == 2)
                parseSymbolTable.getTypeTable().registerType(classname);
            // Without a package the package manager's code is returned as is; for code 2 the class
            // name is first entered as a type in the parser's symbol table.
            return error[0];
        }

        AsSymbolTable newSymbolTable = asPackage.getSymbolTable();
        // The package's symbols are merged into the parser's symbol table. m_packageFlags must
        // then hold a BitSet for the package name, or clearing bit 2 throws NullPointerException.
        parseSymbolTable.importSymbolTable(newSymbolTable);

        BitSet flag = (BitSet)(m_packageManager.m_packageFlags.get(asPackage.getPackageName()));
        flag.clear(2);
        asPackage.addImportedPackageNames(getClassnameTable(), m_packageManager.m_packageFlags);

        return 0;
    }

    // Create an AsPackage for the current script
    AsPackage createAsPackage(AsNode root, String fileName)
    {
        // Handles only an AsList root and uses its first AsPackageNode child, returning null if
        // there is none. A stub package already in the package map has its class scope's
        // dependency entries copied into the current class scope and is then reset; otherwise a
        // new package is built. The scripts collected so far are added, so this must run before
        // writeDebugInfo clears them.
        if (!(root instanceof AsList))
            return null;

        AsList listNode = (AsList) root;
        AsPackageNode packageNode;
        AsPackage asPackage;

        // Find the package statement and retrieve the scripts contained in the package clause
        for (int i = 0, numChild = listNode.getNumChild(); i < numChild; i++)
        {
            packageNode = (listNode.getChild(i) instanceof AsPackageNode) ?
                (AsPackageNode)listNode.getChild(i) : null;
            if (packageNode != null)
            {
                asPackage = (AsPackage) m_packageManager.m_packageMap.get(packageNode.getClassName());
                if (asPackage != null && asPackage.isStub)
                {
                    if (asPackage.isStub)
                    {
                        AsClassScope stubScope = asPackage.getSymbolTable().getClassScopeMap().lookupClassScope(asPackage.getPackageNode().getTypeID());
                        AsClassScope currentScope = getSymbolTable().getClassScopeMap().lookupClassScope(asPackage.getPackageNode().getTypeID());
                        currentScope.getDependencyMap().putAll(stubScope.getDependencyMap());
                    }
                    asPackage.reset(getSymbolTable(), getImportTable(), packageNode);
                }
                else
                    asPackage = new AsPackage(getSymbolTable(), getImportTable(), packageNode, packageNode.getClassName(), fileName, null, m_module);

                Iterator iter = m_scripts.keySet().iterator();
                while (iter.hasNext())
                {
                    AscAsScript script = (AscAsScript)m_scripts.get(iter.next());
                    asPackage.addScript(script);
                }

                return asPackage;
            }
        }

        return null;
    }

    public String getArchivePackageName()
    {
        return m_archivePackageName;
    }

    /**
     * Starts empty and is returned by getArchivePackageName; nothing in this class assigns it.
     */
    String m_archivePackageName = "";
    boolean m_archiveIsASI;
    String m_classnameForRegister;
    String m_linkageIDForRegister;

    // stuff asPackage into AsPackageManager
    void storeAsArchives(AsPackage asPackage, int swfVersion, int asVersion)
    {

        // When the .as file was modified after the package's creation time, its modification time
        // is set back to that creation time; File.lastModified returns 0 for a missing file, so a
        // missing file is left alone. The package is then stored in asoMap under its package name,
        // replacing any earlier entry.
        long timestamp = new File(asPackage.getFullASPath()).lastModified();
        long currentTime = asPackage.getCreationTime();
        if( (timestamp > currentTime))
        {
            File f = new File(asPackage.getFullASPath());
            PlatformFileUtils.setLastModified(f, currentTime);
        }
        

        //store the package in the archive map
        m_packageManager.asoMap.put(asPackage.getPackageName(), asPackage);
    }
    
}
