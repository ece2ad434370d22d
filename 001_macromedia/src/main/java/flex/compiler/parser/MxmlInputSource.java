package flex.compiler.parser;

import flex.util.PathResolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.InputSource;

/**
 * A file named by a source attribute of an MXML document, found through the
 * thread's PathResolver as a file or a URL.
 */
public class MxmlInputSource
{
	private File file;
	private URL url;

	public MxmlInputSource(String source) throws FileNotFoundException
	{
		// The resolver decides between file and URL. Any other result, null included, is reported
		// as not found.
		Object location = PathResolver.getThreadLocalPathResolver().resolveLocation(source);
		if (location instanceof File)
			file = (File) location;
		else if (location instanceof URL)
			url = (URL) location;
		else
			throw new FileNotFoundException(source);
	}

	public boolean isFile()
	{
		return file != null;
	}

	public String getPath()
	{
		return file != null ? file.getAbsolutePath() : url.toExternalForm();
	}

	/**
	 * The modification time in milliseconds; 0 for a URL.
	 */
	public Long getLastModified()
	{
		// Also 0 for a missing file, since File.lastModified returns 0 then.
		return new Long(file != null ? file.lastModified() : 0);
	}

	/**
	 * A new stream, which supports mark().
	 */
	public InputStream getInputStream() throws IOException
	{
		// Each call opens a new stream, which the caller must close.
		return new BufferedInputStream(file != null ? new FileInputStream(file) : url.openStream());
	}

	public InputSource getInputSource() throws IOException
	{
		InputSource in = new InputSource(getInputStream());
		// A file's system id is its file: URI, so relative references in the XML resolve against
		// it.
		in.setSystemId(file != null ? file.toURI().toString() : url.toExternalForm());
		return in;
	}
}
