/*
 * Starts the tool services from a configuration file and checks what they report, first for the
 * shipped configuration and then for malformed ones. start sets the thread's path resolver to the
 * web root before init. The checks then read the services back through ServiceFactory's static
 * accessors, so they see whatever state the latest start left there.
 */
package flex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flex.services.config.InvalidConfigurationException;
import flex.services.license.LicenseService;
import flex.util.PathResolver;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolServiceImplTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void start(String webRoot, String configurationFile) throws Exception
    {
        // The resolver is set first so that paths read during init and start resolve against this
        // web root.
        PathResolver.setThreadLocalPathResolver(new PathResolver(webRoot));
        ToolServiceImpl services = new ToolServiceImpl();
        // The web root is passed with a trailing separator, next to the folder holding the
        // configuration and the file name relative to the web root.
        services.init(webRoot + File.separator, webRoot + "/WEB-INF/flex", configurationFile, "error");
        services.start();
    }

    @Test
    public void startsWithShippedConfigurationAsDeveloperEdition() throws Exception
    {
        // The shipped web application folder, resolved against the working directory, serves as
        // the web root.
        start(new File("src/main/webapp").getAbsolutePath(), "WEB-INF/flex/flex-config.xml");
        assertTrue(ServiceFactory.getConfigurator().getApplicationConfiguration().isProductionMode());
        assertEquals(".mxml.swf", ServiceFactory.getExtensionManager().getMxmlSwfExt());

        LicenseService license = ServiceFactory.getLicenseService();
        assertEquals("Developer Edition", license.getEdition());
        assertTrue(license.isMxmlCompileEnabled());
        assertTrue(license.isTimeoutRestricted());
        assertTrue(license.isIPRestricted());
        assertTrue(license.checkRestrictedIPs("127.0.0.1"));
        assertTrue(license.checkRestrictedIPs("::1"));
        assertFalse(license.checkRestrictedIPs("192.0.2.1"));
        assertFalse(license.isBetaExpired());
    }

    @Test
    public void reportsMalformedConfiguration() throws Exception
    {
        // Each case pairs a malformed configuration with a fragment that the exception message
        // must contain. The cases are an unclosed element, an unknown element, a non-numeric
        // number and an invalid logging section.
        String[][] cases = {
            {"<flex-config><cache></flex-config>", "Invalid configuration at line 1 in file "},
            {"<flex-config><bogus/></flex-config>", "no start handler for bogus"},
            {"<flex-config><cache><mxml-size>x</mxml-size></cache></flex-config>", "For input string"},
            {"<flex-config><logging><event><enable>true</enable></event></logging></flex-config>", "Invalid configuration"},
        };
        File webapp = tmp.newFolder("webapp");
        for (int i = 0; i < cases.length; i++)
        {
            // Each case gets its own file, and the file name is passed relative to the web folder.
            File config = new File(webapp, "bad" + i + ".xml");
            FileWriter w = new FileWriter(config);
            w.write(cases[i][0]);
            w.close();
            try
            {
                start(webapp.getPath(), config.getName());
                // Reached only if start accepts the file; any exception other than
                // InvalidConfigurationException escapes and fails the test as well.
                fail(cases[i][0]);
            }
            catch (InvalidConfigurationException e)
            {
                assertTrue(e.getMessage(), e.getMessage().indexOf(cases[i][1]) != -1);
            }
        }
    }
}
