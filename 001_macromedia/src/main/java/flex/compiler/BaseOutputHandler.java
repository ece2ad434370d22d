package flex.compiler;

import flex.services.ServiceFactory;
import flex.services.config.Configurator;
import flex.services.logging.Logger;
import flex.util.PathResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import macromedia.util.FileUtils;
import macromedia.util.Trace;

public abstract class BaseOutputHandler extends BufferOutputHandler
{
    /** 
     * A compile time event: information, error, warning or exception. 
     */
    protected class CompileEvent
    {
        public int code;
        public int line;
        public String path;
        public String description;
		public int asLine;
		public String asPath;
		public int eventType;
		public Throwable exception;
		protected SourceCodeSnippet sourceSnippet;

        /** Informational event code. */
		public static final int EVT_INFO = 0;
        /** Error event code.*/
		public static final int EVT_ERROR = 1;
		/** Warning event code.*/
		public static final int EVT_WARNING = 2;
		/** Exception event code.*/
		public static final int EVT_EXCEPTION = 3;
		/** Total number of events.*/
		public static final int EVT_TOTAL = 4;


		/** Names of the event codes.*/		
		public String[] eventNames = {"Info", "Error", "Warning", "Exception"};
	
        
        /** Constructor for a compiler event.
            Use this constructor for informational, error and warning events.
            @param eventType error type EVT_INFO, EVT_ERROR or EVT_WARNING
            @param code event code
            @param line the line number for this event
            @param path the file name
            @param asLine the corresponding line number in the AS
            @param asPath the corresponding file name in the AS
            @param description the description of the event.
        */
        public CompileEvent(int eventType,int code,int line,String path,int asLine,String asPath,String description)
        {
            this.code = code;
            this.line = line;
            this.path = path;
            this.description = description;
            this.eventType = eventType;
			this.asPath = asPath;
			this.asLine = asLine;
            this.sourceSnippet = null;
        }

        /** Constructor specifically for an "exception" compiler event.
            @param e the exception to construct this event object from
         */
        public CompileEvent(Throwable e)
        {
            this.exception = e;
            eventType = EVT_EXCEPTION;
        }
        
        /** Gets a descriptive name of an event type.
         	@param eventType event type EVT_INFO, EVT_ERROR, EVT_WARNING or EVT_EXCEPTION
         	@return a descriptive name */
        public String getEventTypeName( int eventType )
        {
            if (eventType == EVT_ERROR)
                return "Error";
            else if (eventType == EVT_WARNING)
                return "Warning";
            else if (eventType == EVT_EXCEPTION)
                return "Exception";
            else if (eventType == EVT_INFO)
                return "Info";
            else 
                return "Unknown";
        }
    }
    
    /**
     * This class is used to "snapshot" parts of the xml file, as well as arbitrary points within the file
     * when an error or warning occurs, so that it is possible to present the location of an error to the
     * programmer.
     */
    protected class SourceCodeSnippet
    {
    	int startingLine;
    	String lines[];
    	
    	/**
    	 * The constructor 
    	 * @param startingLine The line number in the xml file that represents the first line in the lines array
    	 * @param lines an array where each index represents a line in a snippet out of the xml
    	 */
    	public SourceCodeSnippet(int startingLine, String[] lines)
    	{
    		this.startingLine = startingLine;
    		this.lines = lines;
    	}
    
    	/**
    	 * Each line is prefixed with its xml line number, for example starting line 9 gives "9:",
    	 * "10:", "11:".
    	 */
    	public String toString()
    	{
    		StringBuffer result = new StringBuffer();
    		
    		for (int i=0; i<this.lines.length; i++)
    		{
    			result.append((this.startingLine+i) + ":" + this.lines[i] + "\n");
    		}
    		
    		return result.toString();
    	}
    }

    /**
     * Determines whether warnings should be tracked and reported to the programmer.
     */
    protected boolean warnings = true;
	
    /** All the errors or warnings. */
    protected Vector events = new Vector();

    /**The number of errors.*/
    private int errorCount = 0;

