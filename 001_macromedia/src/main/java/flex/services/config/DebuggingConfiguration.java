/*
 * Holds sixteen independent boolean switches, each with a getter named after the switch and a
 * setter, plus a toString that lists them all. Every field starts false except
 * showDeprecationWarnings, so a new instance turns on deprecation warnings and nothing else.
 * Setters store values as given, and this class enforces no link between switches, such as
 * showAllWarnings against the narrower warning switches.
 */
package flex.services.config;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Debugging switches. Production mode turns all of them off except deprecation warnings.
 */
public class DebuggingConfiguration
{
    //--------------------------------------------------------------------------
    // Member variables
    //--------------------------------------------------------------------------

    private boolean processDebugQueryParams;
    /**
     * Both default to false, so with an unchanged instance no request can obtain a debug or
     * profiling SWF.
     */
    private boolean generateDebugSwfs;
    private boolean generateProfileSwfs;
    /**
     * Both default to false, so generated ActionScript and server-compiled SWFs are not kept
     * unless configured.
     */
    private boolean keepGeneratedAs;
    private boolean keepGeneratedSwfs;
    /**
     * The three tracing switches are separate, so tracing of the web service proxy, the HTTP
     * service proxy and remote objects can each be turned on alone.
     */
    private boolean webServiceProxyDebug;
    private boolean httpServiceProxyDebug;
    private boolean remoteObjectsDebug;
    /**
     * The four error-reporting switches all default to false, so stack traces, source lines, error
     * logging and compile reports are each off until set.
     */
    private boolean showStacktrace;
    private boolean showSourceInCompilerErrors;
    private boolean logCompilerErrors;
    private boolean createCompileReport;
    /**
     * Binding, override and all-warnings switches default to false; only deprecation warnings
     * start enabled.
     */
    private boolean showBindingWarnings;
    private boolean showOverrideWarnings;
    /**
     * The only switch initialised to true; the empty constructor leaves every field at its initial
     * value.
     */
    private boolean showDeprecationWarnings = true;
    private boolean showAllWarnings;

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------

    public DebuggingConfiguration()
    {
    }

    //--------------------------------------------------------------------------
    // Properties
    //--------------------------------------------------------------------------

    /**
     * Honour the debugging query parameters of a request.
     */
    public boolean processDebugQueryParams()
    {
        // The getters have no get or is prefix, so JavaBeans introspection sees each switch as a
        // write-only property with only its setter.
        return processDebugQueryParams;
    }

    /**
     * Like every setter here, it changes only its own field and has no effect on any other switch.
     */
    public void setProcessDebugQueryParams(boolean processDebugQueryParams)
    {
        this.processDebugQueryParams = processDebugQueryParams;
    }

    /**
     * Let requests ask for debug SWFs.
     */
    public boolean generateDebugSwfs()
    {
        return generateDebugSwfs;
    }

    public void setGenerateDebugSwfs(boolean generateDebugSwfs)
    {
        this.generateDebugSwfs = generateDebugSwfs;
    }

    /**
     * Let requests ask for profiling SWFs.
     */
    public boolean generateProfileSwfs()
    {
        return generateProfileSwfs;
    }

    public void setGenerateProfileSwfs(boolean generateProfileSwfs)
    {
        this.generateProfileSwfs = generateProfileSwfs;
    }

    /**
     * Keep the ActionScript generated from MXML.
     */
    public boolean keepGeneratedAs()
    {
        return keepGeneratedAs;
    }

    public void setKeepGeneratedAs(boolean keepGeneratedAs)
    {
        this.keepGeneratedAs = keepGeneratedAs;
    }

    /**
     * Keep the SWFs compiled on the server.
     */
    public boolean keepGeneratedSwfs()
    {
        return keepGeneratedSwfs;
    }

    public void setKeepGeneratedSwfs(boolean keepGeneratedSwfs)
    {
        this.keepGeneratedSwfs = keepGeneratedSwfs;
    }

    /**
     * Trace the traffic of the web service proxy.
     */
    public boolean webServiceProxyDebug()
    {
        return webServiceProxyDebug;
    }

    public void setWebServiceProxyDebug(boolean webServiceProxyDebug)
    {
        this.webServiceProxyDebug = webServiceProxyDebug;
    }

