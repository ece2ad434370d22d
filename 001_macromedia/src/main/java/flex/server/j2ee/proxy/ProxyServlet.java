package flex.server.j2ee.proxy;

import flex.compiler.ConfigConstants;
import flex.services.ServiceFactory;
import flex.services.config.Configurator;
import flex.services.config.DebuggingConfiguration;
import flex.services.config.ExternalProxyConfiguration;
import flex.services.config.HttpServiceConfiguration;
import flex.services.config.InvalidConfigurationException;
import flex.services.config.ProxyConfiguration;
import flex.services.config.ServiceConfiguration;
import flex.services.config.WebServiceConfiguration;
import flex.services.license.AddressRestrictionFilter;
import flex.services.license.LicenseService;
import flex.services.logging.Logger;
import flex.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import macromedia.util.Assert;
import macromedia.util.StringUtils;
import macromedia.util.Trace;
import macromedia.util.URLDecoder;
import macromedia.util.URLEncoder;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.util.URIUtil;

/**
 * The <code>ProxyServlet</code> provides proxy functionality between the Flex client
 * and any J2EE back-end.
 * It sends out a request from server to the configured endpoint, preventing
 * security sandbox violations in the process.
 */
public class ProxyServlet extends HttpServlet implements ConfigConstants
{
    /** Standard method to get. */
    public static final String METHOD_GET = "GET";
    /** Standard method to post. */
    public static final String METHOD_POST = "POST";
    /** Header for SOAP requests. */
    public static final String HEADER_SOAP_ACTION = "SOAPAction";
    /** Header for content type. */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    /** Parameter for SOAP requests to pass in target URL. */
    public static final String PARAM_TARGET = "target";
    /** Parameter for SOAP requests to pass in communication protocol. */
    public static final String PARAM_TRANSPORT = "transport";
    /** Parameter for SOAP requests to pass in SOAP action. */
    public static final String PARAM_ACTION = "action";
    /** Parameter for extracting information about the Flex endpoint. */
    public static final String PARAM_SVCNAME = "serviceName";
    /** Protocol for HTTP requests. */
    public static final String PROTOCOL_HTTP = "http";
    /** Protocol for GET requests. */
    public static final String PROTOCOL_HTTP_GET = "http-get";
    /** Binding for SOAP requests; used when no transport is given. */
    public static final String BINDING_SOAP_HTTP = "SoapHttp";
    /** Protocol for WSDL requests. */
    public static final String PROTOCOL_WSDL = "wsdl";
    /** Content type for XML requests to the service. */
    public static final String CONTENT_TYPE_XML = "text/xml; charset=utf-8";
    /** URI to use for this proxy. */
    public static String ROYALE_PROXY_URI = "http://proxy.example/royale/SOAPProxy";
    /** Prefix for cookies - indicates this is an Flex cookie. */
    public static final String COOKIE_PREFIX = "FLEX";
    /** Separator for Flex cookie information. */
    public static final String COOKIE_SEPARATOR = "_";
    /** Header for the MX- specific credentials mechanism. */
    public static String HEADER_CREDENTIALS = "credentials";
    /** Header for Authenticate requests. */
    public static String HEADER_AUTHENTICATE = "WWW-Authenticate";
    /** To prevent runaway cookie problems, we set a limit of 200 maximum cookies for a single request. */
    public static int cookieLimit = 200;
    /** Logger for debugging output. */
    private static Logger logger;
    /** Flex service implementation. */
    private ServiceFactory serviceImpl;
    /** Prefix for SOAP error. */
    public static final String prefix =
        "<?xml version=\"1.0\"?>\n" +
        "<SOAP-ENV:Envelope\n" +
        "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
        "<SOAP-ENV:Body>\n" +
        "<SOAP-ENV:Fault>\n";
    /** Suffix for SOAP error. */
    public static final String suffix =
        "</SOAP-ENV:Fault>\n" +
        "</SOAP-ENV:Body>\n" +
        "</SOAP-ENV:Envelope>\n";
    /** SOAP fault for authentication error. */
    public static final String soapAuthenticationError = 
    	prefix +
    	"<faultcode>Client.Authentication</faultcode>\n" +
    	"<faultstring>Authentication failed at the remote endpoint!</faultstring>" +
        suffix;
    /** SOAP fault for authorization error. */
    public static final String soapAuthorizationError = 
    	prefix +
    	"<faultcode>Client.Authorization</faultcode>\n" +
    	"<faultstring>Not authorized at the remote endpoint!</faultstring>" +
        suffix;
    /** SOAP fault when an "Authentication" header is badly formed. */
    public static final String soapBadlyFormedAuthError = 
    	prefix +
    	"<faultcode>Client.AuthenticationHeader</faultcode>\n" +
    	"<faultstring>Badly formed authentication header (need both user and password)!</faultstring>" +
        suffix;

    /** REST/ HTTP error for authentication error. */
    public static final String httpAuthenticationError = "%%401%%";
    /** REST/ HTTP error for authorization error. */
    public static final String httpAuthorizationError = "%%403%%Authorization failed at the remote url.";
    /** Error for a bad domain. */
    public static final String domainError = "The Flex proxy and the specified endpoint do not have the same domain, and so basic authentication can not be used.  Please specify use-custom-authentication or run-as for services not located on the same domain as the Flex proxy.";
    /** REST/ HTTP error for upstream errors. */
    public static final String httpUpstreamError = "%%500%%";
    /** Marker delimiting the status code in REST/ HTTP error payloads. */
    private static String kHttpErrorMarker = "%%";
    /** Web service configuration. */
    ProxyConfiguration wsConfig = null;
    /** Web service debugging. */
    boolean wsDumpTraffic = false;
    /** Whether to allow lax SSL for Web service proxy. */
    boolean wsAllowLaxSSL = false;
    /** Connection manager for centralized Web Service connections. */
    private MultiThreadedHttpConnectionManager wsConnectionManager;
    /** Web service proxy server address. */
    private String wsProxyServer;
    /** Web service proxy port. */
    private int wsProxyPort = 80;
    /** Web service proxy credentials. */
    private UsernamePasswordCredentials wsProxyCred;
    /** HTTP proxy configuration. */
    ProxyConfiguration httpConfig = null;
    /** HTTP service debugging. */
    boolean httpDumpTraffic = false;
    /** Whether to allow lax SSL for HTTP service proxy. */
    boolean httpAllowLaxSSL = false;
    /** Connection manager for centralized HTTP connections. */
    private MultiThreadedHttpConnectionManager httpConnectionManager;
    /** Http proxy server. */
    private String httpProxyServer;
    /** Http proxy port. */
    private int httpProxyPort = 80;
    /** HTTP proxy credentials. */
    private UsernamePasswordCredentials httpProxyCred;
    
    // Set from the server info in init().
    private boolean isWebSphere;
    private boolean hasFormParameterProblem;
    // Set by the flex.addFormParameters system property to force form parameters
    // into the post data (true) or to never add them (false). When not set, they
    // are only added for servers with the form parameter problem.
    private Boolean addFormParameters = null;
    
    /** LAX secure socket protocol. */
    Protocol myhttps = new Protocol("https", new LaxSecureSocketFactory(), 443);

