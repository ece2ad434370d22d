/*
 * Turns SVG resources into sprite definitions for the linker. load first returns any definition
 * already registered under the name. Otherwise, for the two SVG mime types, svg resolves the
 * location through the thread's PathResolver, opens it as a URL or file stream and unwraps gzip
 * when the header says so. transcodeSVG then converts the document into a one-frame DefineSprite,
 * which load registers with define so later loads of that name reuse it. Every failure surfaces
 * from load as LoadResourceException.
 */
package flex.compiler;

import flex.compiler.linker.Loader;
import flex.compiler.linker.ResourceLoader;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.LoadResourceException;
import flex.util.PathResolver;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

import macromedia.svg.SpriteTranscoder;
import macromedia.swf.tags.DefineSprite;
import macromedia.util.FileUtils;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.XMLAbstractTranscoder;

public class SVGLoader extends Loader implements ResourceLoader
{
	// image mime-types we can handle
	private static final String[] mimeTypes = new String[]{
		"image/svg-xml", "image/svg" };

	/**
	 * Matches exactly, case included, against the same static array that resourceTypes hands out.
	 */
	public boolean canLoadResource(final String mimeType)
	{
		for (int i=0; i < mimeTypes.length; i++)
			if (mimeTypes[i].equals(mimeType))
				return true;
		return false;
	}

	public Definition load(String mimeType, String location, String name) throws LoadResourceException
	{
		try
		{
			// A name that is already defined returns its existing definition without reading the
			// location again.
			Definition d = getDefinition(name);
			if (d != null)
				return d;
			
			Definition image = null;

			// the mime-type decides how the resource is loaded
			if (mimeType != null)
			{
				if (mimeType.equals("image/svg") || 
					mimeType.equals("image/svg-xml"))
				{
					image = svg(location, name);
				}				
			}

			// A null image is returned without being defined; it comes from a mime type other than
			// the SVG ones, or a location that resolves to neither URL nor File.
			if (image != null)
			{
				define(image);
			}

			return image;
		}
		catch (Exception e)
		{
			throw new LoadResourceException(e);
		}
	}

	public String[] resourceTypes()
	{
		// Returns the static array itself, so a caller that changes it changes what
		// canLoadResource accepts.
		return this.mimeTypes;
	}

	/**
	 * This loader never answers class or package lookups, only resources by mime type.
	 */
	protected boolean hasClassName(String classname)
	{
		return false;
	}

	public boolean hasPackageName(String packageName)
	{
		return false;
	}

	private Definition svg(String location, String name) throws IOException
	{
		PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
		Object uri = pathResolver.resolveLocation(location);
		InputStream is;
		long modified;
		String docURI;

		if (uri instanceof URL)
		{
			URL url = (URL)uri;
			is = url.openStream();
			URLConnection conn = url.openConnection();
			modified = conn.getLastModified();
			location = url.toString();
			docURI = location;
		}
		else if (uri instanceof File)
		{
			File f = (File)uri;
			modified = f.lastModified();
			is = new FileInputStream(f);
			location = f.getAbsolutePath();
			// The transcoder gets the file as a URL string for its document URI, while the
			// Definition records the absolute path.
			docURI = FileUtils.toURL(f).toString();
		}
		else
			return null;
		
		is = new BufferedInputStream(is);
		// The stream was buffered first so that isGZIPCompressed can mark, peek and reset without
		// losing bytes the transcoder needs.
		if (isGZIPCompressed((BufferedInputStream)is))
			is = new GZIPInputStream(is);
		
		try
		{
			TranscoderInput ti = new TranscoderInput(is);
			ti.setURI(docURI);
			Definition d = transcodeSVG(ti, name);
			d.setLocation(location);
			d.setLocationTime(modified);
			return d;
		}
		finally
		{
			// Closing the outermost stream also closes the streams it wraps, and a close error is
			// swallowed so it cannot replace the result or an earlier exception.
			try { is.close(); } catch (IOException e) { /* Ignore */ }
		}
	}

	private Definition transcodeSVG(TranscoderInput ti, String name) throws IOException
	{
		try
		{
			SpriteTranscoder transcoder = new SpriteTranscoder();
			((XMLAbstractTranscoder)transcoder).transcode(ti, null);

			DefineSprite ds = new DefineSprite(name);
			ds.tagList = transcoder.getTags();
			ds.framecount = 1;

			Definition d = new Definition(name, this);
			d.setTag(ds);
			return d;
		}
		catch (Throwable ex)
		{
			// Errors of any kind from transcoding or sprite building reach the caller as
			// IOException carrying the original message.
			throw new IOException(ex.getLocalizedMessage());
		}
	}

	// peeks at the gzip header and rewinds the stream afterwards
	private static boolean isGZIPCompressed(BufferedInputStream in)
	{
		try
		{
			// Gzip data starts with bytes 0x1f 0x8b and then compression method 8. readUShort
			// combines the first two bytes low byte first, giving 0x8b1f, which equals GZIP_MAGIC.
			// Input shorter than three bytes throws EOFException and counts as uncompressed, and
			// reset always rewinds to the mark.
			in.mark(4);
			if (readUShort(in) == GZIPInputStream.GZIP_MAGIC && readUByte(in) == Deflater.DEFLATED)
				return true;
			return false;
		}
		catch (Throwable e)
		{
			return false;
		}
		finally
		{
			try
			{
				in.reset();
			}
			catch (IOException ioe)
			{	
			}
		}
	}

	private static int readUShort(InputStream in) throws IOException
	{
		int b = readUByte(in);
		return (readUByte(in) << 8) | b;
	}

	private static int readUByte(InputStream in) throws IOException
	{
		int b = in.read();
		if (b == -1) 
			throw new EOFException();
		return b;
	}
}
