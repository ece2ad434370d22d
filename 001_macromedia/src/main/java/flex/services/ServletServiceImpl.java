/*
 * Starts an application's services in a fixed order. The logger is created first so later steps
 * can log, and the configuration's logging section then sets it up and starts it. The license
 * service and extension manager follow, and the dependency checker comes last because it is built
 * from the configurator. stopServices destroys the checker and stops the logger.
 */
package flex.services;

import flex.server.j2ee.cache.DependencyChecker;
import flex.services.config.Configurator;
import flex.services.extensions.ExtensionManager;
import flex.services.license.DirectoryLoader;
import flex.services.license.LicenseServiceImpl;
import flex.services.logging.Logger;
import flex.services.logging.LoggerService;
import flex.util.ServletPathResolver;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * The services of a web application, made by ServiceFactory.getFactory. They are read from the
 * application's WEB-INF/flex folder: flex-config.xml and license.properties.
 */
class ServletServiceImpl extends ServiceFactory
{
    /**
     * Kept per instance so that stopServices stops the logger this instance created.
     */
    private Logger logger;

    protected void startServices() throws Exception
    {
        ServletPathResolver resolver = new ServletPathResolver((ServletContext)properties.get("ServletContext"));
        String flexdir = resolver.getFlexReadPath();

        logger = LoggerService.createDefaultLogger();
        ServiceFactory.setLogger(logger);

        // the file's date is the configuration's version: a changed file drops the saved dependencies
        String configurationFile = flexdir + File.separator + "flex-config.xml";
        Configurator configurator = new Configurator();
        configurator.init(configurationFile, new File(configurationFile).lastModified());
        logger.initializeLogger(configurator.getLoggingConfiguration());
        logger.start();
        ServiceFactory.setConfigurator(configurator);

        // License data is read from the same read-side flex folder as flex-config.xml, while the
        // dependency checker is given the write path.
        LicenseServiceImpl licenseService = new LicenseServiceImpl(new DirectoryLoader(flexdir), true);
        licenseService.init();
        ServiceFactory.setLicenseService(licenseService);

        ServiceFactory.setExtensionManager(new ExtensionManager());

        DependencyChecker.createChecker(resolver.getFlexWritePath() + File.separator, configurator);
    }

    protected void stopServices()
    {
        DependencyChecker checker = DependencyChecker.getChecker();
        if (checker != null)
            checker.destroy();
        logger.stop();
    }
}
