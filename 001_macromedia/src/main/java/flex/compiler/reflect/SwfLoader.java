/*
 * Loads symbol definitions from SWF resources, for the single MIME type this loader accepts. The
 * URI is resolved through the thread's PathResolver to a File or a URL. That resource, with a
 * sibling .swd file when one resolves, is decoded through a SwfDepVisitor into this loader's
 * symbol table. The requested symbol is then looked up there. I/O failures are printed only when
 * error tracing is on, and they give a null definition or a false result.
 */
package flex.compiler.reflect;

import flex.compiler.linker.Loader;
import flex.compiler.linker.ResourceLoader;
import flex.util.PathResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import macromedia.swf.TagDecoder;
import macromedia.util.Assert;
import macromedia.util.Trace;

/**
 * Loads symbol definitions from .swf resources
 */
public class SwfLoader extends Loader implements ResourceLoader
{
    /**
     * Only the first entry is compared by canLoadResource.
     */
    private static String[] mimeTypes = new String[]{"application/x-shockwave-flash"};

    /** return what mime types we load, used to associate resource loaders with resources */
    public String[] resourceTypes()
    {
        return mimeTypes;
    }
    
    /** return true if we load the given mime type */
    public boolean canLoadResource(String mimeType)
    {
        return mimeTypes[0].equals(mimeType);
    }

    /**
     * Load the symbol newSymbolName from the *.swf resource at fileUri
     * and return its definition, or null if it could not be loaded.
     */
    public Definition load(String mimeType, 
                           String fileUri, 
                           String newSymbolName)
    {
 		// A symbol name is required, because the lookups below search the symbol table by that
 		// name.
 		Assert.testAssertion(newSymbolName != null);
        Definition definition = null;
        
        // use our directory to resolve location
        if (canLoadResource(mimeType))
        {
            PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
            Object location = pathResolver.resolveLocation(fileUri);
            try
            {
                InputStream swfIn = null;
        		String path = null;
        		long lastModified = 0;
                // Only file locations check the symbol table first; if the symbol is already
                // defined, no stream is opened and that definition is returned. URLs are always
                // re-read, and any other location type leaves swfIn null, so the result is null.
                if (location instanceof File)
                {
                    File swfFile = (File)location;
                    lastModified = swfFile.lastModified();
                    path = swfFile.getCanonicalPath();
                    // precheck to skip reading the file
                    definition = getSymbolTable().find(newSymbolName);
            		if (definition == null)
                    	swfIn = new FileInputStream(swfFile);
                }
                else if (location instanceof URL)
                {
                    URL swfUrl = (URL)location;
                    // use connection to get last modified date
                    URLConnection swfURLConnection = swfUrl.openConnection();
                    swfIn = swfURLConnection.getInputStream();
                    // URLConnection reports 0 when the server gives no modification time.
                    lastModified = swfURLConnection.getLastModified();
                    path = swfUrl.toString();
                }
                
                if (swfIn != null)
                {
                    InputStream swdIn = null;
                    try
                    {
                    // try to find a .swd file
                    int dot = fileUri.lastIndexOf('.');
                    if (dot != -1)
                    {
                        String swdUri = fileUri.substring(0, dot) + ".swd";
                        Object swdLocation = pathResolver.resolveLocation(swdUri);
                        if (swdLocation instanceof File)
                        {
                           File swdFile = (File)swdLocation;
                           swdIn = new FileInputStream(swdFile);
                        }
                        else if (swdLocation instanceof URL)
                        {
                            URL swdUrl = (URL)swdLocation;
                            swdIn = swdUrl.openStream();
                        }
                    }
                    // The path is the canonical file path or the URL string, and each new
                    // definition records it as its location.
                    boolean result = load(swfIn, swdIn, getSymbolTable(), newSymbolName, path, lastModified);
                    if (result == true)
                    {
                        definition = getSymbolTable().find(newSymbolName);
                    }
                    }
                    finally
                    {
                        // The nested finally closes the .swd stream even if closing the SWF stream
                        // throws.
                        try
                        {
                            swfIn.close();
                        }
                        finally
                        {
                            if (swdIn != null)
                                swdIn.close();
                        }
                    }
                }
            }
            catch (IOException ioException)
            {
                // Any IOException while opening, reading or closing is swallowed here, and the
                // definition found so far, possibly null, is returned.
                if (Trace.error)
                    ioException.printStackTrace();
            }
        }
        return definition;
    }

	/*
	 * Load's the definitions from the input stream into the symbols table.
	 */
	public boolean load(InputStream in, InputStream swdIn, SymbolTable symtab, 
						 String symbol, String path, long modtime) 
							throws IOException
	{
        try
        {
            // A fresh visitor per call, so conflict tracking and the anonymous counter start over
            // for each file.
            SwfDepVisitor swfDep = new SwfDepVisitor(this, symtab, symbol, path, modtime);
            TagDecoder decoder = new TagDecoder(in, swdIn);
            decoder.parse(swfDep);
            int version = decoder.getSwfVersion();
            // Any version other than 7 triggers the warning when the file contains DoAction or
            // init-action tags, for example a version 6 file with scripts.
            if( (version != 7) && swfDep.hasActions())
            {
                warning("Loading version "+ version +
                        " SWF file. SWF files of a version earlier than " + 
                        7 +
                        " that contain actions may not properly execute.");
            }
            // A symbol conflict with another path makes the load fail, even though the definitions
            // decoded so far stay in the table.
            return swfDep.hasErrors ? false : true;
        }
        catch (IOException ioException)
        {
            if (Trace.error)
                ioException.printStackTrace();
        }
		// Reached only after a decoding IOException, which is printed above when error tracing is
		// on.
		return false;
   }
   
    protected boolean hasClassName(String classname)
    {
       // A class name counts as present only when getType resolves it.
       return getType(classname) != null;
    }
    
    public boolean hasPackageName(String packageName)
    {
        // This loader never claims a package name.
        return false;
    }
}