    // Allow the cookie limit to be overridden by a system property.
    static
    {
        // An unparsable flex.cookieLimit value is printed and leaves the limit at 200.
        String cookieLimitStr = System.getProperty("flex.cookieLimit");
        if (cookieLimitStr != null)
        {
            try
            {
                cookieLimit = (new Integer(cookieLimitStr)).intValue();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets up the Flex service and loads the proxy configuration.
     *
     * @param config Configuration for this servlet.
     * @throws ServletException If the Flex service cannot be set up or the
     * license has expired.
     */
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        String serverInfo = config.getServletContext().getServerInfo();
        // Both spellings of WebSphere are matched, and the match is case-sensitive.
        if (serverInfo != null && (serverInfo.indexOf("WebSphere") != -1 ||
                                   serverInfo.indexOf("Websphere") != -1)) {
        	isWebSphere = true;
        }
        if (serverInfo != null && (serverInfo.indexOf("Tomcat") != -1 ||
                                   serverInfo.indexOf("WebLogic") != -1)) {
        	// Tomcat and WebLogic are flagged because they report query parameters as form
        	// parameters. getPostData uses this flag when flex.addFormParameters is not set.
        	hasFormParameterProblem = true;
        }
        String addFormParametersStr = System.getProperty("flex.addFormParameters");
        if (addFormParametersStr != null)
        {
            // Any value other than "true", ignoring case, becomes false, which means form
            // parameters are never added.
            addFormParameters = new Boolean(addFormParametersStr);
        }
        
        // Now do Flex setup.
        setupFlexService();
        // The license is checked only after setupFlexService has started the service, and an
        // expired license stops initialisation.
        LicenseService license = ServiceFactory.getLicenseService();
        if (license.isBetaExpired())
        {
            log(license.expiredMessage());
            throw new ServletException(license.expiredMessage());
        }

        // Get proxy configuration.
        Configurator configurator = ServiceFactory.getConfigurator();
        logger = ServiceFactory.getLogger();
        wsConfig = configurator.getWebServiceProxyConfiguration();
        wsAllowLaxSSL = wsConfig.allowLaxSSL();
        ExternalProxyConfiguration externalProxy = wsConfig.getExternalProxyConfiguration();
        wsProxyServer = externalProxy.getProxyServer();
        wsProxyPort = externalProxy.getProxyPort();
        wsProxyCred = getProxyCredentials(externalProxy, wsProxyServer);
        int wsMaxConnections = wsConfig.getMaxConnections();
        // A value of 0 leaves the manager null, so each request creates its own HttpClient.
        if (wsMaxConnections != 0)
        {
            wsConnectionManager = new MultiThreadedHttpConnectionManager();
            wsConnectionManager.setMaxTotalConnections(wsMaxConnections);
        }
        
        // Set up for HTTP metadata- this is a duplication of WS behavior.
        httpConfig = configurator.getHttpServiceProxyConfiguration();
        httpAllowLaxSSL = httpConfig.allowLaxSSL();
        externalProxy = httpConfig.getExternalProxyConfiguration();
        httpProxyServer = externalProxy.getProxyServer();
        httpProxyPort = externalProxy.getProxyPort();
        httpProxyCred = getProxyCredentials(externalProxy, httpProxyServer);
        int httpMaxConnections = httpConfig.getMaxConnections();
        if (httpMaxConnections != 0)
        {
            httpConnectionManager = new MultiThreadedHttpConnectionManager();
            httpConnectionManager.setMaxTotalConnections(httpMaxConnections);
        }
        
        // Check debugging.
        DebuggingConfiguration debugConfig = configurator.getDebuggingConfiguration();
        wsDumpTraffic = debugConfig.webServiceProxyDebug();
        httpDumpTraffic = debugConfig.httpServiceProxyDebug();
    }

    /**
     * Stops the servlet.
     */
    public void destroy()
    {
        // serviceImpl is null if setupFlexService failed during init.
        if (serviceImpl != null)
            serviceImpl.stop();

        super.destroy();
    }

    /**
     * Get proxy credentials, if any, to access the external HTTP or Web service proxy.
     */
    private UsernamePasswordCredentials getProxyCredentials(ExternalProxyConfiguration externalProxy, String proxyHost)
    {
        UsernamePasswordCredentials credentials = null;
        String proxyUsername = externalProxy.getUsername();
        // With no user name, null is returned and no proxy credentials are set.
        if (proxyUsername != null)
        {
            String proxyPassword = externalProxy.getPassword();
            String proxyDomain = externalProxy.getNTDomain();
            // An NT domain selects NTLM-style credentials, which also carry the proxy host.
            if (proxyDomain != null)
                credentials = new NTCredentials(proxyUsername, proxyPassword,
                                                            proxyHost, proxyDomain);
            else
                credentials = new UsernamePasswordCredentials(proxyUsername, proxyPassword);

        }
        return credentials;
    }

    /**
     * Utility method for Flex configuration.
     * Calls out to the ServiceFactory to instantiate a service upon servlet
     * initialization.
     *
     * @throws ServletException If unable to do things such as load classes,
     * or configure the service.
     */
    private void setupFlexService() throws ServletException
    {
        try
        {
            HashMap properties = new HashMap();
            // The ServiceFactory receives the servlet context under the key "ServletContext".
            properties.put( "ServletContext",
                            this.getServletContext());

            serviceImpl = ServiceFactory.getFactory(properties);
            serviceImpl.start();
        }
        catch (InvalidConfigurationException ice)
        {
            if (Trace.error) ice.printStackTrace();
            // Only the message is kept in the ServletException, and the stack trace is printed
            // when Trace.error is on.
            throw new ServletException(ice.getMessage());
        }
        catch (Exception ex)
        {
            if (Trace.error) ex.printStackTrace();
            throw new ServletException(ex.getMessage());
        }
    }

    /**
     * Proxies communication between a SOAP/ REST client and server.
     *
     * @param req Incoming HttpServletRequest.
     * @param res Outgoing HttpServletResponse.
     * @throws IOException If an error in communications is encountered.
     */
    public void service(HttpServletRequest req, HttpServletResponse res)
                throws IOException
    {
        HttpMethod httpMethod = null;
        AddressRestrictionFilter f = new AddressRestrictionFilter();
        f.invoke(req);

        boolean isHTTPProxy = false;
        boolean isWSDL = false;
        boolean dumpTraffic = false;
        boolean hasAuthorization = false;
        boolean disableCaching = false;
        try
        {
            String reqURL = req.getRequestURL().toString();
            // The request URL always contains a scheme, so the text before the first ':' is "http"
            // or "https".
            int idx = reqURL.indexOf(':');
            String reqProto = reqURL.substring(0, idx);
            final boolean isClientHTTPS = reqProto.equalsIgnoreCase("https");
            // check if client browser is IE over HTTPS - caching headers are
            // left alone in that case
            {
                final String userAgent = req.getHeader("User-Agent");    
                
                disableCaching = isClientHTTPS && (userAgent != null && userAgent.indexOf("MSIE") != -1);
            }
            
            // limit max number of cookies allowed
            Cookie[] cookies = req.getCookies();
            // More cookies than cookieLimit raises an exception, which the outer catch reports to
            // the client as a server error.
            if (cookies != null && cookies.length > cookieLimit)
            {
            	throw new IllegalStateException("Flex does not allow " + cookies.length + " cookies to be sent in a single request");
            }

            // Determine target and protocol used.
            ServiceConfiguration svcConfig = null;
            String target = null;
            boolean isPost = req.getMethod().equals(METHOD_POST);
            Map parameterMap = null;
            // On WebSphere, a POST reads its parameters only from the raw query string.
            // getParameter then looks only in this map, and the values in it are not URL-decoded.
            if (isWebSphere && isPost) {
            	// explicitly parse the query parameters since req.getParameter only returns form encoded parameters; this is WebSphere specific
            	parameterMap = getQueryParameters(req);
            }
            String transport = null;
            try
            {
                transport = getParameter(PARAM_TRANSPORT, req, parameterMap);
            }
            catch (Exception ex)
            {
                // No transport specified, assume default.
            }

            // Default to SOAP over HTTP.
            if (transport == null)
            {
                transport = BINDING_SOAP_HTTP;
            }
            // "http" and "http-get" select the HTTP service configuration. Every other transport,
            // including the SoapHttp default, uses the web service configuration.
            isHTTPProxy = transport.equals(PROTOCOL_HTTP) ||
                          transport.equals(PROTOCOL_HTTP_GET);
            if (transport.equals(PROTOCOL_HTTP_GET))
            {
                // "http-get" and "wsdl" force a GET even when the request arrived as a POST.
                isPost = false;
            }
            isWSDL = transport.equals(PROTOCOL_WSDL);
            if (isWSDL)
            {
                // Overrides any other options
                isPost = false;
            }
            boolean allowLaxSSL = isHTTPProxy ? httpAllowLaxSSL : wsAllowLaxSSL;
            dumpTraffic = isHTTPProxy ? httpDumpTraffic : wsDumpTraffic;
            ProxyConfiguration currentConfig = isHTTPProxy  ? httpConfig : wsConfig;
            target = getParameter(PARAM_TARGET, req, parameterMap);
            if (target != null)
                target = URLDecoder.decode(target);
            boolean catchAuthErrors = false;

            // Determine if we should look up a service or use a specified target.
            String serviceName = req.getPathInfo();
            String contextPath = req.getContextPath();
            String server = req.getServerName()
                            + ":" + req.getServerPort();
            boolean endpointURL = false;
            if (serviceName != null)
            {
                // The path info starts with "/", so "/myService" becomes "myService".
                serviceName = serviceName.substring(1, serviceName.length());
                svcConfig =
                    currentConfig.getService(serviceName, contextPath, server);
                if (svcConfig == null)
                {
                    String error = "Bad service name : " + serviceName;
                    logger.logWarning("PROXY SECURITY : " + error);
                    sendException(new RuntimeException(error), res, dumpTraffic, isHTTPProxy, isWSDL, disableCaching, true);
                    return;
                }
                if (isHTTPProxy)
                {
                    if (isPost)
                    {
                        // For a named HTTP service using POST, any target parameter is ignored in
                        // favour of the configured URL.
                        target = ((HttpServiceConfiguration) svcConfig).getUrl();
                    }
                    else
                    {
                        String params = (target != null) ? "?" + target : "";
                        target = ((HttpServiceConfiguration) svcConfig).getUrl() + params;
                    }
                }
                else if (!isPost)
                {
                    target = ((WebServiceConfiguration) svcConfig).getWSDLURL();
                }
                else
                {
                    // A named web service using POST keeps the caller's target, which must then
                    // pass the service's endpoint list below.
                    endpointURL = true;
                }
            }

            // If we have a target and no service, verify the requested address does not
            // have .. in it.
            if (svcConfig == null && target != null)
            {
                // Only a "/.." followed by "/" or by the end of the string is rejected. For
                // example, "/a/../b" and "/a/.." are refused, but "/a/..b" is allowed. This check
                // applies only to targets that did not come from a named service.
                int i = target.indexOf("/..");
                while (i != -1)
                {
                    if ((i == target.length() - 3) || (target.charAt(i + 3) == '/'))
                    {
                        String error = "Can't use '..' in URLs (security violation)";
                        logger.logWarning("PROXY SECURITY : " + error);
                        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error);
                        return;
                    }
                    // The search restarts one character later, so every occurrence is examined.
                    i = target.indexOf("/..", i + 1);
                }
                // The default configuration is used only for explicit targets without a service.
                // Without a target, svcConfig stays null.
                svcConfig = currentConfig.getDefaultConfig(contextPath, server);
            }

            // If we still don't have a target, send an error msg.
            URL targetURL = getTargetURL(target, req);

            if (targetURL == null)
            {
                RuntimeException re = new RuntimeException("A valid target URL was not specified: " + target);
                sendException(re, res, dumpTraffic, isHTTPProxy, isWSDL, disableCaching, true);
                return;
            }

            // We have to undo things we may have done to the request so that it will work with
            // the endpoint, but the response still works on our end.

            // -- Handle URL and target.
            final String targetProtocol = targetURL.getProtocol();
            final boolean isHTTPS = targetProtocol.equalsIgnoreCase("https");
            if (!(targetProtocol.equalsIgnoreCase("http") || isHTTPS))
            {
                String error = "Invalid URL - only HTTP or HTTPS URLs allowed";
                logger.logWarning("PROXY SECURITY : " + error);
                sendException(new RuntimeException(error), res, dumpTraffic, isHTTPProxy, isWSDL, disableCaching, true);
                return;
            }
            String targetURLStr = targetURL.toString();
            // If a pre-defined endpoint access, get its endpoint URL list
            if (endpointURL)
            {
                // The target must appear in the named service's endpoint list.
                if (!svcConfig.isUrlOK(targetURLStr))
                {
                    String error = "You are not allowed to access the endpoint " + targetURL + " via this proxy. The URL " +
                                   "is not in the endpoint list for the service.";
                    logger.logWarning("PROXY SECURITY : " + error);
                    sendException(new RuntimeException(error), res, dumpTraffic, isHTTPProxy, isWSDL, disableCaching, true);
                    return;
                }
            }
            else if (svcConfig.isDefaultService())
            {
                // Verify access is OK based on whitelist, and exclude URLs that are in services.
                if (!svcConfig.isUrlOK(targetURLStr))
                {
                    String error = "You are not allowed to access the URL " + targetURL + " via this proxy. The URL " +
                                   "is not in the proxy's whitelist.";
                    logger.logWarning("PROXY SECURITY : " + error);
                    sendException(new RuntimeException(error), res, dumpTraffic, isHTTPProxy, isWSDL, disableCaching, true);
                    return;
                }
                // A URL that belongs to a named service may not be reached through the unnamed
                // default service.
                boolean isServiceURL = false;
                if (isHTTPProxy)
                {
                    isServiceURL  = httpConfig.isUnnamedExclude(targetURLStr, contextPath, server);
                }
                else
                {
                    isServiceURL  = wsConfig.isUnnamedExclude(targetURLStr, contextPath, server);
                }
                if (isServiceURL)
                {
                    String error = "You are not allowed to access the URL " + targetURL + " in this manner. A URL " +
                                   "placed in a named service must be used with the service attribute.";
                    logger.logWarning("PROXY SECURITY : " + error);
                    sendException(new RuntimeException(error), res, dumpTraffic, isHTTPProxy, isWSDL, disableCaching, true);
                    return;
                }
            }
            final String targetHost = targetURL.getHost();
            String targetService = targetURL.getPath();
            final int targetPort = targetURL.getPort();
            // If port is -1, assume the default port for the protocol.
            final String targetDomain = targetProtocol + "://" + targetHost + ":"
                                        + ((targetPort == -1) ? targetURL.getDefaultPort() : targetPort);
            // If the proxy server's domain is different than the endpoint's domain,
            // basic Authentication headers are not passed on to the server.
            String protocol = req.getScheme();
            // Only the text before the first '/' of the scheme is kept.
            int prot = protocol.indexOf('/');
            if (prot != -1)
                protocol = protocol.substring(0, prot);
            // If the request has no port, 80 is used whatever the scheme. This value must match
            // targetDomain exactly, apart from case, for basic authentication and unprefixed
            // cookies to be forwarded.
            String proxyDomain = protocol + "://" + req.getServerName() + ":"
                                 + ((req.getServerPort() == -1) ? 80 : req.getServerPort());
            final boolean localDomain = proxyDomain.equalsIgnoreCase(targetDomain);

            HostConfiguration hc = new HostConfiguration();

            // An HTTPS target is allowed only when the client itself reached the proxy over HTTPS.
            if (isHTTPS && !isClientHTTPS)
            {
                String error = "Invalid URL - can't access HTTPS URLs when accessing proxy via HTTP.";
                logger.logWarning("PROXY SECURITY : " + error);
                sendException(new RuntimeException(error), res, dumpTraffic, isHTTPProxy, isWSDL, disableCaching, true);
                return;
            }

            // The lax SSL protocol is used only for HTTPS targets whose configuration allows it.
            if (isHTTPS && allowLaxSSL)
            {
                hc.setHost(targetHost, targetPort, myhttps);
            }
            else
            {
                hc.setHost(targetHost, targetPort, targetProtocol);
            }
            String queryStr = targetURL.getQuery();
            if (queryStr != null)
                targetService += '?' + queryStr;

            // When using a proxy, we set host to the proxy host and port to proxy port.
            HttpClient httpClient = null;
            // A shared connection manager exists only when maxConnections is non-zero. Otherwise
            // each request gets its own HttpClient.
            if (isHTTPProxy && httpConnectionManager != null)
            {
                httpClient = new HttpClient(httpConnectionManager);
            }
            else if (!isHTTPProxy && wsConnectionManager != null)
            {
                httpClient = new HttpClient(wsConnectionManager);
            }
            else
            {
                httpClient = new HttpClient();
            }

            if (isHTTPProxy)
            {
                if (httpProxyServer != null)
                {
                    hc.setProxy(httpProxyServer, httpProxyPort);
                    if (httpProxyCred != null)
                        httpClient.getState().setProxyCredentials(null, null, httpProxyCred);
                }
            }
            else
            {
                if (wsProxyServer != null)
                {
                    hc.setProxy(wsProxyServer, wsProxyPort);
                    if (wsProxyCred != null)
                        httpClient.getState().setProxyCredentials(null, null, wsProxyCred);
                }
            }
            // Only GET and POST are supported.
            if (isPost)
            {
                httpMethod = new FlexPostMethod(targetService);
                FlexPostMethod post = (FlexPostMethod) httpMethod;

                // The port is left out of the logged URL when the target URL has none.
                String postTargetURL = targetProtocol + "://" + targetHost
                               + ((targetPort == -1) ? "" : (":" + targetPort))
                               + targetService;
                if (dumpTraffic)
                    logger.logInfo("-- POST : " + postTargetURL);
                // Credentials must be set before the headers are copied. Once hasAuthorization is
                // true, copyHeadersToEndpoint drops the client's own Authorization header.
                hasAuthorization = setCredentials(svcConfig, httpClient, targetHost, dumpTraffic, req, parameterMap);
                copyCookiesToEndpoint(httpClient, req, targetURL, dumpTraffic, localDomain);
                hasAuthorization = copyHeadersToEndpoint(httpClient, req, post, targetHost,
                                        targetDomain, proxyDomain, hasAuthorization, dumpTraffic);
                // The Content-Type and SOAPAction headers are set after the client headers are
                // copied, so they replace any copied values with the same names.
                addMissingHeaders(transport, post, req, parameterMap);
                String reqStr = getPostData(req, parameterMap);
                if (dumpTraffic)
                {
                    logger.logInfo("-- Begin POST request --");
                    logger.logInfo(reqStr);
                    logger.logInfo("-- End POST request --");
                }
                // Use request buffering.
                post.setRequestContentLength(-2);
                post.setRequestBody(reqStr);
                try
                {
                    httpClient.executeMethod(hc, post);
                }
                catch (Exception ex)
                {
                    // rethrow is true, so after the error is written sendException throws a
                    // ProxyException. The rest of the POST branch is then skipped, and the outer
                    // catch only logs it.
                    sendException(ex, res, dumpTraffic, isHTTPProxy, isWSDL, disableCaching, true);
                }
                // This flag is set again in the finally block, so it also holds when an exception
                // skips this line.
                if (hasAuthorization)
                    post.setConnectionForced(true);
                byte[] buffer = post.getResponseBody();
                // With custom authentication, authentication errors are passed
                // back to the client in the payload.
                boolean explicitAuthErrors = catchAuthErrors ||
                					svcConfig != null &&
                					svcConfig.useCustomAuthentication();
                int statusCode = HttpServletResponse.SC_OK;
                // With no status line, the response is treated as 200.
                StatusLine statusLine = post.getStatusLine();
                if (statusLine != null)
                    statusCode = statusLine.getStatusCode();
                // The real upstream status is kept for the traffic log, because statusCode may be
                // rewritten below.
                int originalStatusCode = statusCode;
                // For the HTTP service, a POST passes non-auth statuses through unchanged. A 401
                // or 403 keeps its status only when there is no custom authentication and the
                // domains match. Every other auth case becomes a 200 with the error in the body.
                if (isHTTPProxy)
                {
                    // pass back a 200 and error info in the payload
	            	if (isAuthError(statusCode))
	            	{
	                	// Without custom authentication, a cross-domain auth error is turned into
	                	// a 200 carrying the plain domain error text.
	                	if (! explicitAuthErrors)
	                	{
	                		// Check if we can use basic auth
	                		if (localDomain)
	                		{
	                			// keep default behavior
	                		}
	                		else
	                		{
	                			logger.logError(domainError + ". The proxy domain is " + proxyDomain + " and the target domain is " + targetDomain);
	                			buffer = domainError.getBytes();
	                			statusCode = HttpServletResponse.SC_OK;
	                		}
	                	}
	                	else
	                	{
		                	if (statusCode == HttpServletResponse.SC_UNAUTHORIZED)
                                	{
		                		// grab the authentication header
		                		Header header = post.getResponseHeader(HEADER_AUTHENTICATE);
		                		if (header != null)
		                		{
				                	// The client receives "%%401%%" followed by the endpoint's
				                	// WWW-Authenticate value, so it can read the challenge from
				                	// the body of a 200.
				                	buffer = new String(httpAuthenticationError + header.getValue()).getBytes();
		                		} else
		                		{
				                	buffer = httpAuthenticationError.getBytes();
		                		}
                                	}
		                	else
	                		{
	                			buffer = httpAuthorizationError.getBytes();
	                		}
		                	statusCode = HttpServletResponse.SC_OK;
	                	}    
	            	} 
                }
                else
                {
                    // For web services, every POST response reaches the client as 200. An auth
                    // error without custom authentication is refused with an error, and with
                    // custom authentication it is replaced by a SOAP fault.
                    if (isAuthError(statusCode))
                    {
		            	if (! explicitAuthErrors)
		            	{
			            	String error = "A disallowed status code was returned- the proxy does not allow BASIC authentication attempts on a web service." +
							" Please secure your WSDL or use custom authentication.";
		                    sendException(new RuntimeException(error), res, dumpTraffic, isHTTPProxy, isWSDL, disableCaching, true);
		    	            return;
		            	}
		            	else
		            	{
		                    // Give an understandable SOAP fault on authentication error.
		                    buffer =
		                        (statusCode == HttpServletResponse.SC_UNAUTHORIZED) ?
		                        soapAuthenticationError.getBytes() :
		                        soapAuthorizationError.getBytes();
	                		statusCode = HttpServletResponse.SC_OK;
	            		}
                    }
		    		else
		    		{
		    			// Any other upstream status, including 500, is sent as 200, and the
		    			// endpoint's body is passed through.
		    			statusCode = HttpServletResponse.SC_OK;
		    		}
                }
                // Set response.
                res.setStatus(statusCode);

                copyCookiesFromEndpoint(httpClient, res, dumpTraffic, localDomain);
                copyHeadersFromEndpoint(post, res, dumpTraffic, disableCaching);

                if (! disableCaching)
                {
                    addCacheInfo(req, res);
                }
                res.setContentLength(buffer.length);
                // Write to servlet response outputstream.
                OutputStream flashOut = res.getOutputStream();
                flashOut.write(buffer);
                if (dumpTraffic)
                {
                    logger.logInfo("-- Begin POST response --");
                    logger.logInfo(new String(buffer, "UTF-8"));
                    logger.logInfo("-- End POST response --");

                    StringBuffer stat = new StringBuffer();
                    stat.append("-- POST status: ").append(originalStatusCode);
                    if(statusLine != null) {
                        String reason = statusLine.getReasonPhrase();
                        if(reason != null && reason.length() > 0) {
                            stat.append(", reason: ").append(reason);
                        }
                    }
                    stat.append(", target: ").append( postTargetURL);

                    if(originalStatusCode >= 400)
                    {
                        logger.logError(stat.toString());
                    }
                    else
                    {
                        logger.logInfo(stat.toString());
                    }
                }
            }
            else    // GET requests.
            {
                // Only the GET path is encoded here. The POST path sends targetService as it
                // stands.
                String encodedTargetService = URIUtil.encodePathQuery(targetService);
                String encodedTargetURL = targetProtocol + "://" + targetHost
                               + ((targetPort == -1) ? "" : (":" + targetPort))
                               + encodedTargetService;
                if (dumpTraffic)
                    logger.logInfo("-- GET : " + encodedTargetURL);
                httpMethod = new FlexGetMethod(encodedTargetService);
                FlexGetMethod get = (FlexGetMethod) httpMethod;
                hasAuthorization = setCredentials(svcConfig, httpClient, targetHost, dumpTraffic, req, parameterMap);
                copyCookiesToEndpoint(httpClient, req, targetURL, dumpTraffic, localDomain);
                hasAuthorization = copyHeadersToEndpoint(httpClient, req, get, targetHost,
                                        targetDomain, proxyDomain, hasAuthorization, dumpTraffic);

                byte[] buffer = null;
                int statusCode = HttpServletResponse.SC_OK;

                int originalStatusCode = HttpServletResponse.SC_OK;

                try
                {
                    httpClient.executeMethod(hc, get);
                }
                catch (UnknownHostException uhex)
                {
                    String errorMsg = httpUpstreamError + "Unknown Host: " + uhex.getMessage();
                    buffer = errorMsg.getBytes();
                    // Give special error if can't find remote host.
                    statusCode = HttpServletResponse.SC_OK;
                    // This is used only for the traffic log. The client still gets a 200 with the
                    // "%%500%%" payload. A status line, if one exists, overrides this value below.
                    originalStatusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                    logger.logError(errorMsg);
                }
                catch (Exception ex)
                {
                    String errorMsg = httpUpstreamError + ex.getMessage();
                    buffer = errorMsg.getBytes();
                    statusCode = HttpServletResponse.SC_OK;
                    originalStatusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                    logger.logError(errorMsg);
                }

                if (hasAuthorization)
                    get.setConnectionForced(true);

                StatusLine statusLine = get.getStatusLine();
                if (statusLine != null)
                     originalStatusCode = statusLine.getStatusCode();
                // The buffer is already set only when executeMethod threw. In that case the
                // upstream error text is sent as is, and none of the status rewriting below
                // applies.
                if (buffer == null)
                {
                    // With custom authentication, authentication errors are passed
                    // back to the client in the payload.
                    boolean explicitAuthErrors = catchAuthErrors ||
                    					svcConfig != null &&
                    					svcConfig.useCustomAuthentication();
                    buffer = get.getResponseBody();
                    if (statusLine != null)
                      statusCode = statusLine.getStatusCode();
                    // in the case where we are dealing with unauthorized or forbidden error codes
                    // make sure to encode this properly so that the client can detect the error
		            if (! explicitAuthErrors && isAuthError(statusCode) && !proxyDomain.equalsIgnoreCase(targetDomain))
		            {
		                // Basic auth can't be used across domains.
		                statusCode = HttpServletResponse.SC_OK;
		                // do this so that the handler will parse it correctly
                        logger.logError(domainError + ". The proxy domain is " + proxyDomain + " and the target domain is " + targetDomain);
                        String errorMsg = kHttpErrorMarker +
                        				  statusCode +
                       					  kHttpErrorMarker +
                       					  domainError;
                		buffer = errorMsg.getBytes();
		            }
                    else if ((explicitAuthErrors && statusCode == HttpServletResponse.SC_UNAUTHORIZED) || statusCode == HttpServletResponse.SC_FORBIDDEN)
                    {
                        Header authHeader = get.getResponseHeader(HEADER_AUTHENTICATE);
                        buffer = (statusCode == HttpServletResponse.SC_UNAUTHORIZED) ?
                                        (new String(httpAuthenticationError + (authHeader != null ? authHeader.getValue() : ""))).getBytes() :
                        			httpAuthorizationError.getBytes();
                        statusCode = HttpServletResponse.SC_OK;
                    }
                    else if (statusCode >= HttpServletResponse.SC_BAD_REQUEST && !isAuthError(statusCode))
                    {
                        StringBuffer errorMsgBuf = new StringBuffer();
                        errorMsgBuf.append(kHttpErrorMarker);
                        errorMsgBuf.append(statusCode);
                        errorMsgBuf.append(kHttpErrorMarker);
                        String reason = get.getStatusLine().getReasonPhrase();
                        if (reason == null || "".equals(reason))
                        {
                            reason = statusCode + "";   // Have it not be null so we can detect the error in proxy.
                        }
                        errorMsgBuf.append(reason);
                        String errorMsg = errorMsgBuf.toString();
                        buffer = errorMsg.getBytes();
                        statusCode = HttpServletResponse.SC_OK;
                        logger.logError(errorMsg);
                    }
                }
                // Set response.
                res.setStatus(statusCode);

                copyCookiesFromEndpoint(httpClient, res, dumpTraffic, localDomain);

                copyHeadersFromEndpoint(get, res, dumpTraffic, disableCaching);

                if (! disableCaching)
                {
                    addCacheInfo(req, res);
                }

                if(buffer != null)
                {
                    res.setContentLength(buffer.length);

                    // Write to servlet response outputstream.
                    OutputStream flashOut = res.getOutputStream();
                    flashOut.write(buffer);
                    if (dumpTraffic)
                    {
                        // This logs the endpoint's original body, not the buffer that was sent,
                        // which may have been replaced by an error payload.
                        if (get.getResponseBody() != null)
                        {
                            String s = new String(get.getResponseBody(), "UTF-8");
                            logger.logInfo("-- Begin GET response --");
                            logger.logInfo(s);
                            logger.logInfo("-- End GET response --");
                        }
                    }
                }

                if (dumpTraffic)
                {
		    StringBuffer stat = new StringBuffer();
                    stat.append("-- GET status: ").append(originalStatusCode);
                    if(statusLine != null) {
                        String reason = statusLine.getReasonPhrase();
                        if(reason != null && reason.length() > 0) {
                            stat.append(", reason: ").append(reason);
                        }
                    }
                    stat.append(", target: ").append(encodedTargetURL);
                    
                    if(originalStatusCode >= 400)
                    {
                        logger.logError(stat.toString());
                    }
                    else
                    {
                        logger.logInfo(stat.toString());
                    }
                }

            }
        }
        catch (ProxyException proxyEx)
        {
            // A ProxyException means the error has already been written to the client, so it is
            // only traced here.
            if (Trace.error)
                proxyEx.realException.printStackTrace();
        }
        catch (Exception ex)
        {
            try
            {
                // rethrow is false, so a failure here cannot throw another ProxyException.
                sendException(ex, res, dumpTraffic, isHTTPProxy, isWSDL, disableCaching, false);
            }
            catch (Exception ex1)
            {
                if (Trace.error) ex1.printStackTrace();
            }
        }
        finally
        {
            try
            {
                // The connection is always released. If authorization was used, the forced flag is
                // set first.
                if (httpMethod != null) {
                    if (hasAuthorization)
                    {
                        if(httpMethod instanceof FlexGetMethod) {
                            ((FlexGetMethod) httpMethod).setConnectionForced(true);
                        } else if(httpMethod instanceof FlexPostMethod) {
                            ((FlexPostMethod) httpMethod).setConnectionForced(true);
                        } else {
                            // Only FlexGetMethod and FlexPostMethod are ever created above.
                            Assert.testAssertion(false, "Should have custom Flex method: " + httpMethod.getClass());
                        }
                    }
                    httpMethod.releaseConnection();
                }
            }
            catch (Exception netex)
            {
                if (Trace.error) netex.printStackTrace();
            }
        }
    }


    // Returns true if authorization was specified in the ServiceConfiguration or the request.
    private boolean setCredentials(ServiceConfiguration svcConfig, HttpClient httpClient, String targetHost, boolean dumpTraffic, HttpServletRequest req, Map parameterMap)
    {
        boolean hasAuthorization = false;

        // Check the service configuration for authentication credentials.
        String user = svcConfig.getRemoteUserName();
        String password = svcConfig.getRemotePassword();
        if (user != null)
        {
            Credentials cred = new UsernamePasswordCredentials(user, password);
            // Credentials apply to any realm on the target host.
            httpClient.getState().setCredentials(null, targetHost, cred);
            hasAuthorization = true;
            if (dumpTraffic)
                logger.logInfo("-- Authentication header being sent for " + user);
        }

        // If a credentials header or parameter was set on request, we use that
        // instead of the configuration.
        String header = req.getHeader(HEADER_CREDENTIALS);
        // A "credentials" request header takes precedence over a "credentials" parameter. Either
        // one replaces the configured credentials for the same host.
        if (header == null)
            header = getParameter(HEADER_CREDENTIALS, req, parameterMap);

        if (header != null)
        {
            Base64.Decoder decoder = new Base64.Decoder();
            decoder.decode(header);
            String decodedHeader = new String(decoder.drain());
            // The value is Base64 of "user:pw". With no colon, the user name stays null and the
            // whole decoded text becomes the password, because colonIdx + 1 is 0.
            int colonIdx = decodedHeader.indexOf(":");
            String uname = null;
            if (colonIdx != -1)
                uname = decodedHeader.substring(0, colonIdx);
            String pword = decodedHeader.substring(colonIdx + 1);

            Credentials cred = new UsernamePasswordCredentials(uname, pword);
            httpClient.getState().setCredentials(null, targetHost, cred);
            hasAuthorization = true;

            if (dumpTraffic)
                logger.logInfo("-- Authentication header being sent for " + uname);
        }

        // Returns true if credentials came from the configuration, from the request, or from both.
        return hasAuthorization;
    }

    private URL getTargetURL(String target, HttpServletRequest req)
    {
        URL targetURL = null;
        // Try treating it as a URL or base URI.
        try
        {
            targetURL = new URL(target);
        }
        catch (MalformedURLException e)
        {
            // Try treating it as base URL.
            try
            {
                targetURL = new URL(getBaseUrl(req) + target);
            }
            catch (MalformedURLException ex)
            {
                // No target specified, unable to process request.
                targetURL = null;
            }
        }
        return targetURL;
    }

    /**
     * Sends an error message back to the client.
     *
     * @param ex The exception to stringify and pass back to the client.
     * @param res The outgoing HttpServletResponse.
     * @param dumpTraffic Whether to log traffic to appropriate log file.
     * @param isHTTPProxy Whether the proxy was working in HTTP proxy mode.
     * @param isWSDL Whether the proxy was working in WSDL proxy mode.
     * @param disableCaching Whether to leave out the no-cache headers.
     * @param rethrow Whether to throw a ProxyException after sending the error.
     * @throws Exception If write to OutputStream fails, or a ProxyException
     * when rethrow is set.
     */
    private void sendException(Exception ex, HttpServletResponse res, boolean dumpTraffic,
    		                       boolean isHTTPProxy, boolean isWSDL, boolean disableCaching, boolean rethrow)
                throws Exception
    {
        String error = ex.toString();

        StringBuffer errorBuf = new StringBuffer();
        String errorMsg = null;

        // For HTTP and WSDL the payload reads "%%Server%%" followed by the exception's toString().
        // Web services get a SOAP fault whose faultstring is entity-escaped.
        if (isHTTPProxy || isWSDL)
        {
            errorBuf.append(kHttpErrorMarker);
            errorBuf.append("Server");
            errorBuf.append(kHttpErrorMarker);
            errorBuf.append(error);
        }
        else
        {
            errorBuf.append(prefix);
            errorBuf.append("<faultcode>Server</faultcode>");
            errorBuf.append("<faultstring>");
            errorBuf.append(StringUtils.entitizeHtml(error));
            errorBuf.append("</faultstring>");
            errorBuf.append(suffix);
        }
        errorMsg = errorBuf.toString();
        // Errors are always sent with status 200, and the details travel in the body.
        res.setStatus(HttpServletResponse.SC_OK);
        if (! disableCaching)
        {
            addNoCacheHeaders(res);
        }
        res.getOutputStream().write(errorMsg.getBytes());
        if (dumpTraffic)
        {
            logger.logError(errorMsg, ex);
        }
        if (rethrow)
        {
            throw new ProxyException(ex);
        }
    }
    
    /**
     * Builds the string for POST requests.
     */
    private String getPostData(HttpServletRequest req, Map queryMap) throws IOException
    {
        StringBuffer postData = new StringBuffer();

        // Form parameters are added when flex.addFormParameters is true. When the property is
        // unset, they are added only on servers flagged in init and only for url-encoded form
        // posts.
        if ((addFormParameters != null && addFormParameters) ||
            (addFormParameters == null && hasFormParameterProblem && 
             "application/x-www-form-urlencoded".equalsIgnoreCase(req.getContentType())))
        {
            // In case the post data came through as a FORM post, add the req
            // parameters converted to the POST format -- but only if they
            // were not actually QUERY parameters (ex. WebLogic & Tomcat treat QUERY
            // parameters as FORM parameters in the FORM case, so we must skip
            // them).
            Map paramMap = req.getParameterMap();
            if (queryMap == null) {
            	queryMap = getQueryParameters(req);
            }
            
            boolean formValues = false;
            for (Iterator iter = paramMap.keySet().iterator(); iter.hasNext(); )
            {
                String name = (String) iter.next();
                // Names that also appear in the query string are left out, because these servers
                // report query parameters as form parameters too. For example, name "a" with
                // values "1" and "2" gives "a=1&a=2", and successive names are joined with "&".
                if (!queryMap.containsKey(name)) {
                    if (!formValues) {
                        formValues = true;
                    } else {
                        postData.append("&");
                    }
                
                    String[] vals = (String[]) paramMap.get(name);
                    String encodedName = URLEncoder.encode(name);
    
                    for (int i = 0; i < vals.length; i++)
                    {
                        String val = vals[i];
                        if (i > 0)
                            postData.append("&");
        
                        val = URLEncoder.encode(val);
                        postData.append(encodedName);
                        postData.append("=");
                        postData.append(val);
                    }
                }
            }
        }
        // Read in and process post request data.
        BufferedReader reqIn =
        new BufferedReader(new InputStreamReader(req.getInputStream(), "UTF-8"));
        String postStr = null;
        // readLine drops line terminators, so the body lines are appended with nothing between
        // them.
        while ((postStr = reqIn.readLine()) != null)
        {
            postData.append(postStr);
        }
        return postData.toString();
    }

    /**
     * Determines base URL from an HTTP request.  This is used for requests
     * to the proxy server that are missing complete URL's for services.
     *
     * @param req The incoming HTTP request message.
     */
    private String getBaseUrl(HttpServletRequest req)
    {
        return "http" + (req.isSecure() ? "s" : "") + "://" + req.getServerName() + ":" + req.getServerPort();
    }

    /**
     * Adds any headers missing from the original request that are still needed
     * to send to the server.
     */
    private void addMissingHeaders(String transport, PostMethod post, HttpServletRequest req, Map parameterMap)
    {
        // Make sure to set up Content-Type and SOAPAction headers for outgoing
        // request (WSDL-based call).
        if (transport.equals(BINDING_SOAP_HTTP))
        {
            post.setRequestHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_XML);

            String soapAction = req.getHeader(HEADER_SOAP_ACTION);
            if (soapAction == null)
            {
                try
                {
                    // The action parameter is URL-decoded and wrapped in quotes. For example,
                    // "urn%3Ax" becomes "\"urn:x\"". A missing parameter is caught and leaves
                    // soapAction null.
                    soapAction = URLDecoder.decode(getParameter(PARAM_ACTION, req, parameterMap));
                    // Make sure quotes are around action.
                    soapAction = "\"" + soapAction + "\"";
                }
                catch (Exception actionex)
                {
                    // No action given.
                }
            }
            post.setRequestHeader(HEADER_SOAP_ACTION, soapAction);
        }
    }
    
