/*
 * Compiles one cached MXML source entry to SWF and stores the result in a content cache. A
 * buffering message handler is installed for the current thread, and the application path is set
 * to the source's directory. The source then goes through document creation, component
 * compilation, package symbol definition and linking. On success a ContentEntry is filled with the
 * SWF (plus any debug output) and cache headers, dependencies are registered, and the entry is
 * cached under a refresh policy. A null return means a step failed; the previous handler is
 * restored either way.
 */
package flex.compiler;

import com.opensymphony.oscache.base.Cache;

import flex.compiler.parser.MxmlComponent;
import flex.compiler.parser.MxmlDocument;
import flex.server.j2ee.HttpCache;
import flex.server.j2ee.cache.CacheEntryRefreshPolicy;
import flex.server.j2ee.cache.ContentEntry;
import flex.server.j2ee.cache.DependencyChecker;
import flex.util.PathResolver;

import java.io.File;
import java.io.IOException;

/**
 *  J2eeMxmlCompiler.java
 *
 * <p>
 * J2EE particulars for MXML source compiler
 */
public final class J2eeMxmlCompiler extends MxmlCompiler {

    /**
     * A source compilation worker
     */
    public ContentEntry compileSourceEntry(SourceCacheEntry entry,
                                           Stage stage,
                                           BufferOutputHandler handler,
                                           DependencyChecker dependencyChecker,
                                           Cache contentCache) throws IOException
    {
        String className = entry.className;
        String sourceCode = entry.sourceCode;
        String realPath = entry.realPath;
        String dependencyKey = entry.dependencyKey;
        // The cache key is the dependency key, so the cached content and its refresh policy are
        // both keyed by dependencyKey.
        String cacheKey = entry.dependencyKey;

        // The last-modified time is read before compiling and only used later for the cache
        // headers.
        long lm = dependencyChecker.getLastModified(dependencyKey);

        // set thread-local message handler to buffer output
        MessageHandler oldMessageHandler =
            MessageHandler.setThreadLocalMessageHandler(handler);

        // The finally block puts the old handler back, so later work on this thread does not write
        // into this request's buffer.
        try
        {
            boolean compiled = false;
            PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
            
            // save parent directory as the application path
            File jspfile = new File(realPath);
            // Setting the app path to the source's parent directory lets relative references in
            // the MXML resolve against it.
            pathResolver.setAppPath(jspfile.getParent());

            // compile MXML component
            MxmlDocument doc = stage.mxmlLoader.createDocument(sourceCode, realPath, className);
            // A null document or component leaves compiled false, so nothing is cached and null is
            // returned.
            if (doc != null)
            {
                MxmlComponent component = stage.mxmlLoader.compileComponent(doc);
                if (component != null)
                {
                    // Package symbols are defined after compilation and before linking.
                    stage.loader.definePackageSymbols();
                    compiled = link(component, stage);
                }
            }

            if (compiled)
            {
                // The stage dimensions are copied back onto the source entry.
                entry.width = stage.width;
                entry.height = stage.height;
                
                ContentEntry contentEntry = new ContentEntry();
                contentEntry.setMaxage(stage.maxage);
                contentEntry.setContentType("application/x-shockwave-flash");
                // Registers the stage's output and includes under dependencyKey, the same key the
                // refresh policy below is initialised with.
                DependencyChecker.registerDependencies(
                    dependencyKey, stage.output, stage.includes );
                HttpCache.setCacheHeaders(
                    stage.cacheEnabled(), stage.maxage, lm, contentEntry );
                CacheEntryRefreshPolicy policy = new CacheEntryRefreshPolicy();
                policy.init( dependencyChecker, dependencyKey, contentEntry.getMaxage() );
                // The content length is the size of the buffered SWF, set before the bytes are
                // copied into the entry.
                contentEntry.setContentLength(handler.swf.size());
                handler.swf.writeTo(contentEntry.getOutputStream());
                // Debug output is copied only when the handler captured one.
                if (handler.swd != null)
                {
                    handler.swd.writeTo(contentEntry.getDebugOutputStream());
                }
                contentCache.putInCache(cacheKey, contentEntry, policy);
                return contentEntry;
            }
            return null;
        }
        finally
        {
            MessageHandler.setThreadLocalMessageHandler(oldMessageHandler);
        }
    }


}
