/*
 * Answers every GET with an HTTP 403 error through sendError; other HTTP methods keep
 * HttpServlet's default handling.
 */
package flex.server.j2ee;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ForbiddenServlet extends HttpServlet
{
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
}
