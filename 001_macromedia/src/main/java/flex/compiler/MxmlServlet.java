/*
 * Compiles an MXML page into a SWF when it is requested and answers with an HTML page that embeds
 * the movie, or with an XML listing of compiler messages. init builds one MxmlManager from the
 * server configuration and publishes it in the servlet context. doGet maps the request to a real
 * file, turns away missing or wrong-case paths, gathers request options into a Stage and picks one
 * send method. The compile paths route compiler messages through a thread-local handler around
 * openDocument and link. On success they register dependencies and cache the SWF; on failure they
 * drop both, and each compile path finishes by cancelling the pending cache update for its key.
 */
package flex.compiler;

import com.opensymphony.oscache.base.NeedsRefreshException;

import flex.compiler.parser.MxmlComponent;
import flex.server.j2ee.HttpCache;
import flex.server.j2ee.RequestContext;
import flex.server.j2ee.SwfEntry;
import flex.server.j2ee.cache.CacheFilter;
import flex.server.j2ee.cache.ContentEntry;
import flex.server.j2ee.cache.DependencyChecker;
import flex.services.ServiceFactory;
import flex.services.VersionInfo;
import flex.services.config.Configurator;
import flex.services.config.FontConfiguration;
import flex.services.config.MxmlCompilerConfiguration;
import flex.services.license.AddressRestrictionFilter;
import flex.tools.Benchmark;
import flex.util.PathResolver;
import flex.util.ServletPathResolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import macromedia.fonts.FontManager;
import macromedia.util.Assert;
import macromedia.util.FileUtils;
import macromedia.util.Trace;

/**
 * Servlet that compiles MXML into SWF at request time.
 */

public final class MxmlServlet extends MxmlBaseServlet {

    /**
     * Canonical real path of the web application root, set once in init and handed to each
     * XmlOutputHandler built for an error listing.
     */
    private String webRoot;

    public void init() throws ServletException {

        // The base class initialisation runs before any of the compiler state below is built.
        super.init();

        log(VersionInfo.buildMessage());
        ServiceFactory.getLogger().logInfo(VersionInfo.buildMessage());

        ServletContext servletContext = getServletContext();
        Configurator cfg = ServiceFactory.getConfigurator();
        webRoot = FileUtils.canonicalPath(servletContext.getRealPath("/"));
        
        // Set up MxmlManager instance
        String contextKey = MxmlManager.class.getClassLoader().hashCode() + MxmlManager.class.getName();
        MxmlCompilerConfiguration mxmlCompilerConfig = cfg.getMxmlCompilerConfiguration();
        String[] actionscriptClasspathArray = mxmlCompilerConfig.getActionscriptClasspath();
        // Each configured ActionScript classpath entry is replaced in the same array with its
        // resolvePath result before the array is passed to MxmlManager.
        for (int i = 0; i < actionscriptClasspathArray.length; i++) {
            String cpItem = resolvePath(actionscriptClasspathArray[i], servletContext);
            actionscriptClasspathArray[i] = cpItem;
        }
        String systemClasses = mxmlCompilerConfig.getSystemClasses();
        boolean showOverrideWarnings = cfg.getDebuggingConfiguration().showOverrideWarnings();
        boolean preferSource = mxmlCompilerConfig.isPreferSource(); 
        boolean headlessServer = mxmlCompilerConfig.isHeadlessServer();
        boolean disableRegisterAllocation = mxmlCompilerConfig.isRegisterAllocationDisabled();
        
        // The library path and the debug library path are resolved the same way, entry by entry in
        // place.
        String[] libPathArray = mxmlCompilerConfig.getLibPath();
        for (int i = 0; i < libPathArray.length; i++) {
            String cpItem = resolvePath(libPathArray[i], servletContext);
            libPathArray[i] = cpItem;
        }
        String[] debugLibPathArray = mxmlCompilerConfig.getDebugLibPath();
        for (int i = 0; i < debugLibPathArray.length; i++) {
            String cpItem = resolvePath(debugLibPathArray[i], servletContext);
            debugLibPathArray[i] = cpItem;
        }
        FontConfiguration fcg = cfg.getFontConfiguration();
        // FontManager.create can return null, so language ranges are applied only when a font
        // manager was actually created; the manager, possibly null, is still passed on.
        FontManager fm = FontManager.create(fcg.getManagerClasses(), fcg.getProperties());
        if (fm != null) fm.setLanguageRange(fcg.getLanguageRanges());

        manager = new MxmlManager(actionscriptClasspathArray, systemClasses, libPathArray, debugLibPathArray, preferSource, headlessServer, fm, cfg.getMxmlCompilerConfiguration().getManifestMap(), showOverrideWarnings,disableRegisterAllocation );
        boolean showDeprecationWarnings = cfg.getDebuggingConfiguration().showDeprecationWarnings();
        manager.showDeprecationWarnings(showDeprecationWarnings);
        // The key is the MxmlManager class loader's hash code followed by the class name, so each
        // class loader gets its own context attribute.
        servletContext.setAttribute(contextKey, manager);

        mxmlCompiler = new MxmlCompiler();
    }