    private String getParameter(String val, HttpServletRequest req, Map parameterMap)
    {
        // When a parameter map is given, only that map is consulted, and the servlet's own
        // parameters are ignored.
        return (parameterMap == null) ? req.getParameter(val) : (String)parameterMap.get(val);
    }

    private Map getQueryParameters(HttpServletRequest req)
    {
        Map map = null;

        String queryString = req.getQueryString();
        if (queryString != null) {
            // Both '?' and '&' separate pairs, and StringTokenizer skips empty tokens. For
            // example, "a=1&b" gives {a="1", b=""}, and "=x" gives {""=""}.
            StringTokenizer tokens = new StringTokenizer(queryString, "?&");
            // Each token is at most one entry, so twice the token count is enough capacity.
            map = new HashMap(tokens.countTokens() * 2); // worst case
            while (tokens.hasMoreElements()) {
              String nameValuePair = tokens.nextToken();
              String name = nameValuePair;
              String value = "";
              int equalsIndex = nameValuePair.indexOf('=');
              if (equalsIndex != -1) {
                name = nameValuePair.substring(0, equalsIndex);
                if (name.length() > 0) {
                  value = nameValuePair.substring(equalsIndex + 1);
                }
              }
              map.put(name, value);
            }
            
            return map;
        }
        else
        {
        	// Returns null when there is no query string.
        	return map;
        }
    }

