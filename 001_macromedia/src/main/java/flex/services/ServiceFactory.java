package flex.services;

import flex.services.config.Configurator;
import flex.services.extensions.ExtensionManager;
import flex.services.license.LicenseService;
import flex.services.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the services every part of the program uses: the logger, the configurator, the license
 * service and the extension manager. Command-line tools fill them through ToolServiceImpl or
 * LicenseOnlyServiceImpl; a web application gets a factory from getFactory and starts it.
 */
public abstract class ServiceFactory
{
    /**
     * The web implementation is loaded by name, so that this class, which every tool loads, does
     * not depend on the servlet API and the server's dependency checker.
     */
    private static final String SERVLET_SERVICE = "flex.services.ServletServiceImpl";

    private static Logger logger;
    private static Configurator configurator;
    private static LicenseService licenseService;
    private static ExtensionManager extensionManager;

    /**
     * Started factories by servlet context.
     */
    private static Map factories = new HashMap();

    /**
     * The properties given to getFactory.
     */
    protected Map properties;

    private int starts;

    /**
     * Returns the factory of the web application whose ServletContext is the property
     * "ServletContext". Every servlet and filter of one application gets the same factory.
     */
    public static ServiceFactory getFactory(Map properties) throws Exception
    {
        // getFactory, start and stop share this lock, so a factory that stop removes can never be
        // handed out by a concurrent getFactory.
        synchronized (factories)
        {
            // With no "ServletContext" property the key is null, and all such callers share one
            // factory.
            Object context = properties.get("ServletContext");
            ServiceFactory factory = (ServiceFactory)factories.get(context);
            if (factory == null)
            {
                // Reflection works because ServletServiceImpl is in this package. Only the first
                // caller's properties are kept.
                factory = (ServiceFactory)Class.forName(SERVLET_SERVICE).newInstance();
                factory.properties = properties;
                factories.put(context, factory);
            }
            return factory;
        }
    }

    /**
     * Starts the services on the first call; later calls only count, so that each caller
     * calls stop() once.
     */
    public void start() throws Exception
    {
        synchronized (factories)
        {
            // If startServices throws, starts stays 0 and the next start tries again.
            if (starts == 0)
                startServices();
            starts++;
        }
    }

    /**
     * Stops the services when every start() has been matched by a stop().
     */
    public void stop()
    {
        synchronized (factories)
        {
            // A stop without a matching start is ignored.
            if (starts > 0 && --starts == 0)
            {
                // Removing the entry first means the next getFactory for this context builds a
                // fresh factory.
                factories.values().remove(this);
                stopServices();
            }
        }
    }

    protected abstract void startServices() throws Exception;

    protected abstract void stopServices();

    public static Logger getLogger()
    {
        return logger;
    }

    public static void setLogger(Logger l)
    {
        // The services are static, so the last application to start replaces them for every
        // factory in this class loader.
        logger = l;
    }

    public static Configurator getConfigurator()
    {
        return configurator;
    }

    public static void setConfigurator(Configurator c)
    {
        configurator = c;
    }

    public static LicenseService getLicenseService()
    {
        return licenseService;
    }

    public static void setLicenseService(LicenseService s)
    {
        licenseService = s;
    }

    public static ExtensionManager getExtensionManager()
    {
        return extensionManager;
    }

    public static void setExtensionManager(ExtensionManager e)
    {
        extensionManager = e;
    }
}
