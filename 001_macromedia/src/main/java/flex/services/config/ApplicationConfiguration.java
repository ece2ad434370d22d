/*
 * Holds the production-mode flag for the application settings and renders it as text for
 * diagnostics.
 */
package flex.services.config;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Application specific configuration.
 * 
 * 
 */
public class ApplicationConfiguration
{
    //--------------------------------------------------------------------------
    // Member variables
    //--------------------------------------------------------------------------

    private boolean productionMode = true;
    
    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------

    public ApplicationConfiguration()
    {
    }

    //--------------------------------------------------------------------------
    // Properties
    //--------------------------------------------------------------------------

    public boolean isProductionMode()
    {
        // Defaults to true, so Configurator.init runs its production-mode wildcard warnings unless
        // setProductionMode(false) is called before those checks.
        return productionMode;
    }

    public void setProductionMode(boolean productionMode)
    {
        this.productionMode = productionMode;
    }

    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------

    public String toString()
    {
        // Produces two lines, a heading and "productionMode = true" or "= false", each ended by
        // the platform line separator.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("ApplicationConfiguration:");
        pw.println("productionMode = " + productionMode);
        return sw.toString();
    }    
}
