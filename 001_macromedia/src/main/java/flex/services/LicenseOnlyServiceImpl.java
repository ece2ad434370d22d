/*
 * Starts a minimal set of shared services without reading any configuration file: a default
 * logger, a license service loaded from the Flex directory, and an extension manager, each
 * registered with ServiceFactory in that order. Call init before start so that the directory and
 * log level are set.
 */
package flex.services;

import flex.services.extensions.ExtensionManager;
import flex.services.license.DirectoryLoader;
import flex.services.license.LicenseServiceImpl;
import flex.services.logging.Logger;
import flex.services.logging.LoggerService;

import macromedia.util.Trace;

/**
 * License only version of service implementation.
 * 
 * 
 */
public class LicenseOnlyServiceImpl
{
    private String flexdir;
    private boolean runtime;
    private String logLevel;
    

    public LicenseOnlyServiceImpl()
    {
        super();
    }
    
    /**
     * Does nothing, so start registers no configurator.
     */
    public void setupConfigurator() throws Exception
    {
    }
    
    public void init(String flexdir, String logLevel)
    {
        this.flexdir = flexdir;
        runtime = false;
        this.logLevel = logLevel;
    }
    public boolean isRuntime()
    {
        return runtime;
    }
    
    public void setupLicenseService() throws Exception
    {
        // Uses the flexdir given to init, with runtime false.
        LicenseServiceImpl licenseService = new LicenseServiceImpl(new DirectoryLoader(flexdir), runtime);
        licenseService.init();
        ServiceFactory.setLicenseService(licenseService);
    }

    protected void setupExtensionManager()
    {
        ServiceFactory.setExtensionManager(new ExtensionManager());
    }

    public void start() throws Exception
    {
        try
        {
            // The logger is registered first so that the steps after it can log through
            // ServiceFactory.
            Logger logger = LoggerService.createDefaultLogger();
            logger.setLogLevel(logLevel);
            ServiceFactory.setLogger(logger);
            
            setupConfigurator();
            
            setupLicenseService();
    
            setupExtensionManager();
        }
        catch (Exception e)
        {
            // Failures are printed only when Trace.error is on, and are then rethrown unchanged to
            // the caller.
            if (Trace.error)
            {
                e.printStackTrace();
            }
            throw e;
        }
    }
}
