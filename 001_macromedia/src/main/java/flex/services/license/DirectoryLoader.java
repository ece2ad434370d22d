package flex.services.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 *  Load and store properties in license.properties of a directory (WEB-INF/flex of a web
 *  application). The hidden properties are kept in .license.properties of the same directory.
 */
public class DirectoryLoader implements LicenseLoader
{
    private static final String LICENSE_FILE = "license.properties";
    private static final String HIDDEN_FILE = ".license.properties";
    private static final String TIME_LEFT = "timeLeft";

    private String dir;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * @param dir the directory that holds the license file; null for the working directory
     */
    public DirectoryLoader(String dir)
    {
        // With a null dir, new File(null, name) resolves the name against the working directory.
        this.dir = dir;
    }

    //--------------------------------------------------------------------------
    //
    // Public Functions
    //
    //--------------------------------------------------------------------------

    /**
     * Loads license.properties.
     * @throws java.io.FileNotFoundException if the directory has no license file.
     */
    public Properties loadProperties() throws Exception
    {
        return load(LICENSE_FILE);
    }

    /**
     * Replaces license.properties with the given properties.
     */
    public void storeProperties(Properties props) throws Exception
    {
        store(props, LICENSE_FILE);
    }

    /**
     * Stores the remaining time under the key "timeLeft" of the hidden properties.
     */
    public void storeHiddenProperties(long timeLeft) throws Exception
    {
        // This is a fresh Properties, so storing it rewrites the hidden file with timeLeft as its
        // only key.
        Properties props = new Properties();
        props.setProperty(TIME_LEFT, Long.toString(timeLeft));
        store(props, HIDDEN_FILE);
    }

    /**
     * Returns the hidden properties, empty if none were stored.
     */
    public Properties loadHiddenProperties()
    {
        // Any failure, whether a missing file or an unreadable one, reads as no hidden properties.
        try
        {
            return load(HIDDEN_FILE);
        }
        catch (Exception e)
        {
            return new Properties();
        }
    }

    //--------------------------------------------------------------------------
    //
    // Private Functions
    //
    //--------------------------------------------------------------------------

    private Properties load(String name) throws Exception
    {
        Properties props = new Properties();
        InputStream in = new FileInputStream(new File(dir, name));
        try
        {
            props.load(in);
        }
        finally
        {
            // Closed even when load throws, so the file is not left open.
            in.close();
        }
        return props;
    }

    private void store(Properties props, String name) throws Exception
    {
        // Opening truncates the existing file before the new contents are written.
        OutputStream out = new FileOutputStream(new File(dir, name));
        try
        {
            // A null comment writes only the timestamp header line above the entries.
            props.store(out, null);
        }
        finally
        {
            out.close();
        }
    }
}
