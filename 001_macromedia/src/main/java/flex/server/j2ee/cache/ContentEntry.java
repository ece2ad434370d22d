package flex.server.j2ee.cache;

import flex.server.j2ee.HttpCache;
import flex.server.j2ee.SwfEntry;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import macromedia.util.Assert;

/**
 * Buffers one servlet response (headers, content type, locale and body) so writeTo can replay it
 * onto later responses. Header maps are guarded by this object's monitor, while the scalar fields
 * and buffers are not.
 */
public class ContentEntry
{
    private long lastModified = -1L;
    private int contentLength;
    private String contentType;
    private Locale locale;
    private long maxage;
    private boolean cacheable = true;
    private HashMap headers      = new HashMap();
    private HashMap intHeaders   = new HashMap();
    private HashMap dateHeaders  = new HashMap();
    /**
     * when using the servlet response output stream
     */
    private CacheByteArrayOutputStream bout;
    /**
     * when swf-debugging is enabled we want to make swd output the primary
     * output from the swf entry
     */
    private CacheByteArrayOutputStream dout;
    /**
     * when using the servlet response writer
     */
    private CharArrayWriter writer;
    private SwfEntry wrapper;

    public ContentEntry()
    {
    }

    /**
     * Copies every recorded header onto the response, with int headers first, then date headers,
     * then string headers. A name recorded in more than one map ends up with the value from the
     * later group, since each setter replaces the earlier one.
     */
    public void commitHeaders(HttpServletResponse response)
    {
        // This runs before the copy so that a cacheable entry always sends a fresh Expires value
        // rather than the one stored at capture time.
        updateExpires();

        synchronized (this)
        {
            //int headers
            if (intHeaders.keySet() != null)
            {
                Iterator intIterator = intHeaders.keySet().iterator();

                if (intIterator != null)
                {
                    while (intIterator.hasNext())
                    {
                        String intKey = (String) intIterator.next();
                        int intValue = ((Integer) intHeaders.get(intKey)).intValue();
                        response.setIntHeader(intKey, intValue);
                    }
                }
            }

            //date headers
            if (dateHeaders.keySet() != null)
            {
                Iterator dateIterator = dateHeaders.keySet().iterator();

                if (dateIterator != null)
                {
                    while (dateIterator.hasNext())
                    {
                        String dateKey = (String) dateIterator.next();
                        long dateValue = ((Long) dateHeaders.get(dateKey)).longValue();
                        response.setDateHeader(dateKey, dateValue);
                    }
                }
            }

            // misc headers
            if (headers.keySet() != null)
            {
                Iterator iterator = headers.keySet().iterator();

                if (iterator != null)
                {
                    while (iterator.hasNext())
                    {
                        String key = (String) iterator.next();
                        String value = (String) headers.get(key);

                        response.setHeader(key, value);
                    }
                }
            }
        }
    }

    public String getContentType()
    {
        return contentType;
    }

    public int getContentLength()
    {
        return contentLength;
    }

    /**
     * Sets Expires to the current time rounded down to a whole second, plus maxage seconds. For
     * example, at 12,345,678 ms with maxage 60 the value is 12,345,000 + 60,000 = 12,405,000.
     * Non-cacheable entries keep whatever Expires value was recorded.
     */
    private void updateExpires()
    {
        if (cacheable)
        {
            long expires = System.currentTimeMillis();
            expires -= expires % 1000L; // round down to whole seconds
            expires += maxage * 1000L;

            synchronized (this)
            {
                dateHeaders.put("Expires", new Long(expires));
            }
        }
    }

    public long getLastModified()
    {
        return lastModified;
    }

    public long getMaxage()
    {
        return maxage;
    }

    /**
     * Each call throws away any earlier debug buffer and returns a fresh, empty one.
     */
    public OutputStream getDebugOutputStream()
    {
        dout = new CacheByteArrayOutputStream();
        return dout;
    }

