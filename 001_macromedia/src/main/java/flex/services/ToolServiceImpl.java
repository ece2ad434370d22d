/*
 * Initializes services for a process running outside a web server. start registers four things
 * with ServiceFactory in order: a default logger, a Configurator parsed from the configuration
 * file, a license service loaded from the Flex directory, and an extension manager. init must run
 * first to supply the web root, Flex directory, file name and log level. The configuration file is
 * located through the thread's PathResolver, with the web root as a fallback.
 */
package flex.services;

import flex.services.config.Configurator;
import flex.services.extensions.ExtensionManager;
import flex.services.license.DirectoryLoader;
import flex.services.license.LicenseServiceImpl;
import flex.services.logging.Logger;
import flex.services.logging.LoggerService;
import flex.util.PathResolver;

import java.io.File;

import macromedia.util.FileUtils;
import macromedia.util.Trace;

/**
 * This is a simplified version of the service implementation. It does
 * not require a web context class loader as necessary in a web server environment.
 * It can be used by command-line tools to initialize services and act as an 
 * example on how to initialize services.
 */
public class ToolServiceImpl
{
    private String flexdir;
    private String webRoot;
    private String configurationFile;
    private String logLevel;
    private boolean runtime;
    
    public ToolServiceImpl()
    {
        super();
    }
    
    public void init(String webRoot, String flexdir, String configurationFile, String logLevel)
    {
        this.webRoot = webRoot;
        this.flexdir = flexdir;
        this.configurationFile = configurationFile;
        this.logLevel = logLevel;
        this.runtime = false;
    }
    
    public void setupConfigurator() throws Exception
    {
        Configurator configurator = new Configurator();
        
        // Parsing may log wildcard warnings through ServiceFactory's logger, so start registers
        // the logger before this step.
        configurator.init(resolvePath(configurationFile));

        ServiceFactory.setConfigurator(configurator);
    }
    
    protected void setupExtensionManager()
    {
        ServiceFactory.setExtensionManager(new ExtensionManager());
    }

    public boolean isRuntime()
    {
        return runtime;
    }
    
    public void setupLicenseService() throws Exception
    {
        LicenseServiceImpl licenseService = new LicenseServiceImpl(new DirectoryLoader(flexdir), runtime);
        licenseService.init();
        ServiceFactory.setLicenseService(licenseService);
    }

    /**
     * Returns the canonical path from the thread-local PathResolver when that file exists.
     * Otherwise it tries webRoot plus the name with '/' turned into the platform separator. If
     * that also does not exist, it returns the converted name by itself.
     */
    private String resolvePath(String fileName)
    {
        File file = PathResolver.getThreadLocalPathResolver().resolveFile(fileName, true);
        String resolved = null;
        if (file != null)  
            resolved = FileUtils.canonicalPath(file);
        // fall back to a path relative to the web root
        if (resolved == null || !(new File(resolved)).exists())
        {
            fileName = fileName.replace('/', File.separatorChar);
            // Plain concatenation adds no separator: on Unix, webRoot "/srv/app" and
            // "/WEB-INF/flex-config.xml" give "/srv/app/WEB-INF/flex-config.xml".
            String testPath = new StringBuffer().append(webRoot).append(fileName).toString();
            if ((new File(testPath)).exists())
            {
                fileName = testPath;
            }
        }
        else
            fileName = resolved;
        return fileName;
    }

    public void start() throws Exception
    {
        try
        {
            Logger logger = LoggerService.createDefaultLogger();
            logger.setLogLevel(logLevel);
            ServiceFactory.setLogger(logger);
            
            setupConfigurator();
            
            setupLicenseService();
    
            setupExtensionManager();
        }
        catch (Exception e)
        {
            // Printed only when Trace.error is on; the exception is always rethrown.
            if (Trace.error)
            {
                e.printStackTrace();
            }
            throw e;
        }
    }
}
