package flex.services.license;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 *  Load and store properties within WEB-INF/flex/license.properties of a WAR file.
 */

public class JarLoader extends DirectoryLoader 
{
    private static String LICENSE_JAR_ENTRY =
                    "WEB-INF/flex/license.properties";
    private String warFileName;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------
    
    /**
     * This constructor receives the name of the WAR file in which
     * to look for the license file.
     * @param warFileName The name of the WAR file that contains the 
     * license properties.
     */
    public JarLoader(String warFileName)
    {
    	// A null directory is passed because this loader reads from the WAR file instead.
    	super(null);
        this.warFileName = warFileName;
    }


    //--------------------------------------------------------------------------
    //
    // Public Functions
    //
    //--------------------------------------------------------------------------

    /**
     * This method loads the properties found in /WEB-INF/flex/licence.properties.
     * @throws FileNotFoundException Thrown if the license properties file is not
     * found.
     * @throws Exception Thrown for unexpected errors. 
     *@return New object containing the properties of the Flex Data Services license.
     */
    public Properties loadProperties() throws FileNotFoundException, Exception
    {
        Properties properties = new Properties();
        InputStream in = null;

        JarFile war = null;
        try
        {
            war = new JarFile(warFileName);
            JarEntry entry = war.getJarEntry(LICENSE_JAR_ENTRY);

            if (entry == null)
            {
                try
                {
                    // The canonical path is resolved only on failure; if resolution fails, the
                    // original name is kept.
                    warFileName = new File(warFileName).getCanonicalPath();
                }
                catch (IOException ioe) {}
                throw new FileNotFoundException(LICENSE_JAR_ENTRY +
                                                " not available");
            }

            in = war.getInputStream(entry);
            // Both the stream and the WAR are closed in finally on every path, and close failures
            // are ignored.
            properties.load(in);
        }
        finally
        {
            if (in != null)
            {
                try { in.close(); }
                catch (IOException ioe) {}
            }
            if (war != null)
            {
                try {war.close();}
                catch(Exception e) { }
            }
        }

        return properties;
    }

    /**
     * This method stores the properties into JAR file
     * @param props Properties to store. 
     */
    public void storeProperties(Properties props) throws Exception
    {
        // save as new file then overwrite old
        FileOutputStream fos = null;
        JarOutputStream jos = null;
        JarFile war = null;
        try 
        {
            war = new JarFile(warFileName);
            String tempFileName = warFileName+".tmp";
            // The entries are written to a temporary file next to the WAR, so a failure while
            // copying leaves the original file in place.
            fos = new FileOutputStream(tempFileName);
            jos = new JarOutputStream(fos);

            // write all existing entries except the license entry
            JarEntry entry;
            Enumeration e = war.entries();
            while (e.hasMoreElements())
            {
                entry = (JarEntry)e.nextElement();
                // The old license entry is skipped so the archive does not end up with a duplicate
                // entry name.
                if (!entry.getName().equals(LICENSE_JAR_ENTRY))
                    copyEntry( war, entry, jos );
            }

            // new entry
            entry = new JarEntry(LICENSE_JAR_ENTRY);

             // write the props
            jos.putNextEntry(entry);
            props.store(jos,null);
            jos.closeEntry();

            // replace the original file with the temp file
            war.close();
            jos.close();
            fos.close();

            File original = new File(warFileName);
            File temp = new File(tempFileName);
            // The results of delete and rename are not checked, so a failure here goes unreported.
            original.delete();
            temp.renameTo(original);
        }
        finally 
        {
            if (jos != null) try { jos.close(); } 
                                    catch(Exception e) { }
            if (fos != null) try { fos.close(); } 
                                        catch(Exception e) { }
            if (war != null) try { war.close(); } 
                                        catch(Exception e) { }
        }
    }

    /**
    * Copy the given JarEntry to the given JarOutputStream.
    * @param jarFile - the jar file to copy from
    * @param jarEntry - the entry to copy
    * @param jos - the stream to copy to
    * @throws can be ignored as the copy operation is only used for copying
    *  existing entries to a fresh new file - the license property operation is
    *  best effort.
    */
    public void copyEntry(JarFile jarFile, JarEntry jarEntry, 
                                JarOutputStream jos ) throws IOException
    {
        try
        {
            InputStream is = jarFile.getInputStream( jarEntry );
            // This relies on available() returning the full entry size; a smaller value truncates
            // the copy.
            int a = is.available();
            byte[] buf = new byte[a];
            int x, offset = 0;
            while (offset < a) {
                x = is.read(buf,offset,a-offset);
                // A read returning -1 would reduce the offset, so this assumes the stream does not
                // end early.
                offset += x;
            }
            JarEntry toEntry = new JarEntry( jarEntry.getName() );
            toEntry.setSize( a );
            toEntry.setTime( jarEntry.getTime() );
            jos.putNextEntry( toEntry );
            jos.write( buf, 0, a );
            jos.closeEntry();
        }
        catch (Exception ignore) {}
    }

}