    /**The number of warnings.*/
    private int warningCount = 0;

    /**The number of exceptions.*/
    private int exceptionCount = 0;

    /**The number of information events.*/
    private int infoCount = 0;

    /**The File name to parse.*/
    protected String sourceFileName;

	/** Default path to use when no "at" event path is defined.*/
	protected String defaultPath;

    /**The root of the Stage tree.*/
    protected Stage stage;

    /**The configuration flag used to determine whether to include a snippet of 
     * XML source code along with event summaries
     */
    protected boolean showSourceCodeInCompilerErrors = true;
    
    /**The configuration flag used to determine whether to include the stacktrace in the xml along with event summaries
     */
    protected boolean showStacktrace = true;

    /**The configuration flag used to determine what kind of output should be generated when
     * logging compiler errors.
     */
    protected boolean logCompilerErrors = true;

    /**The configuration flag used to determine whether to keep the intermediate as file.
     */
    protected boolean keepGeneratedAS = true;

    /** Constructor.
    	@param stage the root of the Stage tree
        @param sourceFileName the file being parsed
        @param defaultPath default path to append if the filename is not specified in the "at" event.
    */
    public BaseOutputHandler( Stage stage, String sourceFileName,
        String defaultPath )
    {
        super(stage);
        
        Configurator configurator = ServiceFactory.getConfigurator();
        showSourceCodeInCompilerErrors = configurator.getDebuggingConfiguration().showSourceInCompilerErrors();
        showStacktrace = configurator.getDebuggingConfiguration().showStacktrace();
        logCompilerErrors = configurator.getDebuggingConfiguration().logCompilerErrors();
        keepGeneratedAS = configurator.getDebuggingConfiguration().keepGeneratedAs();

        this.sourceFileName = sourceFileName;

        this.defaultPath = defaultPath;

        this.errorsExist = false;
        // The showAllWarnings flag of the stage decides whether warning() records anything at all.
        this.warnings = stage.showAllWarnings;
 
        this.stage = stage;
    }

    private void appendException( Throwable throwable, StringBuffer buf )
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        String desc = throwable.toString();
        int pos; 
        String msg;
        
        // Keeps only the class name part of toString, the text before the first ':'.
        if ((pos = desc.indexOf(":")) > -1)
        	desc = desc.substring(0, pos);
        
        msg = throwable.getMessage();
        if (msg == null)
        	msg = "";

        buf.append("Exception " + desc + "\n");
        
        buf.append(msg);
        
        throwable.printStackTrace(pw);
        // The first stack trace line repeats toString, so output starts after the first newline.
        pos = sw.toString().indexOf('\n');
        buf.append(sw.toString().substring(pos + 1));
        
        // Some exceptions expose a nested cause through a getRootCause() method.
        Throwable rootCause = null;
        
        try
        {
        	// The getRootCause method is looked up by reflection so that any exception type
        	// offering it is covered; when it is absent or fails, no root cause is added.
        	Method rootCauseMethod = throwable.getClass().getMethod("getRootCause", new Class[]{});
        	rootCause = (Throwable) rootCauseMethod.invoke(throwable, (Object[]) null);
        }
        catch (Exception ignorableReflectionEx)
        {
        }
        
