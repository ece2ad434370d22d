/*
 * Answers HTTP GET requests for Flash movie content by matching the decoded request URL against
 * configured extension strings. MXML sources are compiled on demand, JSP-generated MXML is
 * compiled from a shared source cache, and SWF or SWD entries are pulled out of SWC archives,
 * which are built from a workspace file when no archive exists. Precompiled SWF and SWD files are
 * read straight from the web application. init must run first: it takes the shared MxmlManager
 * from the servlet context, creates the compiler, gets the source cache and loads the extension
 * strings that doGet matches against. Handlers record file modification times with the dependency
 * checker under the request's dependency key and set HTTP cache headers from the Stage options,
 * dropping that key when they answer with an error.
 */
package flex.server.j2ee;

import flex.compiler.BufferOutputHandler;
import flex.compiler.J2eeMxmlCompiler;
import flex.compiler.LibraryBuilder;
import flex.compiler.LoggerOutputHandler;
import flex.compiler.MessageHandler;
import flex.compiler.MxmlBaseServlet;
import flex.compiler.MxmlManager;
import flex.compiler.SourceCache;
import flex.compiler.SourceCacheEntry;
import flex.compiler.Stage;
import flex.compiler.WrongCaseException;
import flex.compiler.parser.MxmlComponent;
import flex.server.j2ee.cache.CacheFilter;
import flex.server.j2ee.cache.ContentEntry;
import flex.server.j2ee.cache.DependencyChecker;
import flex.services.ServiceFactory;
import flex.services.extensions.ExtensionManager;
import flex.services.license.AddressRestrictionFilter;
import flex.util.PathResolver;
import flex.util.ServletPathResolver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import macromedia.util.Assert;
import macromedia.util.PlatformFileUtils;
import macromedia.util.Trace;
import macromedia.util.URLDecoder;

/**
 * Serves SWF requests: compiles <code>.mxml</code> files (including JSP-generated
 * MXML) into <code>.swf</code> files, extracts SWFs from SWC libraries and
 * serves precompiled <code>.swf</code> and <code>.swd</code> files.
 */
public class SwfServlet extends MxmlBaseServlet
{
    // Cache of JSP-generated MXML sources
    private SourceCache sourceCache;
    /**
     * Extension strings filled once by initializeExtensions; doGet's routing and the SWC path
     * splitting compare against them, so they are null until init has run.
     */
    private String mxmlSwdExt, mxmlSwfExt, swcExt, swdExt, swfExt, swsExt, swcSwfExt, swcSwdExt;
    
    /**
     * Initialize this servlet.
     */
    public void init() throws ServletException
    {
        // The base class must be initialised before the servlet context and the inherited manager,
        // compiler and cache fields are used.
        super.init();
        ServletContext servletContext = this.getServletContext();

        // Set manager to the MxmlManager instance stored in the servlet context.
        this.manager = (MxmlManager)servletContext.getAttribute(MxmlManager.class.getClassLoader().hashCode() + MxmlManager.class.getName());

        // The concrete J2eeMxmlCompiler is required because handleJspMxmlRequest casts
        // mxmlCompiler to this type to call compileSourceEntry.
        this.mxmlCompiler = new J2eeMxmlCompiler();

        // The source cache is obtained per servlet context; handleJspMxmlRequest looks up
        // JSP-generated MXML entries in it by dependency key.
        this.sourceCache = SourceCache.getInstance(servletContext);
        
        // Extensions are loaded during init, so they are in place before doGet compares request
        // URLs against them.
        initializeExtensions();
    }

    /**
     * Copies every extension string from the extension manager into fields once, so later matching
     * does not query the manager on each request.
     */
    private void initializeExtensions()
    {
        ExtensionManager extensionManager = ServiceFactory.getExtensionManager();
        
        mxmlSwdExt = extensionManager.getMxmlSwdExt();
        mxmlSwfExt = extensionManager.getMxmlSwfExt();
        swcExt = extensionManager.getSwcExt();
        swdExt = extensionManager.getSwdExt();
        swfExt = extensionManager.getSwfExt();
        swsExt = extensionManager.getSwsExt();
        swcSwdExt = extensionManager.getSwcSwdExt();
        swcSwfExt = extensionManager.getSwcSwfExt();                
    }

