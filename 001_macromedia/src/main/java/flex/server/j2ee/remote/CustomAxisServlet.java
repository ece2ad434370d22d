package flex.server.j2ee.remote;

import flex.util.PathResolver;
import flex.util.ServletPathResolver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.AxisFault;
import org.apache.axis.transport.http.AxisServlet;

/**
 * The stock axis servlet, except that faults are sent with status 200
 * and a thread-local path resolver is set for GET requests.
 */
public class CustomAxisServlet extends AxisServlet {

    /**
     * Faults go out in the response body with status 200, so the status code never marks a fault
     * from this servlet.
     */
    protected int getHttpServletResponseStatus(AxisFault fault)
   	{
   		// Send a 200, even on fault.
   		return HttpServletResponse.SC_OK;
   	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws ServletException,
			IOException
	{
		// Set the thread's ServletPathResolver so it can be used to read
		// config files.
		PathResolver.setThreadLocalPathResolver(new ServletPathResolver(this.getServletContext()));
		// The resolver must be set before the superclass handles the request, because config files
		// read during it use the thread-local resolver.
		super.doGet(httpServletRequest, httpServletResponse);	
	}

}