    /**
     * Class to hold the Cookie objects to be sent to the endpoint,
     * along with the name that the client expects the cookie to have.
     */
    class CookieInfo
    {
        public org.apache.commons.httpclient.Cookie cookie;
        /**
         * This is the cookie name as the client sent it. It is used only in the debug log.
         */
        public String clientName;

        public CookieInfo(org.apache.commons.httpclient.Cookie cookie, String clientName)
        {
            this.cookie = cookie;
            this.clientName = clientName;
        }
    }

    /**
     * Copies any applicable Cookies from the incoming servlet request to the
     * outgoing httpClient.
     *
     * @param httpClient Outgoing request httpClient to send to server.
     * @param req Incoming servlet request.
     * @param targetURL The target being accessed, the server to send the cookies to.
     * @param debug Whether to log cookie information.
     * @param localDomain Whether the target has the same domain as the proxy.
     */
    private void copyCookiesToEndpoint(HttpClient httpClient, HttpServletRequest req, URL targetURL, boolean debug, boolean localDomain)
    {
        HttpState initState = httpClient.getState();

        Cookie[] cookies = req.getCookies();
        if (cookies != null)
        {
            // Sort cookies by inverse length of path so that more specific
            // cookies are added before more general ones.
            // Map maps path length to ArrayList of cookies at that path length,
            // this is used to deal with multi-value headers.
            // Using TreeMap ensures cookies are added in sorted order.
            TreeMap cookieMap = new TreeMap();

            // Iterate through all the cookies, looking for those that apply to
            // this server (they are prefixed with 'FLEX'), or any cookies at all
            // if the domain the SOAP/REST calls are being sent to matches the domain
            // of the proxy.
            for (int i = 0; i < cookies.length; i++)
            {
                Cookie cookie = cookies[i];
                String name = cookie.getName();
                String value = cookie.getValue();
                String path = cookie.getPath();
                if (path == null)
                    path = "/";

                String domain = null;
                String actualName = null;
                if (name.startsWith(COOKIE_PREFIX) && name.indexOf(COOKIE_SEPARATOR) != -1)
                {
                    // We break up the cookie into: FLEX_<host hash>_<path hash>_<cookie name>
                    // We do this because there are limits on the number of cookies
                    // allowed per domain and per server, as well as limits on the
                    // maximum total size of cookies for a single domain. We don't want
                    // the Flash Player cookie limits being exceeded due to the cookie
                    // prefixes, so we compress it.
                    int startIndex = name.indexOf(COOKIE_SEPARATOR) + 1;
                    // The name must read FLEX_<domain hash>_<path hash>_<name>, which is the form
                    // built in copyCookiesFromEndpoint. Any missing separator skips the cookie.
                    // The name part is everything after the third separator, so it may itself
                    // contain "_".
                    int endIndex = name.indexOf(COOKIE_SEPARATOR, startIndex);
                    if (endIndex == -1)
                        continue;
                    int domainHash, pathHash;
                    try
                    {
                        // Hashes are Java String hashCodes and can be negative, for example
                        // "-1234". parseInt accepts the minus sign. A name that only starts with
                        // "FLEX" by chance, such as "FLEXIBLE_x", fails here and is skipped.
                        domainHash = Integer.parseInt(name.substring(startIndex, endIndex));

                        startIndex = endIndex + 1;
                        endIndex = name.indexOf(COOKIE_SEPARATOR, startIndex);
                        if (endIndex == -1)
                            continue;
                        pathHash = Integer.parseInt(name.substring(startIndex, endIndex));
                    }
                    catch (NumberFormatException e)
                    {
                        // The cookie is coming from somewhere else, ignore it
                        logger.logError("Could not parse cookie hash value in: " + name + " (may be beta cookie)");
                        continue;
                    }

                    startIndex = endIndex + 1;
                    // A name ending right after the path hash has no client cookie name and is
                    // skipped.
                    if (name.length() <= startIndex)
                        continue;

                    actualName = name.substring(startIndex);

                    // Now determine the actual server for this cookie by looking
                    // for matching hashes
                    domain = targetURL.getHost();
                    while (domain != null && domainHash != domain.hashCode())
                    {
                        int dotIndex = domain.indexOf(".", 1);
                        if (dotIndex != -1)
                            domain = domain.substring(dotIndex);
                        else
                            domain = null;
                    }
                    if (domain == null)
                        continue;

                    // Find the path that matches the hash
                    path = targetURL.getPath();
                    // The target path is cut back one character at a time until its hashCode
                    // equals the path hash. "/app/x" is tried as "/app/", then "/app", and so on
                    // down to "/". If nothing matches, the path becomes empty and the cookie is
                    // skipped.
                    while (path != null && path.length() != 0 && pathHash != path.hashCode())
                    {
                        path = path.substring(0, path.length() - 1); // remove last char
                    }
                    if (path == null || path.length() == 0)
                        continue;
                }
                else if (localDomain && "/".equals(path))
                {
                    // The domain of the proxy is the same as the domain of the
                    // SOAP/REST endpoints, so assume that any cookies at the
                    // root specified path can be passed on
                    domain = cookie.getDomain();
                    if (domain == null)
                        domain = targetURL.getHost();
                    actualName = cookie.getName();
                }
                else
                {
                    continue;   // don't choke on other cookies just skip them
                }

                org.apache.commons.httpclient.Cookie endpointCookie = new org.apache.commons.httpclient.Cookie(domain,
                                                       actualName,
                                                       value,
                                                       path,
                                                       cookies[i].getMaxAge(),
                                                       cookies[i].getSecure());

                CookieInfo cookieInfo = new CookieInfo(endpointCookie, name);

                // The key is the negated path length, so the TreeMap's ascending order yields the
                // longest paths first. For example, "/app/x" (key -6) comes before "/app" (key
                // -4), which comes before "/" (key -1). Cookies with the same length share one
                // list and keep their request order.
                Integer pathInt = new Integer(0 - path.length());
                ArrayList list = (ArrayList)cookieMap.get(pathInt);
                if (list == null)
                {
                    list = new ArrayList();
                    cookieMap.put(pathInt, list);
                }
                list.add(cookieInfo);
            }

            // Now that the cookies are sorted by path length in inverse order,
            // walk through them and set the cookies
            for (Iterator i = cookieMap.values().iterator(); i.hasNext();)
            {
                ArrayList list = (ArrayList)i.next();
                for (Iterator j = list.iterator(); j.hasNext();)
                {
                    CookieInfo cookieInfo = (CookieInfo)j.next();
                    org.apache.commons.httpclient.Cookie cookie = cookieInfo.cookie;

                    if (debug)
                    {
                        StringBuffer buf = new StringBuffer("-- Cookie in request: ");
                        buf.append("domain = '");
                        buf.append(cookie.getDomain());
                        buf.append("', path = '");
                        buf.append(cookie.getPath());
                        buf.append("', client name = '");
                        buf.append(cookieInfo.clientName);
                        buf.append("', endpoint name = '");
                        buf.append(cookie.getName());
                        buf.append("', value = '");
                        buf.append(cookie.getValue());
                        buf.append("'");
                        logger.logInfo(buf.toString());
                    }
                    initState.addCookie(cookie);
                }
            }
        }
    }