    /**
     * Routing order matters: the MXML SWF extension is tested first, then the two SWC entry
     * extensions, then plain SWF or SWD. Because each test is indexOf over the whole URL, a URL
     * containing several extensions goes to the first branch that matches, and a URL matching none
     * gets no output from this method.
     */
    protected void doGet(HttpServletRequest request, 
                         HttpServletResponse response) throws ServletException, IOException
    {

        // The address restriction check runs before any decoding, option parsing or routing takes
        // place.
        new AddressRestrictionFilter().invoke(request); 
        
		// The encoding is set before any parameter is read, so options parsed by
		// handleAnytimeOptions and handleRestrictedOptions are decoded as UTF-8.
		request.setCharacterEncoding("UTF-8");

        String requestURL = request.getRequestURL().toString();
        // Decoding first lets escaped characters in the path match the extension strings as plain
        // text.
        requestURL = URLDecoder.decode(requestURL);
        
        // An MXML debug-file request reaching this point breaks the assumption that the cache
        // filter answers such requests before they get here.
        Assert.testAssertion(requestURL.indexOf(mxmlSwdExt) == -1,
                             swdExt + " requests should all be handled through the cache filter");
        
                
        // The path resolver class gives Flex access to a servlet context for
        // accessing resources like SWCs
        PathResolver.setThreadLocalPathResolver(new ServletPathResolver(this.getServletContext()));

        // Prepare the Stage for compilation, or for a direct .swf request.
        Stage stage = new Stage();
        stage.description = "Movie " + requestURL;

        // First, handle options that are allowed in any mode
        MxmlBaseServlet.handleAnytimeOptions(request, stage);

        // Next, handle options that are only allowed outside production mode.
        if (!productionMode)
            MxmlBaseServlet.handleRestrictedOptions(request, stage);
        
        if (requestURL.indexOf(mxmlSwfExt) != -1)
        {
        	// JSP-generated MXML is recognised by its last path segment and is compiled from the
        	// source cache instead of from a file on disk.
        	if (isJspMxml(requestURL))
        	{
            	handleJspMxmlRequest(request, response, stage);
        	}
    	   	else
    	   	{
		       	handleMxmlRequest(request, response, stage);
    	   	}
		}
        else if (requestURL.indexOf(swcSwfExt) != -1 || requestURL.indexOf(swcSwdExt) != -1)
            handleSwcExtractRequest(request, response, stage);
        else if (requestURL.indexOf(swfExt) != -1 || requestURL.indexOf(swdExt) != -1)
            handlePrecompiledSwfRequest(request, response, stage);        	
    }


    /**
     * Returns true if the last path segment of the URL starts with a digit,
     * which marks a request for JSP-generated MXML held in the source cache.
     *
     * @param requestURL a String representing the URL
     */
    private boolean isJspMxml(String requestURL)
    {
        // For a URL ending in /42abc, start points at '4' and the method returns true; for one
        // ending in /app it returns false.
        int start = requestURL.lastIndexOf('/') + 1; // Could be -1, resulting in a 0
                                                        // Could be > requestURL.length()-1: charAt will raise exception
        return Character.isDigit(requestURL.charAt(start));
    }

