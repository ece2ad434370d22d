/*
 * Collects headers, cookies and attributes in plain maps and lists, so a tunnel request can be
 * filled in and then read through the HttpServletRequest interface. Header names are stored
 * lower-cased, so lookups ignore case, and each name keeps all its values in the order they were
 * added. addCookie parses cookies from header values. Method, protocol and scheme are fixed
 * answers, the same for every request whatever the client sent.
 */
package flex.messaging.endpoints.rtmp;

import java.io.BufferedReader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The HTTP request of an RTMPT tunnel request, as code that reads the current request sees it:
 * the headers and cookies the client sent and request attributes. It has no body, parameters,
 * session or user; those members answer null, false or 0.
 */
public class RTMPTHttpServletRequest implements HttpServletRequest
{
    /**
     * Maps a lower-cased header name to a List of its values; LinkedHashMap keeps getHeaderNames
     * in the order names were first added.
     */
    private final Map headers = new LinkedHashMap();
    private final List cookies = new ArrayList();
    private final Map attributes = new HashMap();

    public void addHeader(String name, String value)
    {
        // The lookup and the put both use the lower-cased name, so adding "Accept: a" then
        // "accept: b" gives getHeaders("ACCEPT") = a, b.
        List values = (List)headers.get(name.toLowerCase());
        if (values == null)
        {
            values = new ArrayList();
            headers.put(name.toLowerCase(), values);
        }
        values.add(value);
    }

    /**
     * Adds the cookies of a Cookie or Cookie2 header value ("name=value; name=value").
     */
    public void addCookie(String headerName, String headerValue)
    {
        // Example: "a=1; $Version=1; b" yields the pairs "a=1", " $Version=1" and " b"; a is kept
        // with value 1, $Version is skipped, and b gets the value "".
        String[] pairs = headerValue.split(";");
        for (int i = 0; i < pairs.length; i++)
        {
            int eq = pairs[i].indexOf('=');
            String name = (eq < 0 ? pairs[i] : pairs[i].substring(0, eq)).trim();
            // Empty names and names starting with '$', such as the $Path or $Domain attributes of
            // a Cookie2-style header, are not cookies and are skipped.
            if (name.length() == 0 || name.startsWith("$"))
                continue;
            String value = eq < 0 ? "" : pairs[i].substring(eq + 1).trim();
            // Only a value of two or more characters loses its quotes, so "\"x\"" becomes x while
            // a lone quote character stays as it is.
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1);
            try
            {
                cookies.add(new Cookie(name, value));
            }
            catch (IllegalArgumentException e)
            {
                // a name a cookie can't have is left out
            }
        }
    }

    public Cookie[] getCookies()
    {
        // Answers null rather than an empty array when no cookie was added, as the servlet
        // contract asks.
        return cookies.isEmpty() ? null : (Cookie[])cookies.toArray(new Cookie[cookies.size()]);
    }

    public String getHeader(String name)
    {
        List values = (List)headers.get(name.toLowerCase());
        // Only the first value added under the name is returned; getHeaders gives them all.
        return values == null ? null : (String)values.get(0);
    }

    public Enumeration getHeaders(String name)
    {
        List values = (List)headers.get(name.toLowerCase());
        // An unknown name yields an empty enumeration, not null.
        return Collections.enumeration(values == null ? new ArrayList() : values);
    }

    public Enumeration getHeaderNames()
    {
        return Collections.enumeration(headers.keySet());
    }

    public int getIntHeader(String name)
    {
        String value = getHeader(name);
        // A missing header gives -1, while a value that is not an integer makes Integer.parseInt
        // throw NumberFormatException.
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    public long getDateHeader(String name)
    {
        // Date headers are never parsed; every name answers -1, as if the header were absent.
        return -1;
    }

    public String getMethod()
    {
        return "POST";
    }

    public String getProtocol()
    {
        return "HTTP/1.1";
    }

    public String getScheme()
    {
        return "http";
    }

    public String getContentType()
    {
        return getHeader("Content-Type");
    }

    public int getContentLength()
    {
        // So a missing Content-Length reads as -1, and a non-numeric one throws.
        return getIntHeader("Content-Length");
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames()
    {
        return Collections.enumeration(attributes.keySet());
    }

    public void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
    }

    public void removeAttribute(String name)
    {
        attributes.remove(name);
    }

    public String getAuthType() { return null; }
    public String getPathInfo() { return null; }
    public String getPathTranslated() { return null; }
    public String getContextPath() { return ""; }
    public String getQueryString() { return null; }
    public String getRemoteUser() { return null; }
    public boolean isUserInRole(String role) { return false; }
    public Principal getUserPrincipal() { return null; }
    public String getRequestedSessionId() { return null; }
    public String getRequestURI() { return null; }
    public StringBuffer getRequestURL() { return null; }
    public String getServletPath() { return ""; }
    public HttpSession getSession(boolean create) { return null; }
    public HttpSession getSession() { return null; }
    public boolean isRequestedSessionIdValid() { return false; }
    public boolean isRequestedSessionIdFromCookie() { return false; }
    public boolean isRequestedSessionIdFromURL() { return false; }
    public boolean isRequestedSessionIdFromUrl() { return false; }
    public String getCharacterEncoding() { return null; }
    public void setCharacterEncoding(String env) { }
    public ServletInputStream getInputStream() { return null; }
    public String getParameter(String name) { return null; }
    public Enumeration getParameterNames() { return Collections.enumeration(new ArrayList()); }
    public String[] getParameterValues(String name) { return null; }
    public Map getParameterMap() { return new HashMap(); }
    public String getServerName() { return null; }
    public int getServerPort() { return 0; }
    public BufferedReader getReader() { return null; }
    public String getRemoteAddr() { return null; }
    public String getRemoteHost() { return null; }
    /**
     * The locale comes from the JVM default, not from any Accept-Language header that was added.
     */
    public Locale getLocale() { return Locale.getDefault(); }
    public Enumeration getLocales() { return Collections.enumeration(Collections.singletonList(Locale.getDefault())); }
    public boolean isSecure() { return false; }
    public RequestDispatcher getRequestDispatcher(String path) { return null; }
    public String getRealPath(String path) { return null; }
    public int getRemotePort() { return 0; }
    public String getLocalName() { return null; }
    public String getLocalAddr() { return null; }
    public int getLocalPort() { return 0; }
}