    /**
     * An entry that already names an existing directory is kept as given; anything else is treated
     * as relative to the web application and mapped through getRealPath.
     */
    private String resolvePath(String fileName, ServletContext servletContext) {
        File f = new File(fileName);
        if (!f.isDirectory())
            fileName = servletContext.getRealPath(fileName);
        return fileName;
    }

    /**
     * This method is called when the server receives a GET request to the servlet.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // -- Check IP address of server access
        AddressRestrictionFilter arf = new AddressRestrictionFilter();
        // The address check is the first thing done with the request, ahead of any parameter or
        // path handling.
        arf.invoke(req);

        // The encoding has to be set before any request parameter is read, because the servlet API
        // decodes parameters only once; handleAnytimeOptions and the errors check read parameters
        // later.
        req.setCharacterEncoding("UTF-8");

        boolean viewSource = false;
        boolean showErrors = false;

        String thisPath = req.getServletPath();
        ServletContext context = getServletContext();
        
        String pathTranslated = context.getRealPath(thisPath);

        // Any translated path containing aboutFlex.mxml is forwarded to the internal about page,
        // using the secure variant for HTTPS. The method returns so nothing else is written to the
        // response.
        if (pathTranslated.indexOf("aboutFlex.mxml") != -1) {
            if (req.isSecure()) {
                req.getRequestDispatcher("/flex-internal/secure/about/aboutFlex.mxml").forward(req, res);
            } else {
                req.getRequestDispatcher("/flex-internal/about/aboutFlex.mxml").forward(req, res);
            }
            return;
        }
        
        File f = new File(pathTranslated);
        // Directories and missing files both produce a 404 before any compiler state is touched.
        if (!f.isFile()) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        try {
            // A WrongCaseException also becomes a 404, carrying the exception message as the error
            // text.
            checkServletPath(thisPath, pathTranslated);
        } catch (WrongCaseException e) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            return;
        }

        // Now the request is for sure to process
        PathResolver.setThreadLocalPathResolver(new ServletPathResolver(context));

        // Transfer user options into the stage.
        Stage s = new Stage();
        s.description = "Movie " + f.getName();

        // Anytime options are always copied into the Stage. Restricted options and the errors
        // switch are honoured only when the server is not in production mode.
        handleAnytimeOptions(req, s);
        if (!productionMode) {
            handleRestrictedOptions(req, s);

            // Any value of the errors parameter, even an empty one, selects the XML error listing.
            if (req.getParameter("errors") != null)
                showErrors = true;
        }
        
        // Check if this request is new enough to require client cache update  
        // Client (browser) check may reset this to no-compile. 
        Boolean noCompile = (Boolean) req.getAttribute(CacheFilter.NO_COMPILE);
        // The shell-only path is chosen only when the cache filter stored Boolean.TRUE; a missing
        // attribute means a full compile.
        boolean noCompileClient = (noCompile != null && noCompile.booleanValue());

        RequestContext rc = new RequestContext(context, req);
        // This last-modified time is passed down as compileTime and used for every cache header
        // the send methods write.
        long lastModified = getDependencyChecker().getLastModified(rc.getDependencyKey());
        // Precedence: XML errors first, then source, then the cached shell, and otherwise a full
        // compile.
        if (showErrors) {
            sendXmlErrors(req, res, pathTranslated, lastModified, s, f.getParent());
        } else if (viewSource) {
            sendSource(res, pathTranslated);
        } else if (noCompileClient) {
            sendHtmlShellOnly(pathTranslated, res, req, lastModified, s, f.getParent());
        } else {
            sendHtmlShell(pathTranslated, res, req, lastModified, s, f.getParent());
        }
    }

    /**
     * Send the MXML source file as XML.
     *
     * @param res, the HttpServletResponse to be written to.
     * @throws IOException
     */
    private void sendSource(HttpServletResponse res, String pathTranslated) throws IOException {
        // viewSource -- No need for character encoding since the file should be
        // utf-8 already.
        res.setContentType("text/xml");

        // Write the file into the output stream of the response.
        InputStream in = new BufferedInputStream(new FileInputStream(pathTranslated));
        // The file is copied a byte at a time through the buffered stream. Only the input stream
        // is closed here; the response stream is left to the container.
        try {
            OutputStream os = res.getOutputStream();
            int b;
            while ((b = in.read()) != -1)
                os.write(b);
        }
        finally {
            in.close();
        }
    }