    /**
     * Copies Cookies from the endpoint's response to this servlet response.
     * Alter the output before the sent client response.
     *
     * @param httpClient The httpClient connection to the endpoint.
     * @param res The outgoing response for the client.
     * @param dumpTraffic Whether to dump cookie info.
     * @param localDomain Whether the target has the same domain as the proxy.
     */
    private void copyCookiesFromEndpoint(HttpClient httpClient, HttpServletResponse res, boolean dumpTraffic, boolean localDomain)
    {
        // Transfer all the applicable cookies back to servlet response.
        org.apache.commons.httpclient.Cookie[] cookies = httpClient.getState().getCookies();
        for (int i = 0; i < cookies.length; i++)
        {
            String domain = cookies[i].getDomain();
            String path = cookies[i].getPath();
            String name = cookies[i].getName();
            String value = cookies[i].getValue();
            String clientName = null;
            // A cookie keeps its own name only when the domains match and its path is null or "/".
            // This is the same condition copyCookiesToEndpoint uses to forward unprefixed cookies.
            if (localDomain && (path == null || path.equals("/")))
            {
                // The cookies come from the same domain and path, so just pass it through
                clientName = name;
            }
            else
            {
                // This cookie is coming from a different server or path than the
                // proxy, so we must remap it to a unique name and reset the
                // path to '/' so it works in Flex
                // Encode the domain and path a hashcode into the cookie to be able
                // to get it back later

                // We break up the cookie into: FLEX_<host hash>_<path hash>_<cookie name>
                // We do this because there are limits on the number of cookies
                // allowed per domain and per server, as well as limits on the
                // maximum total size of cookies for a single domain. We don't want
                // the Flash Player cookie limits being exceeded due to the cookie
                // prefixes, so we compress it.
                StringBuffer nameBuf = new StringBuffer(40); 
                // The result looks like "FLEX_<domain.hashCode()>_<path.hashCode()>_JSESSIONID".
                // copyCookiesToEndpoint reverses this by matching the two hashes against the
                // target host and path, so both methods must keep this exact layout.
                nameBuf.append(COOKIE_PREFIX);
                nameBuf.append(COOKIE_SEPARATOR);
                nameBuf.append(domain.hashCode());
                nameBuf.append(COOKIE_SEPARATOR);
                nameBuf.append(path.hashCode());
                nameBuf.append(COOKIE_SEPARATOR);
                nameBuf.append(name);
                clientName = nameBuf.toString();
            }

            if (dumpTraffic)
            {
                StringBuffer buf = new StringBuffer("-- Cookie in response: ");
                buf.append("domain = '");
                buf.append(domain);
                buf.append("', path = '");
                buf.append(path);
                buf.append("', client name = '");
                buf.append(clientName);
                buf.append("', endpoint name = '");
                buf.append(name);
                buf.append("', value = '");
                buf.append(value);
                logger.logInfo(buf.toString());
            }

            Cookie cookie = new Cookie(clientName, value);

            // pass on the expiration of the cookie
            Date expiry = cookies[i].getExpiryDate();
            if (expiry != null)
            {
                // The expiry date is converted to seconds from now and truncated. An expiry date
                // that has already passed gives a negative max age.
                int maxAge = (int)((expiry.getTime() - System.currentTimeMillis()) / 1000);
                cookie.setMaxAge(maxAge);
            }
            // When dealing with the case where there is a new HTTPS endpoint
            // for a cookie that was set from an HTTP endpoint or vice-versa
            // this code ensures that the cookie sent back will have the proper
            // secure attribute set
            cookie.setSecure(cookies[i].getSecure());

            // Always use the root path so the client sends the cookie back on
            // every proxy request.
            cookie.setPath("/");

            res.addCookie(cookie);
        }
    }

