package macromedia.tools.profiler;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * This class implements the ServletContextListener interface and receives
 * notification when the "this" context is initialized or destroyed.
 *
 */

public class WebApplication implements ServletContextListener
{

	// servicecontextlistener
	public void contextInitialized(ServletContextEvent sce)
	{
		ServletContext  context 	= sce.getServletContext();
		String 			webroot 	= context.getRealPath("/");
		Application 	app;

		try
		{
			// Both paths are relative to the web root; a missing init parameter adds "null" to the
			// path.
			String	snapShotDir		= webroot + context.getInitParameter("profiler.Application.snapshotDir");
			String	asTincan		= webroot + context.getInitParameter("profiler.Application.actionscriptlib_tincan");

			// construct an instance of the application
			app	 = new Application();
			app.init( new String[] {snapShotDir, asTincan, context.getInitParameter("profiler.Application.port")} );

			// store the application object
			context.setAttribute("profiler.Application", app);
		}
		catch(IOException ex)
		{
			// An IOException from init is only logged, so the web app still starts without a
			// profiler.
			System.err.println("profiler.Application is unavailable...");
		}
	}

	public void contextDestroyed(ServletContextEvent sce)
	{
		ServletContext context = sce.getServletContext();
		Application app 	   = null;

		// retrieve the application object
		app	= (Application)context.getAttribute("profiler.Application");

		// The attribute is absent when init failed, so there is nothing to destroy.
		if( app != null )
		{
			// shutdown the application
			app.destroy();
		}
	}

}