    /**
     * Perform a compilation of the translatedPath and output the appropriate
     * http headers, HTML tags and SWF file to the response.
     * @throws IOException
     * @throws ServletException
     */
    private void sendHtmlShell(String pathTranslated, HttpServletResponse res, HttpServletRequest req, long compileTime,
                               Stage s, String dir) throws IOException, ServletException {
        // out stays null until the handler is built. The generic catch uses this to decide whether
        // a failure can be reported inside the page or must be thrown as a ServletException.
        HtmlOutputHandler out = null;
        // compileFailed marks a failed or empty compile; when true, the dependency record and cached
        // SWF are removed in the finally block.
        boolean compileFailed = false;
        RequestContext rc = new RequestContext(getServletContext(), req);
        ContentEntry cc = new ContentEntry();
        // This one key is used to store the compiled SWF, to flush it on failure and to cancel its
        // pending update.
        String swfCacheKey = CacheFilter.generateSwfCacheKey(req, null);
        String swfUri = rc.getDependencyKey();
        SwfEntry wrapper = null;
        if (Trace.compileTime)
            Benchmark.reset2("Compilation time for " + req.getServletPath());
        try {
            res.setContentType("text/html;charset=UTF-8");
            // The request is marked no-cache for content caching; the compiled SWF is stored
            // separately through cacheEntries.
            req.setAttribute("content-cache", "no-cache");

            out = new HtmlOutputHandler(s, pathTranslated, req, res, getServletContext());
            // Compiler messages go to this handler while it is installed. The previous handler is
            // restored in the inner finally even when compilation throws.
            MessageHandler oldHandler = MessageHandler.setThreadLocalMessageHandler(out);
            manager.initStage(s, dir);
            try {
                // A missing license raises a plain Exception. Because out already exists at this
                // point, the generic catch reports it into the page instead of rethrowing.
                if (!ServiceFactory.getLicenseService().isMxmlCompileEnabled()) {
                    throw new Exception("The current license does not support this feature."); //$NON-NLS-1$
                }
                
                MxmlComponent project = mxmlCompiler.openDocument(pathTranslated, s);

                // A null project means the document could not be opened; the reasons have already
                // gone to the message handler.
                if (project == null) {
                    compileFailed = true;
                } else {
                    cc.setMaxage(s.maxage);
                    // These headers go on the ContentEntry that is cached with the SWF, separate
                    // from the response headers set in the finally.
                    HttpCache.setCacheHeaders(s.cacheEnabled(), s.maxage, compileTime, cc);
                    cc.setContentType("application/x-shockwave-flash");
                    wrapper = new SwfEntry(req, rc.getSwfUri(), s);
                    wrapper.setPageTitle(s.htmlPageTitle);
                    wrapper.setDimensions(s.width, s.height, s.widthPercent, s.heightPercent);

                    boolean success = mxmlCompiler.link(project, s);

                    if (success) {
                        Assert.testAssertion(!out.errorsExist(), "Errors were reported but success == true : " + out);
                        // The output and includes recorded for swfUri are what the dependency
                        // checker later consults for this page.
                        DependencyChecker.registerDependencies(swfUri, s.output, s.includes);
                        cacheEntries(swfUri, swfCacheKey, out.swf, cc, out.swd, wrapper);

                        // When keepGeneratedSwfs is set, the SWF and SWD bytes are also written to
                        // the generated file names from the request context.
                        if (s.keepGeneratedSwfs)
                            saveGenerated(rc.getGeneratedSwfFileName(), out.swf, rc.getGeneratedSwdFileName(), out.swd);
                    } else {
                        compileFailed = true;
                    }
                }
            } finally {
                MessageHandler.setThreadLocalMessageHandler(oldHandler);    
            }
        } catch (IOException e) {
            // IOExceptions are rethrown unchanged, and compileFailed is not set for them, so the
            // finally block does not flush the cache in that case.
            if (Trace.error) e.printStackTrace();
            throw e;
        } catch (Exception e) {
            if (Trace.error) e.printStackTrace();
            // Other exceptions mark the compile as failed. Before out exists, for example if the
            // handler constructor threw, they propagate as ServletException; afterwards they are
            // written into the page by out.exception.
            compileFailed = true;
            if (out == null) {
                if (e instanceof ServletException) {
                    throw (ServletException)e;
                } else {
                    throw new ServletException(e);
                }
            }
            out.exception(e);
        } finally {
            // Always finalize the cache headers, even if the rest of the output fails.
            HttpCache.setCacheHeaders(s.cacheEnabled(), s.maxage, compileTime, res);

            // Write html to user
            if (out != null && !out.empty())
                out.output();
            else if (wrapper != null)
                wrapper.sendStartHtml(req, res);

            // The markup that embeds the movie is written only for a successful compile, while the
            // start and end markup follow whenever a wrapper was created, that is whenever
            // openDocument returned a project.
            if (!compileFailed && wrapper != null)
                wrapper.sendHtml(req, res);

            if (wrapper != null)
                wrapper.sendEndHtml(res);

            // After a failure the dependency record and the cache entry are removed, so the next
            // request compiles again instead of serving the earlier SWF.
            if (compileFailed) {
                getDependencyChecker().removePage(swfUri);
                contentCache.flushEntry(swfCacheKey);
            }
            // With OSCache, a key whose refresh is pending needs either a put or a cancel, or
            // other threads waiting on that key stay blocked; so this cancel runs on every
            // outcome.
            contentCache.cancelUpdate(swfCacheKey);
        }
        // The timing line is reached only when no exception escaped.
        if (Trace.compileTime)
            Benchmark.time2("Compilation time for " + req.getServletPath());
    }