        if (rootCause != null)
        {
            // The shared writer is emptied so that the root cause trace does not repeat the first
            // trace.
            pw.flush();
            sw.flush();
            sw.getBuffer().setLength(0);
            desc = rootCause.toString();
            
            if ((pos = desc.indexOf(":")) > -1)
            	desc = desc.substring(0, pos);
            
            msg = rootCause.getMessage();
            
            if (msg == null)
            	msg = "";
            	
            buf.append("Root Cause Exception " + desc + " " + msg + "\n");
        	rootCause.printStackTrace(pw);
        	pos = sw.toString().indexOf('\n');
        	buf.append(sw.toString().substring(pos + 1));
        }
    }

    /** Returns true if no events exist.*/
    public boolean empty()
    {
        return events.size() == 0;
    }

    /** Handles an error event.
    	@param code the error code
    	@param line the line number for this event
    	@param path the file name
    	@param description the description of the event in the localized language. */
    public void error( int code,int line,String path,String description )
    {
        error(code, line, path, 0, null, description);
    }

    /** Handles an error event.
      	@param code the error code
     	@param line the line number for this event
     	@param path the file name
     	@param description the description of the event in the localized language. */
     public void error( int code, int line, String path, int asLineNumber, String asFilename, String description )
     {
     	this.errorsExist = true;
        this.errorCount++;

        if (path == null || path.equals(this.sourceFileName))
        {
            path = this.defaultPath;
        }

        events.add(new CompileEvent(
            CompileEvent.EVT_ERROR,code,line,path,asLineNumber,asFilename,description));

        if (Trace.error) Thread.dumpStack();
     }

	 /** Returns true of errors do exist.
         @return true if there is at least one error. */
    public boolean errorsExist()
    { return errorCount!=0; }
            
   	/** Handles an exception event.
   		@param e the exception to handle. */
   	public void exception( Throwable e )
   	{
   		events.add(new CompileEvent(e));
   		exceptionCount++;   		
   	}

   	/** Handles an information event.
    	@param code the error code
    	@param line the line number for this event
    	@param path the file name
    	@param description the description of the event in the localized language. */
    public void info( int code,int line,String path,String description )
    { 
        info(code, line, path, 0, null, description);
    }
   
	/** Handles an information event.
    	@param description the description of the event in the localized language. */
    public void info( int code, int xmlLineNumber, String xmlPath, int actionScriptLineNumber, 
                      String actionScriptPath, String description )
    { 
        infoCount++;
        
		// A path that is null or equal to the source file is replaced by defaultPath, so events
		// report the path the user knows.
		if (xmlPath == null || xmlPath.equals(sourceFileName))
		{
			xmlPath = this.defaultPath;
		}
        
        events.add(new CompileEvent(
            CompileEvent.EVT_INFO,code,xmlLineNumber, xmlPath,actionScriptLineNumber, actionScriptPath, description));

        if (Trace.error) Thread.dumpStack();
    }

    /**
     * This method loads "snippets" of source code out of the XML for each line that has a compile error or warning
     * so that this code may be printed out in the error or warning message.  The purpose of this is to aid the 
     * programmer in locating the error or warning without having to hunt for the line itself.
     */
	private void loadSourceCodeSnippets()
	{
        // Each snippet covers the event line plus or minus this value, so line 10 captures lines 9
        // to 11.
        final int contextLines = 1; /* How many lines, above and below the line that caused the error, should be
                                       recorded. */

        SortedSet srcLineNumbers = new TreeSet(); // a sorted (by line number) list of what lines of source code we want to capture
        HashMap srcLinesText = new HashMap(); // the text of the captured lines, keyed by line number
          
        PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
        
        // One pass serves all events that share a file: the first event for a path reads the file
        // once and fills snippets for every later event with that path.
        for (int currentEventIndex = 0; currentEventIndex < events.size(); currentEventIndex++)
        {
            CompileEvent ce = (CompileEvent)events.get(currentEventIndex);
            
            String srcLine = null; /* Used when reading source lines to hold the 'next' line */ 
            int numberOfLines; // Used when building a snippet of source to hold the number of lines we should capture
            
            String path;
            String[] lines;
            
            if (ce.path == null)
            {
            	continue;
            }
            
            if (ce.line == 0)
            {
            	continue; // we're referring to the entire file, so no source to extract anyways
            }
            
            if (ce.sourceSnippet != null)
            {
            	continue;
            }
            
            path = ce.path;
                
            /* Build the source line numbers of interest... */
            
            for (int j=currentEventIndex; j<this.events.size(); j++)
            {
            	CompileEvent otherCE = (CompileEvent)this.events.get(j);
            	if (otherCE.sourceSnippet != null || otherCE.line == 0)
            	{
            		continue;
            	}
            	
            	if (otherCE.path != null && otherCE.path.equals(path))
            	{	
            		int lineNumber = otherCE.line - contextLines;
            		
            		// Clamped to 0 so that an event on line 1 does not ask for a negative line.
            		if (lineNumber < 0)
            			lineNumber = 0;
            		
            		for (;lineNumber <= otherCE.line + contextLines; lineNumber++)
            		{
            			srcLineNumbers.add(new Integer(lineNumber));
            		}
            	}
            }
             
            /* Retrieve those source lines... */
            
            try
            {          
                int line = 0; // holds the line # we're currently on
            
                File file = pathResolver.resolveFile(path, false);
                
                if (file == null)
                {
                    throw new FileNotFoundException(path);
                }
                
                // The file is read once, and the sorted line set is consumed in ascending order so
                // a single forward read covers every requested line.
                BufferedReader input = new BufferedReader(new StringReader(FileUtils.readFile(file, this.stage.encoding)));
                
                while (!srcLineNumbers.isEmpty())
                {
                    // Reads up to the wanted line; srcLine keeps the last line read, and nothing
                    // is stored once past end of file.
                    for (;line < ((Integer)srcLineNumbers.first()).intValue(); line++)
                    {
                        srcLine = input.readLine();
                    }
                    
                    if (srcLine != null)
                    	srcLinesText.put(srcLineNumbers.first(), srcLine);
                    
                    srcLineNumbers.remove(srcLineNumbers.first());
                }
                
                /* Trim up the lines for each error/warning and make them available in a text (String) format. */
                
                // For each event object (error or warning.)
                for (int j=currentEventIndex; j<this.events.size(); j++)
                {
                	CompileEvent otherCE = (CompileEvent)this.events.get(j);
                	if (otherCE.line == 0 || otherCE.sourceSnippet != null)
                	{
                		continue;
                	}
                	
                	if (otherCE.path != null && otherCE.path.equals(path))
                	{	
                		int startingLine = otherCE.line - contextLines;
                		if (startingLine < 0)
                			startingLine = 0;
                		
                		numberOfLines = (otherCE.line + contextLines + 1) - startingLine;
                
                		lines = new String[numberOfLines];
                
                		for (int k=0; k<numberOfLines; k++)
                		{
                			// Lines not found, such as those past end of file, stay null in the
                			// snippet.
                			lines[k] = (String)srcLinesText.get(new Integer(startingLine+k));						
                		}
                		
                		otherCE.sourceSnippet = new SourceCodeSnippet(startingLine, lines);
                	}
                }
            
                /* Cleanup source-related data structures for the next go-around */
                srcLineNumbers.clear();
                // Cleared so that the next path starts with empty sets; on an IOException they are
                // not cleared and the lines carry into the next file.
                srcLinesText.clear();
            }
            catch (IOException ioe)
            {
            	Logger logger = ServiceFactory.getLogger();
                logger.logWarning(this.getClass().getName() + ": Could not read file: " + ce.path);
            }
        }
	}
    
    public void logCompilerResults()
    {
        String results = null;
        StringWriter sw = null;
        PrintWriter pw = null;

        // Nothing is logged when there are no events, or when error logging is off and no
        // exception occurred.
        if (events.size() == 0 || !(logCompilerErrors || exceptionCount > 0))
        {
            return;
        }
        
        Logger logger = ServiceFactory.getLogger();

        // With error logging off, only exception stack traces are written.
        if (!this.logCompilerErrors)
        {
            // If we're only logging exceptions, find them in the list of errors and warnings.
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            
            pw.println("Exception(s) generated while compiling " + this.sourceFileName);
            
	        for (int i=0; i<this.events.size(); i++)
	        {
	            CompileEvent ce = (CompileEvent)this.events.get(i);
	            if (ce.eventType == CompileEvent.EVT_EXCEPTION)
	            {
	                ce.exception.printStackTrace(pw);
	            }
	        }
	        
            results = sw.toString();
        }
        else
        {
	        results = "Results of compiling " + this.sourceFileName + "\n";
	        results += this.toString();
        }
                
        logger.logError(this.getClass().getName() + ": " + results);
    }
        
    /** Outputs the results of the compile. */
    public final void output()
    {       
        // Logging comes before snippet loading, so the logged text has no source snippets.
        this.logCompilerResults();

        if (showSourceCodeInCompilerErrors)
        {
            this.loadSourceCodeSnippets();
        }

        this.outputEvents();
    }

    protected abstract void outputEvents();
    
    /** 
     * Produce a summary of all compiler events. 
     * eg. 6 Errors, 3 Warnings found.
     * @return the summary.
     */
    public String summary()
    {
        int[] counts = new int[CompileEvent.EVT_TOTAL];
        StringBuffer buf = new StringBuffer();
        
        int totalEvents = this.events.size();

        CompileEvent ce = null;
        for (int i=0; i<events.size(); i++)
        {
            ce = (CompileEvent)events.get(i);
            // Relies on eventType being 0 to 3, the size of counts; any other value throws.
            counts[ce.eventType]++;
        }

        for (int i=0; i<CompileEvent.EVT_TOTAL; i++)
        {
            if (counts[i]>0)
            {
                buf.append(counts[i]);
                buf.append(" ");
                // Uses the last event only for its type names; the loop cannot reach here with ce
                // null, because counts are all zero when there are no events.
                buf.append(ce.getEventTypeName(i));
                if (counts[i]>1)
                    buf.append("s");
                // Counts are subtracted as they are printed so the ", " separator appears only
                // while types remain, as in "2 Errors, 1 Warning found."
                totalEvents -= counts[i];
                if (totalEvents>0)
                    buf.append(", ");
            }
        }
        buf.append(" found.");                
        
        return buf.toString();
    }
   
    /** Convert the errors to a text representation. */
    public String toString()
	{
 		StringBuffer result = new StringBuffer();

        result.append(summary());
		result.append("\n");
	
		for (int i=0; i<events.size(); i++)
		{
			CompileEvent ce = (CompileEvent) events.get(i);

		    if (ce.eventType == CompileEvent.EVT_EXCEPTION)
            {
                appendException(ce.exception, result);
            }
            else
            { 
                String lineRef;
                
                if (ce.line == 0)
                {
                	lineRef = "";
                }
                else
                {
                	lineRef = ":" + ce.line;
                }

                result.append(ce.getEventTypeName(ce.eventType) + " " + ce.path + lineRef + "\n"); 

                result.append(ce.description);
                
                result.append("\n");
                // The generated AS location is shown only when that file is kept.
                if (this.keepGeneratedAS && ce.asPath != null)
                {
                    result.append("at " + ce.asPath + ":" + ce.asLine + "\n");
                }
                
                if (ce.sourceSnippet != null)
                {
                	result.append("\n" + ce.sourceSnippet);
                }
            }

            result.append("\n");
		}

		return result.toString();
	}
    
	/** Handles a warning event.
		@param code the error code
        @param line the line number for this event
        @param path the file name
        @param description the description of the event in the localized language. */
    public void warning( int code,int line,String path,String description )
    { 
        warning(code, line, path, 0, null, description);
    }

	/** Handles a warning event.
		@param code the error code
        @param description the description of the event in the localized language. */
    public void warning(int code, int xmlLineNumber, String xmlPath, int actionScriptLineNumber,
                        String actionScriptPath, String description)
    { 
        // warningsExist is set even when warnings are suppressed; only the recording and counting
        // depend on the flag.
        this.warningsExist = true;

		if (warnings)
		{
            warningCount++;

			if (xmlPath == null || xmlPath.equals(this.sourceFileName))
			{
				xmlPath = this.defaultPath;
			}
        
       		events.add(new CompileEvent(
            	CompileEvent.EVT_WARNING,code,xmlLineNumber, xmlPath, actionScriptLineNumber, actionScriptPath, description));
	
        	if (Trace.error) Thread.dumpStack();
		}
    }
}