    /**
     * The servlet path is split at the SWC entry extension into an archive base name and the
     * extension to extract. The archive is looked up under that base name, or built from a
     * workspace file of the same base name when absent. The first zip entry whose name ends with
     * the extension is returned. The archive, the workspace file and any build dependencies are
     * recorded so later changes to them can be detected.
     */
    private void handleSwcExtractRequest(HttpServletRequest request,
                                         HttpServletResponse response,
                                         Stage stage)
        throws IOException
    {
        if (Trace.lib)
            Trace.trace("SwfServlet: received request for library SWF " +
                        request.getServletPath());
        // The logger output handler replaces this thread's message handler for the rest of the
        // method; the finally block puts the previous one back.
        BufferOutputHandler output = new LoggerOutputHandler(stage, this, request, null);
        MessageHandler oldHandler = MessageHandler.setThreadLocalMessageHandler(output);        
        DependencyChecker dependencyChecker = getDependencyChecker();
        RequestContext requestContext =	new RequestContext(this.getServletContext(), request);
        // Read before this request adds its own dependencies, so the cache headers use the time
        // recorded by earlier requests.
        long lastModified = dependencyChecker.getLastModified(requestContext.getDependencyKey());

        String extractExt = swfExt;
        
        try
        {
            // Compute the SWC file name and the extension of the entry to extract
            // from the servlet path.
            request.getServletPath();
            // The SWF entry extension is tried first, then the SWD one; lastIndexOf takes the last
            // occurrence in the path.
            int swcindex = request.getServletPath().lastIndexOf(swcSwfExt);
            if (swcindex == -1)
            {
                swcindex = request.getServletPath().lastIndexOf(swcSwdExt);
            }
            Assert.testAssertion(swcindex != -1);
            String filename = request.getServletPath().substring(0, swcindex);
            // The entry extension is whatever follows the SWC extension. For example, if swcExt
            // were ".swc" and the path "/lib/a.swc.swf", filename becomes "/lib/a" and extractExt
            // becomes ".swf".
            extractExt = request.getServletPath().substring(swcindex + swcExt.length());

            File swcfile = new File(this.getServletContext().getRealPath(filename + swcExt));
            File sourceWsFile = null;
            Map buildDependencies = null;

            // check for a file with no extra path info
            if (!swcfile.exists())
            {
                // check if we should be able to build the swc on demand            
                sourceWsFile = new File(this.getServletContext().getRealPath(filename + swsExt));
                
                // With a workspace file present, the library builder defines a target for it and
                // brings it up to date; the resulting build state's dependencies are read while
                // the state is locked.
                if (sourceWsFile.exists())
                {
                    // If source exists then see if cached build state exists and is up-to-date, and
                    // if so use it to generate swc.
                    String outfile = manager.getLibraryBuilder().defineTarget(sourceWsFile.getCanonicalPath(), null, request.getRequestURI());
                    swcfile = new File(outfile);                
                    LibraryBuilder.LibraryBuildState state = (LibraryBuilder.LibraryBuildState)manager.getLibraryBuilder().updateTarget(stage,  outfile);
                    state.lock();
                    buildDependencies = state.getDependencies();
                    state.unlock();

                    // A null dependency map is treated as a missing library: the response carries
                    // no-cache headers, status 404, and the dependency key is dropped.
                    if (buildDependencies == null)
                    {
                        // return a 404 error since no build dependencies are available
                        HttpCache.setCacheHeaders(false, 0, 0, response);  
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                        dependencyChecker.removePage(requestContext.getDependencyKey());                
                        return;
                    }
                }
            }
            // Reached when neither an archive nor a workspace file exists, or when a build did not
            // leave the output file; the exception leads to the 404 handling below.
            if (!swcfile.exists())
            {
                if (Trace.lib)
                    Trace.trace("SwfServlet: unable to find " + swcfile.getAbsolutePath());
                throw new FileNotFoundException();
            }
            ZipFile z = new ZipFile(swcfile);
            byte[] data = null;
            for (Enumeration en = z.entries(); en.hasMoreElements(); )
            {
                ZipEntry ze = (ZipEntry)en.nextElement();
                // Only the first entry whose name ends with the extension is read; any later
                // matches are ignored.
                if (ze.getName().endsWith(extractExt))
                {
                    // extract the bytes into a buffer
                    data = new byte[(int)ze.getSize()];
                    DataInputStream dis = new DataInputStream(z.getInputStream(ze));
                    try
                    {
                        dis.readFully(data);
                    }
                    finally
                    {
                        dis.close();
                    }
                    break;
                }
            }
            z.close();
            // An archive with no matching entry is answered with 404 through the same catch block.
            if (data == null)
            {
                if (Trace.lib)
                    Trace.trace("SwfServlet: failed to find SWF data to extract in " + swcfile.getAbsolutePath());
                 
                throw new FileNotFoundException();
            }
            // Keys are canonical paths and values are modification times; build dependencies are
            // added last, so they replace any equal key already present.
            HashMap dependencies = new HashMap();                

            if (swcfile.exists())
            {                
                dependencies.put(swcfile.getCanonicalPath(), new Long(swcfile.lastModified()));          
            }
            if (sourceWsFile != null && sourceWsFile.exists())
            {
                dependencies.put(sourceWsFile.getCanonicalPath(), new Long(sourceWsFile.lastModified()));          
            }

            if (buildDependencies != null)
            {
                dependencies.putAll(buildDependencies); // add any build dependencies for this swc
            }
                
            // Add dependency
            dependencyChecker.addDependencies(requestContext.getDependencyKey(), dependencies); // add the swc or the swc build dependencies

            response.setContentType("application/x-shockwave-flash");
            response.setContentLength(data.length);
            // Cache headers use the Stage options parsed in doGet and the modification time read
            // before the dependencies were updated.
            HttpCache.setCacheHeaders(stage.cache, stage.maxage, lastModified, response);
            OutputStream out = response.getOutputStream();
            out.write(data);
        }
        catch (FileNotFoundException e)
        {
            if (Trace.lib)
                Trace.trace("SwfServlet: returning 404 for " +
                            request.getServletPath());
            HttpCache.setCacheHeaders(false, 0, 0, response);  
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            dependencyChecker.removePage(requestContext.getDependencyKey());                
        }
        finally
        {
            // Restoring the previous handler keeps this request's logger from staying on a thread
            // that serves later requests.
            MessageHandler.setThreadLocalMessageHandler(oldHandler);
        }
    }


