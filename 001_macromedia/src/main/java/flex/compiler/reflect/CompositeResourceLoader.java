package flex.compiler.reflect;

import flex.compiler.CompositeLoader;
import flex.compiler.linker.Loader;
import flex.compiler.linker.ResourceLoader;
import flex.services.ServiceFactory;
import flex.util.PathResolver;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import macromedia.util.Assert;
import macromedia.util.StringUtils;

public class CompositeResourceLoader extends CompositeLoader implements ResourceLoader
{
    // mime constants for image/sound resources
    public static final String jpeg = "image/jpeg";
    public static final String gif = "image/gif";
    public static final String png = "image/png";
    public static final String adobesvg = "image/svg";
    public static final String w3csvg = "image/svg-xml";
    public static final String swf = "application/x-shockwave-flash";
    public static final String swc = "application/x-macromedia-swc";
    public static final String mp3 = "audio/mpeg";

    private static String swfExt; 
    private static String swcExt; 

    public CompositeResourceLoader()
    {
    }

    public void addLoader( Loader loader )
    {
        // Every child must be a ResourceLoader, because the methods below cast children to it.
        Assert.testAssertion( loader instanceof ResourceLoader );
        super.addLoader( loader );
    }

    /**
     * Return all known resource types.
     */
    public String[] resourceTypes()
    {
        // The set removes types reported by more than one child. The array order is unspecified.
        HashSet types = new HashSet();
        for( Iterator lit = children.iterator(); lit.hasNext(); )
        {
            ResourceLoader child = (ResourceLoader)lit.next();
            String[] loaderTypes = child.resourceTypes();
            for( int i = 0; i < loaderTypes.length; ++i )
                types.add( loaderTypes[i] );
        }
        String[] resourceTypes  = new String[types.size()];
        int i = 0;
        for( Iterator tit = types.iterator(); tit.hasNext(); )
            resourceTypes[i++] = (String)tit.next();
        return resourceTypes;
    }

    /**
     * Test if this loader can create a definition for the given resource
     * type. (mime type)
     *
     * @param mimeType the mime type of the contents of the entry.
     */
    public boolean canLoadResource( String mimeType )
    {
        // The type list is rebuilt on each call.
        String types[] = resourceTypes();
        for( int i = 0; i < types.length; ++i )
        {
            if( types[i].equals( mimeType ) )
                return true;
        }
        return false;
    }

    /**
     * Loads an entry from the classpath, and returns a Definition
     * which contains the loaded entry.
     * @param mimeType a mime type which describes the type of symbol to load.
     * @param location a String identifying the location of the symbol in
     * the classpath.
     * @param newSymbol a unique symbol name used to identify the definition in
     * the cache.
     */
    public Definition load( String mimeType, String location, String newSymbol ) throws LoadResourceException
    {
        // Children are tried in the order added, and the first non-null definition wins. Null
        // means no child could load it.
        for( Iterator lit = children.iterator(); lit.hasNext(); )
        {
            ResourceLoader child = (ResourceLoader)lit.next();
            Definition d = child.load( mimeType, location, newSymbol );
            if( d != null )
                return d;
        }
        return null;
    }
    
    
    /**
     * Always returns null; this loader does not provide components.
     * @param uri The uri of the component.
     * @param localname The local name of the component.
     * @return null
     */
    public Component getComponent( String uri, String localname )
    {
        return null;
    }

    /**
     * Does a good guess of the mime type based on file name extension.
     */
    public static String guessMimeType( String path )
    {
        // Extension-manager extensions are fetched once and cached for all later calls.
        if (swfExt == null)
            swfExt = ServiceFactory.getExtensionManager().getSwfExt();
        if (swcExt == null)
            swcExt = ServiceFactory.getExtensionManager().getSwcExt();
        // The lowercased copy is used for matching, so ".JPG" maps to image/jpeg. A path with no
        // dot is always "unknown".
        String fileName = path.toLowerCase();
        int dot = path.lastIndexOf('.');
        if (dot > -1)
        {
            if( fileName.endsWith( ".jpg" ) || fileName.endsWith( ".jpeg" ) )
                return jpeg;
            if( fileName.endsWith( ".gif" ) )
                return gif;
            if( fileName.endsWith( ".png" ) )
                return png;
            // Both svg and svgz map to the w3c type; the adobesvg constant is never returned here.
            if (fileName.endsWith(".svg") || fileName.endsWith(".svgz") )
                return w3csvg;
            if (fileName.endsWith(".swf") || fileName.endsWith(swfExt) )
                return swf;
            if (fileName.endsWith(".swc") || fileName.endsWith(swcExt) )
                return swc;
            if( fileName.endsWith( ".mp3" ) )
                return mp3;
        }
        return "unknown";
    }

    /**
     * Creates a definition name for resource in the loader cache.
     */
    public static String createMangledName( String path )
    {
        // Every character outside ASCII letters and digits becomes "_", e.g. "img/a b.png" gives
        // "__Resources.img_a_b_png".
        String rx = "[^A-Za-z0-9]";
        String name = "__Resources."+StringUtils.replaceAll( path, rx, "_" );
        Object location = PathResolver.getThreadLocalPathResolver().resolveLocation( path );
        if( location instanceof File )
        {
            File f = (File)location;
            // For a resolved file, the parent directory's hash keeps same-named files in different
            // directories apart. A leading minus becomes "0", e.g. -123 gives "0123", so the name
            // stays free of "-".
            String parent = ""+f.getParent().hashCode();
            if( parent.startsWith( "-" ) )
                parent = "0"+parent.substring( 1 );
            name = "__Resources."+parent+"."+StringUtils.replaceAll(f.getName(),rx,"_");
        }
        return name;
    }

}