    /**
     * Trace the traffic of the HTTP service proxy.
     */
    public boolean httpServiceProxyDebug()
    {
        return httpServiceProxyDebug;
    }

    public void setHttpServiceProxyDebug(boolean httpServiceProxyDebug)
    {
        this.httpServiceProxyDebug = httpServiceProxyDebug;
    }

    /**
     * Trace remote object calls.
     */
    public boolean remoteObjectsDebug()
    {
        return remoteObjectsDebug;
    }

    public void setRemoteObjectsDebug(boolean remoteObjectsDebug)
    {
        this.remoteObjectsDebug = remoteObjectsDebug;
    }

    /**
     * Show stack traces in the browser.
     */
    public boolean showStacktrace()
    {
        return showStacktrace;
    }

    public void setShowStacktrace(boolean showStacktrace)
    {
        this.showStacktrace = showStacktrace;
    }

    /**
     * Show the offending source lines in compiler errors.
     */
    public boolean showSourceInCompilerErrors()
    {
        return showSourceInCompilerErrors;
    }

    public void setShowSourceInCompilerErrors(boolean showSourceInCompilerErrors)
    {
        this.showSourceInCompilerErrors = showSourceInCompilerErrors;
    }

    /**
     * Log compiler errors.
     */
    public boolean logCompilerErrors()
    {
        return logCompilerErrors;
    }

    public void setLogCompilerErrors(boolean logCompilerErrors)
    {
        this.logCompilerErrors = logCompilerErrors;
    }

    /**
     * Write a report of each compile.
     */
    public boolean createCompileReport()
    {
        return createCompileReport;
    }

    public void setCreateCompileReport(boolean createCompileReport)
    {
        this.createCompileReport = createCompileReport;
    }

    /**
     * Show data binding warnings.
     */
    public boolean showBindingWarnings()
    {
        return showBindingWarnings;
    }

    public void setShowBindingWarnings(boolean showBindingWarnings)
    {
        this.showBindingWarnings = showBindingWarnings;
    }

    /**
     * Show warnings about overridden members.
     */
    public boolean showOverrideWarnings()
    {
        return showOverrideWarnings;
    }

    public void setShowOverrideWarnings(boolean showOverrideWarnings)
    {
        this.showOverrideWarnings = showOverrideWarnings;
    }

    /**
     * Show warnings about deprecated members.
     */
    public boolean showDeprecationWarnings()
    {
        return showDeprecationWarnings;
    }

    public void setShowDeprecationWarnings(boolean showDeprecationWarnings)
    {
        this.showDeprecationWarnings = showDeprecationWarnings;
    }

    /**
     * Show every compiler warning.
     */
    public boolean showAllWarnings()
    {
        return showAllWarnings;
    }

    public void setShowAllWarnings(boolean showAllWarnings)
    {
        this.showAllWarnings = showAllWarnings;
    }

    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------

    public String toString()
    {
        // Lines follow the field declaration order, one 'name = value' per switch; a new switch is
        // not listed unless a line is added here.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("DebuggingConfiguration:");
        pw.println("processDebugQueryParams = " + processDebugQueryParams);
        pw.println("generateDebugSwfs = " + generateDebugSwfs);
        pw.println("generateProfileSwfs = " + generateProfileSwfs);
        pw.println("keepGeneratedAs = " + keepGeneratedAs);
        pw.println("keepGeneratedSwfs = " + keepGeneratedSwfs);
        pw.println("webServiceProxyDebug = " + webServiceProxyDebug);
        pw.println("httpServiceProxyDebug = " + httpServiceProxyDebug);
        pw.println("remoteObjectsDebug = " + remoteObjectsDebug);
        pw.println("showStacktrace = " + showStacktrace);
        pw.println("showSourceInCompilerErrors = " + showSourceInCompilerErrors);
        pw.println("logCompilerErrors = " + logCompilerErrors);
        pw.println("createCompileReport = " + createCompileReport);
        pw.println("showBindingWarnings = " + showBindingWarnings);
        pw.println("showOverrideWarnings = " + showOverrideWarnings);
        pw.println("showDeprecationWarnings = " + showDeprecationWarnings);
        pw.println("showAllWarnings = " + showAllWarnings);
        // No flush is needed, because PrintWriter passes each write straight to the StringWriter.
        return sw.toString();
    }
}