    /**
     * Directly handle requests for precompiled SWF and SWD files.
     */
    private void
    handlePrecompiledSwfRequest(HttpServletRequest request,
                                HttpServletResponse response,
                                Stage stage)
        throws IOException
    {
        // Reads a whole SWF or SWD file into memory, records its modification time as a
        // dependency, and writes it out with cache headers. Other extensions and files that cannot
        // be opened get 404.
        try
        {
            DataInputStream dis;
            byte[] data;
            File swfFile = null;
            
            // The path is converted to forward slashes and normalised to remove dot segments
            // before being mapped to a real file path.
            String path = request.getServletPath ();

            // use forward slashes only
            path = path.replace('\\', '/');
                
            //remove ./ and ../
            path = PlatformFileUtils.normalize(path); 

            // swf files can be served up without any preprocessing.
            String fileName = this.getServletContext().getRealPath(path);
            
            // Only swf/swd files are served here.
            if (fileName.endsWith(swfExt) || fileName.endsWith(swdExt))
            {
                // swfFile stays null for any other extension, which leads to the 404 branch below.
                swfFile = new File(fileName);
            }
            
            if (swfFile != null)
            {
                // The buffer is sized from the file length and readFully fills it exactly.
                data = new byte[(int)swfFile.length()];
                dis = new DataInputStream(new FileInputStream(swfFile));
                try
                {
                    dis.readFully(data);
                }
                finally
                {
                    dis.close();
                }
                // dependency and cache updating needed
                DependencyChecker dependencyChecker = getDependencyChecker();
                RequestContext requestContext =
                    new RequestContext(this.getServletContext(), request);
                // Taken before the new dependency is added, as in the SWC handler.
                long lastModified = dependencyChecker.getLastModified(requestContext.getDependencyKey());
                // Add dependency, with the modification time truncated to whole seconds
                HashMap dependencies = new HashMap();
                long sourceLastModified = swfFile.lastModified();
                // Truncates to whole seconds; for example 1234567 ms becomes 1234567 - 567 =
                // 1234000.
                sourceLastModified -= sourceLastModified % 1000;
                // Keyed by the real file name as returned by the servlet context, not by a
                // canonical path as in the SWC handler.
                dependencies.put(fileName, new Long(sourceLastModified));
                dependencyChecker.addDependencies(requestContext.getDependencyKey(), dependencies);
                
                response.setContentType("application/x-shockwave-flash");
                response.setContentLength(data.length);

                HttpCache.setCacheHeaders(stage.cache, stage.maxage, lastModified, response);
                OutputStream out = response.getOutputStream();
                out.write(data);
            }
            else
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
        catch (FileNotFoundException e)
        {
            // A file that cannot be opened is answered with 404, the same as an unsupported
            // extension.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        
    }

    /**
     * Directly compile <code>.mxml</code> files into <code>.swf</code>
     */
    private void handleMxmlRequest(HttpServletRequest request, 
    							   HttpServletResponse response, 
                                   Stage stage)
        throws IOException, ServletException
    {
	    // The request context supplies the source file name, dependency key and SWF URI that the
	    // compile step uses.
	    RequestContext requestContext = new RequestContext(this.getServletContext(), request);

        String mxmlFileName = requestContext.getSourceFileName();

		File mxmlFile = new File(mxmlFileName);

		// A missing path or a directory is rejected with 404 before any name check or compilation.
		if (!mxmlFile.isFile()) 
		{
        	response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
        
    	try
   		{
            String generatedSourceFileName = FileNameGenerator.sourceFileName(request.getServletPath());
            // A WrongCaseException from comparing the generated name with the actual file name is
            // answered with 404 carrying the exception message.
            checkServletPath(generatedSourceFileName, mxmlFileName);
    	}
    	catch (WrongCaseException e)
    	{
            response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            return;
    	}

    	// Compilation runs only when the license service allows MXML compiling; otherwise the
    	// nonstandard status 481 is sent and the refusal is logged.
    	if(ServiceFactory.getLicenseService().isMxmlCompileEnabled())
    	{
        	compileSwf(requestContext, mxmlFileName, response, request, stage, mxmlFile.getParent());
        }
        else
        {
            response.sendError(481, "The current license does not support this feature.");
            ServiceFactory.getLogger().logError("The current license does not support this feature. request=" + request.getServletPath());
        }
    }

    /**
     * Helper method to compile <code>foo.mxml</code> files into <code>foo.swf</code>
     * after addressing the appropriate cache level.
     */
    protected void
    compileSwf(RequestContext requestContext, String mxmlFileName,
               HttpServletResponse response,
               HttpServletRequest request, Stage stage,
               String appRoot)
        throws IOException, ServletException
    {
        // error drives the cleanup in the outer finally: when set, status 481 is sent, the
        // dependency key is dropped and the cached SWF entry is flushed. The pending update on
        // swfKey is cancelled in every case.
        boolean error = false;
        ContentEntry swfCacheEntry = new ContentEntry();
        // The SWF cache key comes from the request, so it names the content-cache slot that a
        // failure flushes and that is always cancelled at the end.
        String swfKey = CacheFilter.generateSwfCacheKey(request, null);
        String dependencyKey = requestContext.getDependencyKey();

        try
        {            
            // Read before registerDependencies below, so headers reflect the previously recorded
            // time.
            long lastModified = getDependencyChecker().getLastModified(dependencyKey);

            // Read the configuration for this application into the stage.
            this.manager.initStage(stage, appRoot);

            BufferOutputHandler output = new LoggerOutputHandler(stage, this, request, mxmlFileName);
            // The previous handler is kept so it can be restored once linking finishes.
            MessageHandler oldHandler = MessageHandler.setThreadLocalMessageHandler(output);
            
            try
            {
                // The following line loads, parses, resolves and checks.
                MxmlComponent result = mxmlCompiler.openDocument(mxmlFileName, stage);
                // A null document means loading, parsing or checking failed; the error path in the
                // outer finally answers the request.
                if (result == null)
                {
                    error = true;
                    return;
                }
                
                try
                {
                    // We have the top container; link and generate code.
                    boolean success = mxmlCompiler.link(result, stage);
                    if (!success)
                    {
                        error = true;
                        return;
                    }
                    
                    // After a successful link no errors should have reached the output handler.
                    Assert.testAssertion(!output.errorsExist(), "Errors aren't being handled correctly!");

                    // Add the includes & output for dependency tracking                
                    DependencyChecker.registerDependencies(dependencyKey, stage.output, stage.includes);

                    // Finally, create a SwfEntry and cache it
                    swfCacheEntry.setContentType("application/x-shockwave-flash");
                    // Header values are stored in the cache entry rather than the response, so
                    // they are written out with the entry.
                    HttpCache.setCacheHeaders(stage.cacheEnabled(), stage.maxage, lastModified, swfCacheEntry);
                    // The SwfEntry carries the page title and dimensions from the Stage.
                    SwfEntry swfEntry = new SwfEntry(request, requestContext.getSwfUri(), stage);
                    swfEntry.setPageTitle(stage.htmlPageTitle);
                    swfEntry.setDimensions(stage.width, stage.height, stage.widthPercent, stage.heightPercent);
                    
                    // now cache the entry content       
                    cacheEntries(dependencyKey, swfKey, output.swf, swfCacheEntry, output.swd, swfEntry);
                    request.setAttribute("content-cache", "no-cache");
                    // finally just write the contents directly
                    swfCacheEntry.writeTo(false, response);

                    // Save the .swf (and .swd if it exists) on the compiling server, using the target
                    // file names, if keepGeneratedSwfs is set.
                    if (stage.keepGeneratedSwfs)
                    {
                        // With keepGeneratedSwfs set, the compiled SWF and the SWD, when one
                        // exists, are also saved under the generated target names.
                        String swfFileName = requestContext.getGeneratedSwfFileName();                
                        String swdFileName = requestContext.getGeneratedSwdFileName();                                    
                        MxmlBaseServlet.saveGenerated(swfFileName, output.swf, swdFileName, output.swd);
                    }
                }
                finally
                {
                    MessageHandler.setThreadLocalMessageHandler(oldHandler);
                    
                }
            }
            catch (Throwable t)
            {             
                // Any failure sets error so the outer finally sends 481; IOException and
                // ServletException are rethrown unchanged, and anything else is wrapped in a
                // ServletException.
                error = true;
                if (t instanceof IOException)
                    throw (IOException)t;
                if (t instanceof ServletException)
                    throw (ServletException)t;         
                
                throw new ServletException(t);
            }
        } 
        finally
        {
            if (error)
            {
                response.sendError(481, "Error in compile");
                getDependencyChecker().removePage(dependencyKey);
                contentCache.flushEntry(swfKey);
            }
            // always cancel an update - it might have been set prior to an exception
            contentCache.cancelUpdate(swfKey);
        }
    }

    /**
     * Compiles JSP-generated MXML held in the source cache. The servlet path is turned into a
     * cache key, and the matching entry is compiled with the Stage configured from the directory
     * of its real path. Status 412 means the compile failed and 410 means the entry is no longer
     * cached; otherwise the compiled content is written.
     */
    private void
    handleJspMxmlRequest(HttpServletRequest request, HttpServletResponse response, Stage stage)
    	throws IOException
    {
        String uri = request.getServletPath();
        // The same key locates the source cache entry and is the one compileSourceEntry uses for
        // dependency tracking.
        String dependencyKey = CacheFilter.generateJspCacheKey(request, SourceCache.uriToKey(uri));
        SourceCacheEntry entry = sourceCache.getEntry(dependencyKey);
        if (entry != null)
        {
            String realPath = entry.realPath;
            // Configuration is read from the directory holding the entry's real path, as
            // compileSwf does for a file on disk.
            this.manager.initStage(stage, new File(realPath).getParent());
            BufferOutputHandler output = new LoggerOutputHandler(stage, this, request, realPath);
            // compileSourceEntry returns null on a compile error, which produces the 412 below.
            ContentEntry cache = ((J2eeMxmlCompiler)mxmlCompiler).compileSourceEntry(entry, stage, output, getDependencyChecker(), contentCache);
            if (cache == null)
            {
                // compile error
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
            }
            else
            {
                cache.writeTo(false, response);
            }
        }
        else
        {
            // return a 410 error since the source entry is no longer cached
            response.sendError(HttpServletResponse.SC_GONE);
        }
    }
}