    /**
     * Copies all headers sent from the server to the outgoing response.
     *
     * @param httpMethod Outgoing httpClient request.
     * @param res Outgoing response.
     * @param dumpTraffic Whether to log header information.
     * @param disableCaching Whether to leave out the caching headers.
     */
    private void copyHeadersFromEndpoint(HttpMethodBase httpMethod,
                                         HttpServletResponse res,
                                         boolean dumpTraffic,
                                         boolean disableCaching)
    {

        Header[] headers = httpMethod.getResponseHeaders();

        for (int i = 0; i < headers.length; i++)
        {
            Header header = headers[i];
            String name = header.getName();
            String value = header.getValue();

            // Skip length, since we are going to get rid of chunking.
            // Do not send over cookies, as they will be messed up.
            // Skip the connection header as well.
	        if ("Content-Length".equalsIgnoreCase(name) ||
	            "Set-Cookie".equalsIgnoreCase(name) ||
	            "Set-Cookie2".equalsIgnoreCase(name) ||
	            "Cookie".equalsIgnoreCase(name) ||
	            "Connection".equalsIgnoreCase(name) ||
                (disableCaching && (
                    "Cache-Control".equalsIgnoreCase(name) ||
                    "Expires".equalsIgnoreCase(name) ||
                    "Pragma".equalsIgnoreCase(name) )))

            {
                continue;
            }
            else if (name != null && value != null && !name.equals("Transfer-Encoding"))
	        {
                res.addHeader(name, value);
                if (dumpTraffic)
                {
                    logger.logInfo("-- Header in response: " + name + " : " + value);
                }
            }
        }
    }

