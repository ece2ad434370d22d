/*
 * Turns JPEG, GIF and PNG resources into sprite definitions. `load` first returns any definition
 * already known by that name. Otherwise it picks `jpeg` or `lossless` by MIME-type prefix. Each of
 * those resolves the location through the thread-local `PathResolver` to a `File` or `URL`, parses
 * the image, and wraps it in a `DefineSprite`. It also records the image's location and
 * modification time, and sets the version to that time divided by 1000. New definitions are
 * registered with `define`; any failure yields null.
 */
package flex.compiler;

import flex.compiler.linker.Loader;
import flex.compiler.linker.ResourceLoader;
import flex.compiler.reflect.Definition;
import flex.util.PathResolver;

import java.io.File;
import java.net.URL;

import macromedia.graphics.images.JPEGImage;
import macromedia.graphics.images.LosslessImage;
import macromedia.swf.builder.tags.DefineBitsBuilder;
import macromedia.swf.builder.tags.DefineBitsLosslessBuilder;
import macromedia.swf.tags.DefineSprite;
import macromedia.util.Trace;

public class ImageLoader extends Loader implements ResourceLoader
{
    /**
     * This array is shared by `resourceTypes` and `canLoadResource`. `resourceTypes` hands out the
     * array itself, so a caller that changes its entries changes what this loader accepts.
     */
    private static String[] mimeTypes = new String[]{ "image/jpeg", "image/gif", "image/png" };

    /**
     * Returns the MIME types this loader can handle.
     */
    public String[] resourceTypes()
    {
        return mimeTypes;
    }

    /**
     * Determines if this loader is suitable for a given resource.
     */
    public boolean canLoadResource( String mimeType )
    {
        // look for an exact match
        for( int i=0; i < mimeTypes.length; i++ )
        {
            // Matching here is exact and case-sensitive, while `load` only tests prefixes.
            if( mimeTypes[i].equals(mimeType) )
                return true;
        }
        return false;
    }

    /**
     * Returning false means this loader never answers class lookups, and likewise package lookups
     * below.
     */
    protected boolean hasClassName( String classname )
    {
        return false;
    }

    public boolean hasPackageName( String packageName )
    {
        return false;
    }

    /**
     * Load image data for the specified resource. For images,
     * we generate a define sprite that represents the image.
     * A definition already known under the given name is returned as is.
     */
    public Definition load( String mimeType,
                            String location,
                            String name )
    {
        try
        {
            // A cached definition is returned before the location is looked at, so a later load
            // under the same name but with another location yields the first image.
            Definition d = getDefinition( name );
            if( d != null )
            {
                return d;
            }

            Definition image = null;
            // Any other MIME type leaves `image` null, so nothing is defined and null is returned.
            if (mimeType.startsWith("image/jpeg"))
               image = jpeg( location, name );
            else if (mimeType.startsWith("image/gif") ||
                     mimeType.startsWith("image/png"))
               image = lossless( location, name );

            if( image != null )
                define( image );
            return image;
        }
        catch( Exception e )
        {
            // The stack trace is printed only when `Trace.error` is set; the caller just sees
            // null.
            if( Trace.error ) e.printStackTrace();
            return null;
        }
    }

    private Definition jpeg( String location, String name )
    {
        // Resolve the location to a file or URL.
        PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
        // A resolved value that is neither a `File` nor a `URL`, such as null, leaves `image` null
        // and the method returns null.
        Object uri = pathResolver.resolveLocation( location );

        // Parse the image.
        JPEGImage image = null;
        if( uri instanceof File )
        {
            image = new JPEGImage( (File)uri );
        }
        else if( uri instanceof URL )
        {
            image = new JPEGImage( (URL)uri );
        }

        Definition d = null;
        if( image != null )
        {
            DefineSprite defineSprite = DefineBitsBuilder.buildSprite( name, image );
            long modified = image.getModified();

	        // The stored location is the one the parsed image reports, not the raw argument.
	        location = image.getLocation();

            d = new Definition( name, this );
            d.setTag( defineSprite );
            d.setLocation( location );
            d.setLocationTime( modified );
            // The version is the modification time scaled down by 1000; for example, 5,432,100
            // gives version 5,432.
            d.setVersion( modified / 1000 );
        }

        return d;
    }

    /**
     * Mirrors `jpeg`, but parses a `LosslessImage` and builds the sprite with
     * `DefineBitsLosslessBuilder`.
     */
    private Definition lossless( String location, String name )
    {
        // Resolve the location to a file or URL.
        PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
        Object uri = pathResolver.resolveLocation( location );

        // Parse the image.
        LosslessImage image = null;
        if( uri instanceof File )
        {
            image = new LosslessImage( (File)uri );
        }
        else if( uri instanceof URL )
        {
            image = new LosslessImage( (URL)uri );
        }

        Definition d = null;
        if( image != null )
        {
            DefineSprite defineSprite = DefineBitsLosslessBuilder.buildSprite( name, image );
            long modified = image.getModified();

	        location = image.getLocation();

            d = new Definition( name, this );
            d.setTag( defineSprite );
            d.setLocation( location );
            d.setLocationTime( modified );
            d.setVersion( modified / 1000 );
        }

        return d;
    }

    
}