    /**
     * Output the appropriate
     * http headers, HTML tags and SWF file to the response. The swf is supplied by the contentCache filter.
     * @throws IOException
     * @throws ServletException
     */
    private void sendHtmlShellOnly(String pathTranslated, HttpServletResponse res, HttpServletRequest req,
                                   long compileTime,
                                   Stage s,
                                   String dir) throws IOException, ServletException {
        RequestContext rc = new RequestContext(getServletContext(), req);
        String swfCacheKey = CacheFilter.generateSwfCacheKey(req, null);
        SwfEntry wrapper = null;

        try {
            // A NeedsRefreshException means there is no usable cached SWF. sendHtmlShell then
            // compiles under the same key, and its finally cancels the update pending on that key.
            ContentEntry ce = (ContentEntry) contentCache.getFromCache(swfCacheKey, -1);
            wrapper = ce.getWrapper();
        } catch (NeedsRefreshException nfe) {
            // The cached entry is missing or stale, so run the compiler instead
            sendHtmlShell(pathTranslated, res, req, compileTime, s, dir);
            return;
        }
        // If we made it to here, we got a valid one. Unlike the compile case,
        // we're not in a finally which always cancels the update.

        // Finalize the cache headers
        res.setContentType("text/html;charset=UTF-8");
        // The headers are set before any of the body is written, since they cannot change after
        // the response is committed.
        HttpCache.setCacheHeaders(s.cacheEnabled(), s.maxage, compileTime, res);
        req.setAttribute("content-cache", "no-cache");
        // A fresh wrapper is built from the cached one combined with this request and its Stage.
        wrapper = new SwfEntry(req, rc.getSwfUri(), s, wrapper);

        // Write html to user
        wrapper.sendStartHtml(req, res);
        wrapper.sendHtml(req, res);
        wrapper.sendEndHtml(res);
    }