    /**
     * Copies all applicable headers and cookies to outgoing httpClient request.
     *
     * @param httpClient The httpClient used to communicate with server.
     * @param req The incoming servlet request.
     * @param httpMethod The outgoing httpClient request.
     * @param targetHost The target domain/ host for request.
     * @param targetDomain The target domain for the request (includes port).
     * @param proxyDomain The domain of the proxy.
     * @param hasAuthorization Whether authorization info has already been accounted for.
     * @param dumpTraffic Whether to log header and cookie information.
     * @return Whether hasAuthorization is true, including information from the
     * incoming request's Authorization headers.
     */
    private boolean copyHeadersToEndpoint(HttpClient httpClient, HttpServletRequest req, HttpMethodBase httpMethod,
                                          String targetHost, String targetDomain, String proxyDomain,
                                          boolean hasAuthorization, boolean dumpTraffic)
    {
        // Copy over headers from incoming request to outgoing httpClient request
        for (Enumeration headerNames = req.getHeaderNames(); headerNames.hasMoreElements();)
        {
            String headerName = (String) headerNames.nextElement();

            // Skip the host header and Accept-Encoding, so endpoints don't
            // send compressed data.
            // Skip length, since we are going to translate each request into a
            // multi-part MIME message.
            // Do not send over cookies, as they will be messed up.
            if ("Host".equalsIgnoreCase(headerName) ||
                "Accept-Encoding".equalsIgnoreCase(headerName) ||
                "Content-Length".equalsIgnoreCase(headerName) ||
                "Set-Cookie".equalsIgnoreCase(headerName) ||
                "Set-Cookie2".equalsIgnoreCase(headerName) ||
                "Cookie".equalsIgnoreCase(headerName) ||
                HEADER_CREDENTIALS.equalsIgnoreCase(headerName) ||
                (hasAuthorization &&
                 "Authorization".equalsIgnoreCase(headerName)))
            {
                continue;
            }

            // Copy every value of multi-valued headers.
            for (Enumeration headers = req.getHeaders(headerName); headers.hasMoreElements();)
            {
                String value = (String)headers.nextElement();

                // A Basic Authorization value is forwarded only when proxyDomain and targetDomain
                // match, ignoring case. Every other header value is forwarded as is.
                if (!("Authorization".equalsIgnoreCase(headerName) && value.startsWith("Basic"))
                        || proxyDomain.equalsIgnoreCase(targetDomain))
                {
                    httpMethod.addRequestHeader(headerName, value);
                }
                
                if ("Authorization".equalsIgnoreCase(headerName) && value.startsWith("Basic"))
                {
                    if (!proxyDomain.equalsIgnoreCase(targetDomain)) {
                        if (dumpTraffic)
                            logger.logInfo("Not sending on Authentication header. Proxy domain of " +
                                    proxyDomain + " does not match target domain of " + targetDomain);
                        continue;
                    }
                    
                    // The returned flag turns on connection forcing for this request.
                    hasAuthorization = true;
                    // If we were directly passed an authentication header,
                    // then tell the connection manager to always send it along
                    // 1st preemptive try
                    Base64.Decoder decoder = new Base64.Decoder();
                    // The first six characters are "Basic ", so the rest is the Base64 payload of
                    // "user:pw".
                    String encoded = value.substring(6);
                    decoder.decode(encoded);
                    String decoded = new String(decoder.drain());
                    int colonIdx = decoded.indexOf(":");
                    String uname = decoded.substring(0, colonIdx);
                    String pword = decoded.substring(colonIdx + 1);

                    Credentials cred = new UsernamePasswordCredentials(uname, pword);
                    httpClient.getState().setCredentials(null, targetHost, cred);

                    if (dumpTraffic)
                        logger.logInfo("-- Authentication header being sent for " + uname);
                }
                else
                {
                    if (dumpTraffic)
                    {
                        logger.logInfo("-- Header in request: " + headerName + " : " + value);
                    }
                }
            }
        }
        return hasAuthorization;
    }

