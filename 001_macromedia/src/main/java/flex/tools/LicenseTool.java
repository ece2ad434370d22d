/*
 * Command-line tool that installs a license key into a Flex web application and prints its license
 * edition. main parses the arguments, sends logging to the console, then runs install before info.
 * Info runs only when install was not requested or succeeded. Both steps pick a loader from the
 * path: a directory is read through its flex subfolder, any other existing file is read as an
 * archive, and a path that does not exist is only reported.
 */
package flex.tools;

import flex.services.ServiceFactory;
import flex.services.license.DirectoryLoader;
import flex.services.license.FlexDecoder;
import flex.services.license.JarLoader;
import flex.services.license.LicenseService;
import flex.services.license.LicenseServiceImpl;
import flex.services.logging.Logger;
import flex.services.logging.LoggerService;

import java.io.File;
import java.io.IOException;

/**
 * Flex Command Line Utility to quickly validate, view, and install a license.
 */
public class LicenseTool
{

    private static String TOOL_USAGE = "Usage: license [-install licensekey] [-info] flex-war-filename|flex-war-directory";

    public static void main(String[] args)
    {
        String key = null;
        boolean install = false;
        boolean info = false;

        if( args.length == 0)
        {
            usage();
            return;
        }

        String rootdir;
        rootdir = null;

        for(int i=0;i< args.length;i++)
        {
            // -install takes the next argument as the key, and a missing key or -info in its place
            // is an error. Installing also turns on info, so a successful install is followed by
            // an edition report.
            if ("-install".equalsIgnoreCase(args[i]))
            {
                install = true;               
                i++;
                key = i < args.length ? args[i] : null;
                if(key == null || key.equals("-info"))
                {
                    System.err.println("Error: wrong number of arguments");
                    usage();
                    return;
                }
                info = true;
            }
            else if ("-info".equalsIgnoreCase(args[i]) )
            {
                info = true;
            }
            else
            {
                // Any other argument is taken as the path, and when several are given the last one
                // wins.
                rootdir = args[i];
            }
        }
        if(rootdir == null)
        {
            System.err.println("Error: wrong number of arguments");
            usage();
            return;
        }

        // Override the logging to always log to the command line
        Logger logger = LoggerService.createDefaultLogger();
        logger.setLogLevel("info");
        ServiceFactory.setLogger(logger);

        LicenseTool ct = new LicenseTool();
        boolean success = true;
        if(install)
        {
            success = ct.install(key, rootdir);            
        }

        if(info && success)
        {
            System.out.println("Retrieving licensing information, please wait ...");
            try
            {
                // Waits ten seconds before reading the license. An interrupt is ignored and the
                // report still runs.
                Thread.sleep(10000);
            }
            catch(Exception e){}



            ct.info(rootdir);
        }
    }

    /**
     * The flex subfolder sits under bin when the flex.platform.CLR system property is set, and
     * under WEB-INF otherwise. With / as the separator, root /app gives /app/WEB-INF/flex.
     */
    private String getFlexDir(String rootdir)
    {
        if(System.getProperty("flex.platform.CLR") != null)
        {
            return rootdir + File.separator + "bin" + File.separator  + "flex";
        }
        else
        {
            return rootdir + File.separator + "WEB-INF" + File.separator  + "flex";
        }
    }

    private void info(String rootdir)
    {
        File war = new File(rootdir);
        if(war.exists() && war.isDirectory())
        {
            String flexdir = getFlexDir(rootdir);

            LicenseService licenseService = new LicenseServiceImpl(new DirectoryLoader(flexdir), false);
            licenseService.init();

            // this prints the edition info
            licenseService.getEdition();
        }
        else if(war.exists())
        {
            LicenseService licenseService = new LicenseServiceImpl(new JarLoader(rootdir), false);
            licenseService.init();

            // this prints the edition info
            licenseService.getEdition();
        }
        else
        {
            try
            {
                // The canonical path only makes the message clearer. If it can't be found, the
                // path as given is printed.
                rootdir = war.getCanonicalPath();
            }
            catch(IOException ioe){}

            System.err.println("Error: invalid war file - assuming Developer Edition; filename = " + rootdir);
        }
    }


    private boolean install(String key, String rootdir)
    {

        boolean success = false;

        // The key is parsed first, so a malformed key is rejected before the path is examined.
        if(quickValidate(key))
        {
            File war = new File(rootdir);
            if(war.exists() && war.isDirectory())
            {
                String flexdir = getFlexDir(rootdir);

                LicenseService licenseService = new LicenseServiceImpl(new DirectoryLoader(flexdir), false);
                success = licenseService.installLicense(key);
            }
            else if(war.exists())
            {
                LicenseService licenseService = new LicenseServiceImpl(new JarLoader(rootdir), false);
                success = licenseService.installLicense(key);
            }
            else
            {
                try
                {
                    rootdir = (new File(rootdir)).getCanonicalPath();
                }
                catch(IOException ioe){}
                System.err.println("Error: invalid war file; file = " + rootdir);
            }
        }
        else
        {
            System.err.println("Error: The license key was not installed because it is invalid.");
        }

        // The outcome is always reported here as well, so an invalid key prints two error lines.
        if(success)
        {
            System.out.println("The license key was successfully installed.");
        }
        else
        {
            System.err.println("Error: The license key could not be installed.");
        }
        return success;
    }


    /**
     * Basic validation of the license key
     * @param key the license key
     * @return valid or invalid
     */
    private boolean quickValidate(String key)
    {
        return (new FlexDecoder()).parse(key);
    }

    private static void usage()
    {
        System.out.println(TOOL_USAGE);
    }
}