    /**
     * Send an XML listing of the errors that were received during compilation.
     * @param req, the HttpServletRequest to be compiled.
     * @param res, the HttpServletResponse to be written to.
     * @throws IOException
     */
    private void sendXmlErrors(HttpServletRequest req, HttpServletResponse res, String pathTranslated,
                               long compileTime, Stage s, String dir) throws IOException, ServletException {
        XmlOutputHandler out = null;
        boolean compileFailed = false;
        RequestContext rc = new RequestContext(getServletContext(), req);
        ContentEntry cc = new ContentEntry();
        String swfCacheKey = CacheFilter.generateSwfCacheKey(req, null);
        String swfUri = rc.getDependencyKey();
        SwfEntry wrapper = null;
        try {
            // The Stage is initialised before any header or writer is touched.
            manager.initStage(s, dir);

            // Set the content type before the writer is obtained.
            res.setContentType("text/xml");
            // Always send XML back as the body changes but the url doesn't
            HttpCache.setCacheHeaders(true, 0, compileTime, res);

            // getWriter comes after setContentType so the response writer is created for the
            // content type already set.
            PrintWriter w = res.getWriter();
            out = new XmlOutputHandler(s, w, pathTranslated, webRoot);
            MessageHandler oldHandler = MessageHandler.setThreadLocalMessageHandler(out);
            try {
                MxmlComponent project = mxmlCompiler.openDocument(pathTranslated, s);

                if (project == null) {
                    compileFailed = true;
                } else {
                // On success the SWF is cached exactly as in the HTML path, so an error request
                // also fills the cache.
                cc.setMaxage(s.maxage);
                HttpCache.setCacheHeaders(s.cacheEnabled(), s.maxage, compileTime, cc);
                cc.setContentType("application/x-shockwave-flash");
                wrapper = new SwfEntry(req, rc.getSwfUri(), s);
                wrapper.setPageTitle(s.htmlPageTitle);
                wrapper.setDimensions(s.width, s.height, s.widthPercent, s.heightPercent);

                    boolean success = mxmlCompiler.link(project, s);

                    if (success) {
                        Assert.testAssertion(!out.errorsExist(), "Errors were reported but success == true : " + out);
                        DependencyChecker.registerDependencies(swfUri, s.output, s.includes);
                        cacheEntries(swfUri, swfCacheKey, out.swf, cc, out.swd, wrapper);

                        if  (s.keepGeneratedSwfs)
                            saveGenerated(rc.getGeneratedSwfFileName(), out.swf, rc.getGeneratedSwdFileName(), out.swd);
                    } else {
                        compileFailed = true;
                    }
                }
            } catch (RuntimeException e) {
                if (Trace.error) e.printStackTrace();
                throw e;
            } catch (Throwable t) {
                if (Trace.error) t.printStackTrace();
                throw new ServletException(t);
            } finally {
                MessageHandler.setThreadLocalMessageHandler(oldHandler);
            }
        } finally {
            // Write errors to user
            if (out != null)
                out.output();

            // The outer finally still writes whatever messages were collected, then applies the
            // same flush-on-failure and unconditional cancel as the HTML path.
            if (compileFailed) {
                getDependencyChecker().removePage(swfUri);
                contentCache.flushEntry(swfCacheKey);
            }
            contentCache.cancelUpdate(swfCacheKey);
        }
    }

}