    /**
     * Check whether a (HTTP) status code represents an authentication error
     */
    private boolean isAuthError(int statusCode) {
        // 401 and 403 are the only codes treated as authentication errors.
        return statusCode == HttpServletResponse.SC_UNAUTHORIZED ||
                statusCode == HttpServletResponse.SC_FORBIDDEN;
    }

    /**
     * Adds no-cache headers for Safari when the response has no caching info.
     */
    private void addCacheInfo(HttpServletRequest req, HttpServletResponse res)
    {
        // Safari may treat the response as cached and not receive any data,
        // so add no cache headers if nothing is specified
        final String userAgent = req.getHeader("User-Agent");    
        // Safari responses get no-cache headers only when no caching header is present, whether
        // the endpoint sent one or not.
        if (userAgent != null && userAgent.indexOf("Safari") != -1 &&
            !res.containsHeader("Cache-Control") &&
            !res.containsHeader("Expires") &&
            !res.containsHeader("Pragma"))
        {
        	addNoCacheHeaders(res);
        }
    }
    
    private void addNoCacheHeaders(HttpServletResponse res)
    {
        // These three headers are set together. addCacheInfo and copyHeadersFromEndpoint test for
        // the same three names.
        res.setHeader("Cache-Control", "no-cache");
        res.setDateHeader("Expires", 946080000000L);
        res.setHeader("Pragma", "no-cache");
    }
    
    /**
     * Wraps an exception whose error has already been sent to the client.
     */
    class ProxyException extends Exception
    {
		/**
		 * This holds the original exception for tracing after the client has already received the
		 * error.
		 */
		public Exception realException;

        ProxyException(Exception ex)
        {
            realException = ex;
        }
    }

}
