/*
 * Supplies Axis with a server engine configuration read from a flex-config.wsdd file in the web
 * application's Flex read directory. newFactory builds a factory around a ServletContext, passed
 * directly or taken from a Servlet's config. getServerEngineConfig then builds the file path with
 * ServletPathResolver. It tries that path as a file on disk first, then as a servlet context
 * resource. If neither yields a configuration, an error is logged and null is returned.
 */
package flex.server.j2ee.proxy;

import flex.services.ServiceFactory;
import flex.util.ServletPathResolver;

import java.io.File;
import java.io.InputStream;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;

import macromedia.util.Assert;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.EngineConfigurationFactory;
import org.apache.axis.configuration.EngineConfigurationFactoryDefault;
import org.apache.axis.configuration.FileProvider;

public class AxisConfigurationFactory extends EngineConfigurationFactoryDefault
{
	/**
	 * Axis hands this method either the servlet context or the servlet. Any other argument, null
	 * included, fails the assertion, and if the assertion returns, the method returns null.
	 */
	public static EngineConfigurationFactory newFactory(Object param)
	{
		if (param instanceof ServletContext)
		{
			ServletContext ctx = (ServletContext)param;
			return new AxisConfigurationFactory(ctx);
		}
		else if (param instanceof Servlet)
		{
			ServletContext ctx = ((Servlet)param).getServletConfig().getServletContext();
			return new AxisConfigurationFactory(ctx);
		}
		else
		{
			Assert.testAssertion(false, "Unknown param: " + param);
			return null;
		}
	}

    private ServletContext ctx;

    protected AxisConfigurationFactory(ServletContext ctx)
    {
        super();
        this.ctx = ctx;
    }

    /**
     * Get the server's engine configuration.
     */
    public EngineConfiguration getServerEngineConfig()
    {
    	// Delegates to the static helper with the context captured at construction.
    	return getServerEngineConfig(ctx);
    }

    /**
     * Get the server's engine configuration.
     */
    private static EngineConfiguration getServerEngineConfig(ServletContext ctx)
    {
    	FileProvider config = null;
        String realConfigFilePath = null;

        // The path is the resolved Flex read directory, the platform file separator and the fixed
        // file name.
        realConfigFilePath =
		new StringBuffer()
        	.append(new ServletPathResolver(ctx).getFlexReadPath())
        	.append(java.io.File.separator)
        	.append("flex-config.wsdd").toString();
        	
        // First, try the file context.
        if (realConfigFilePath != null && (new File( realConfigFilePath)).exists())
        {
			config = new FileProvider(realConfigFilePath);
        }
        // Then try the servlet context.
        else 
        {
	        // Reached only when the path is not an existing file. The same string is then looked
	        // up as a resource of the web application, and a null stream leaves config null.
	        if (realConfigFilePath == null || !(new File(realConfigFilePath)).exists())
            {
		        InputStream stream = ctx.getResourceAsStream(realConfigFilePath);
        		if (stream != null)
        			config = new FileProvider(stream);
            }
        }
		// A missing configuration is only logged; the caller receives null.
		if(config == null) {
			ServiceFactory.getLogger().logError(new StringBuffer()
			            .append( "Axis Configuration Factory: ")
			            .append(realConfigFilePath)
				  .append(" configuration file not available.").toString());
		}
        return config;
    }
}
