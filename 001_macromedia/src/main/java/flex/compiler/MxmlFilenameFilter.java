/*
 * Filters directory listings down to names ending in ".mxml".
 */
package flex.compiler;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter used to catch MXML files.
 */
final class MxmlFilenameFilter implements FilenameFilter
{
    public boolean accept(File directory, String filename)
    {
        // Case-sensitive match: "App.MXML" is rejected, and a null name returns false instead of
        // throwing.
        if (filename != null && filename.endsWith(".mxml"))
            return true;
        else
            return false;
    }
}
