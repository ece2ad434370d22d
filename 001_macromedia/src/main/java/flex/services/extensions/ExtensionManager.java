/*
 * Returns the ExtensionConstants file-extension strings through one instance getter per constant,
 * with no state of its own, so callers reach these values through an object.
 */
package flex.services.extensions;

/**
 * Gives the file extensions the server and compiler use, from ExtensionConstants.
 */
public class ExtensionManager
{
    /**
     * Holds no fields, so every instance returns the same values.
     */
    public ExtensionManager()
    {
    }

    public String getMxmlExt()
    {
        return ExtensionConstants.MXML_EXT;
    }

    public String getMxmlSwfExt()
    {
        return ExtensionConstants.MXML_SWF_EXT;
    }

    public String getMxmlSwdExt()
    {
        return ExtensionConstants.MXML_SWD_EXT;
    }

    public String getSwfExt()
    {
        return ExtensionConstants.SWF_EXT;
    }

    public String getSwdExt()
    {
        return ExtensionConstants.SWD_EXT;
    }

    public String getSwcExt()
    {
        return ExtensionConstants.SWC_EXT;
    }

    public String getSwcSwfExt()
    {
        return ExtensionConstants.SWC_SWF_EXT;
    }

    public String getSwcSwdExt()
    {
        return ExtensionConstants.SWC_SWD_EXT;
    }

    public String getSwsExt()
    {
        return ExtensionConstants.SWS_EXT;
    }
}