    /**
     * Each call replaces the previous byte buffer, so anything written to an earlier stream is
     * lost.
     */
    public OutputStream getOutputStream()
    {
        bout = new CacheByteArrayOutputStream();
        return bout;
    }

    public SwfEntry getWrapper()
    {
        return wrapper;
    }

    public Writer getWriter()
    {
        writer = new CharArrayWriter();
        return writer;
    }

    public boolean isCacheable()
    {
        return cacheable;
    }

    /**
     * Only the byte buffer is locked. The debug buffer and the char writer are unaffected.
     */
    public void lockWrite()
    {
        if (bout != null)
            bout.lockWrite();
    }

    public void setContentLength(int contentLength)
    {
        this.contentLength = contentLength;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    /**
     * Last-Modified is matched regardless of case, but Expires is matched exactly. An Expires
     * value that HttpCache.isNoCache counts as no-cache makes the entry not cacheable. All date headers, including these two,
     * are still stored for replay.
     */
    public void setDateHeader(String name, long value)
    {
        if (name.equalsIgnoreCase("Last-Modified"))
            lastModified = value;
        else if (name.equals("Expires"))
            cacheable = !HttpCache.isNoCache(new Long(value));

        synchronized (this)
        {
            dateHeaders.put(name, new Long(value));
        }
    }

    /**
     * Only an exact "Cache-Control" name is inspected. When max-age is present, parsing starts at
     * that directive wherever it appears, as in "public, max-age=60, private". A
     * non-numeric number throws NumberFormatException before the header is stored. The number is
     * stored as given, without any seconds-to-milliseconds conversion. no-cache is checked only
     * when max-age is absent.
     */
    public void setHeader(String name, String value)
    {
        if (name.equals("Cache-Control"))
        {
            if (value.indexOf("max-age=") != -1)
            {
                StringTokenizer tokenizer = new StringTokenizer(value.substring(value.indexOf("max-age=")), "=,");

                String skip = tokenizer.nextToken();
                Assert.testAssertion(skip.equals("max-age"));
                maxage = new Long(tokenizer.nextToken()).longValue();
            }
            else if (value.indexOf("no-cache") != -1)
            {
                cacheable = false;
            }
        }

        synchronized (this)
        {
            headers.put(name, value);
        }
    }

    public void setIntHeader(String name, int i)
    {
        synchronized (this)
        {
            intHeaders.put(name, new Integer(i));
        }
    }

    public void setLastModified(long lastModified)
    {
        this.lastModified = lastModified;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    public void setMaxage(long maxage)
    {
        this.maxage = maxage;
    }

    public void setWrapper(SwfEntry wrapper)
    {
        this.wrapper = wrapper;
    }

    /**
     * When swd is true, only the debug buffer is sent. Otherwise the byte buffer is sent, followed
     * by the char writer. If both of those exist, the writer's setContentLength overrides the
     * first one. Headers must be committed before any body bytes are written.
     */
    public void writeTo(boolean swd, HttpServletResponse response)
    throws IOException
    {
        if (contentType != null)
            response.setContentType(contentType);
        if (locale != null)
            response.setLocale(locale);
        commitHeaders(response);
        
        if (swd)
        {
            if (dout != null)
            {
                response.setContentLength(dout.size());
                try
                {
                    dout.writeTo(response.getOutputStream());
                }
                catch (SocketException se)
                {
                    // Ignore client disconnect error
                }	
            }
        }
        else
        {
            if (bout != null)
            {
                response.setContentLength(bout.size());
                try
                {
                    bout.writeTo(response.getOutputStream());
                }
                catch (SocketException se)
                {
                    // Ignore client disconnect error
                }
                catch (Throwable t)
                {
                    // any other failure while writing is ignored as well
                }
            }

            if (writer != null)
            {
                // The length is counted in bytes of the response's character encoding.
                response.setContentLength(writer.toString().getBytes(response.getCharacterEncoding()).length);
                writer.writeTo(response.getWriter());
            }
        }
    }

}
