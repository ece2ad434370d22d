package flex.compiler.swc;

/**
 * A SWC or SWO file could not be written.
 */
public class SwcExportException extends Exception
{
    /**
     * Checked, so every caller must handle a failed export.
     */
    public SwcExportException(String message)
    {
        super(message);
    }
}
