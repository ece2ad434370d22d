package flex.compiler;

import flex.compiler.parser.LineNumberComparator;
import flex.compiler.parser.LineNumberMapped;
import flex.compiler.parser.Method;
import flex.compiler.parser.MxmlDocument;
import flex.compiler.parser.Operation;
import flex.compiler.parser.RemoteObject;
import flex.compiler.parser.Service;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import macromedia.asc.ActionScriptCompiler;
import macromedia.asc.AsActionsContainerInfo;
import macromedia.asc.AsError;

/**
 * Extends the ASC compiler so we can override the reporting of errors, since the
 * normal reporting will pass info on the generated class, when we really want to
 * report it as a problem with the actionscript embedded in the MXML so that we get
 * the XML line numbers in the report.
 *
 */
public final class MxmlActionScriptCompiler extends ActionScriptCompiler
{
    private MessageHandler messageHandler;
    private int startLine;
    private Map mxmlDocuments;
    private boolean keepGenerated;
    /**
     * Hash codes of errors already reported; null means no filtering.
     */
    private Set alreadyReported = null;

    /**
     * Creates a new compiler that maps reported errors back to the given mxml documents.
     * The generated code starts at startLine.
     */
    public MxmlActionScriptCompiler(int playerVersion, AsActionsContainerInfo info, int actionType,
        int compileFlags, int startLine, Map mxmlDocuments)
    {
        // Adds flag 0x2000000 to the caller's flags.
        super(playerVersion, info, actionType, compileFlags | kCompileWideFormats, 2);
        this.startLine = startLine;
        this.mxmlDocuments = mxmlDocuments;
        messageHandler = MessageHandler.getThreadLocalMessageHandler();
    }

    private static void addAll(Collection addTo, Collection addFrom)
    {
        for (Iterator iter = addFrom.iterator(); iter.hasNext();)
        {
            addTo.add(iter.next());
        }
    }

    public void setErrorReportFilter(Set reported)
    {
        alreadyReported = reported;
    }

    /**
     * Collects every mxml element with line information, sorted by LineNumberComparator, for use
     * by mapLineNumber.
     */
    private static Set getLineNumberMapped(MxmlDocument mxmlDocument)
    {
        Set result = new TreeSet(new LineNumberComparator());

        addAll(result, mxmlDocument.baseEvents);
        addAll(result, mxmlDocument.events);
        addAll(result, mxmlDocument.ids.values());
        addAll(result, mxmlDocument.models);
        addAll(result, mxmlDocument.scripts);
        for (Iterator serviceIterator = mxmlDocument.services.iterator(); serviceIterator.hasNext();)
        {
            Service service = (Service) serviceIterator.next();
            if (service.faultHandler != null)
                result.add(service.faultHandler);
            if (service.resultHandler != null)
                result.add(service.resultHandler);
            for (Iterator operationIterator = service.operations.values().iterator(); operationIterator.hasNext();)
            {
                Operation operation = (Operation) operationIterator.next();
                if (operation.faultHandler != null)
                    result.add(operation.faultHandler);
                if (operation.resultHandler != null)
                    result.add(operation.resultHandler);
            }
        }
        for (Iterator remoteObjectIterator = mxmlDocument.remoteObjects.iterator(); remoteObjectIterator.hasNext();)
        {
            RemoteObject remoteObject = (RemoteObject) remoteObjectIterator.next();
            if (remoteObject.faultHandler != null)
                result.add(remoteObject.faultHandler);
            if (remoteObject.resultHandler != null)
                result.add(remoteObject.resultHandler);
            for (Iterator methodIterator = remoteObject.methods.values().iterator(); methodIterator.hasNext();)
            {
                Method method = (Method) methodIterator.next();
                if (method.faultHandler != null)
                    result.add(method.faultHandler);
                if (method.resultHandler != null)
                    result.add(method.resultHandler);
            }
        }
        addAll(result, mxmlDocument.validators.values());
        return result;
    }

    public void showWarning(int warningCode)
    {
        messageHandler.warning(warningCode, 0, "", "");
    }

    public void reportError(AsError asError)
    {
        // Errors whose hash code is already in the filter set are dropped, so an error reported in
        // an earlier pass is not repeated.
        if (alreadyReported != null)
        {
            Integer hash = new Integer(asError.hashCode());
            if (alreadyReported.contains(hash))
                return;
            alreadyReported.add(hash);
        }

        String path = asError.getFileName();
        if (path == null && m_acInfo != null)
            path = m_acInfo.getModuleName();

        // Errors in "X-generated.as" are reported against "X.mxml", the key under which the
        // document is looked up.
        if (path != null && path.endsWith("-generated.as"))
            path = path.substring(0, path.length() - "-generated.as".length()) + ".mxml";

        int line = asError.getLineNumber();

        MxmlDocument mxmlDocument = (MxmlDocument) mxmlDocuments.get(path);
        if (mxmlDocument != null)
        {
            path = mxmlDocument.path;
            // The error line is offset by startLine before mapping because the generated code
            // begins there.
            line = mapLineNumber(mxmlDocument, startLine + asError.getLineNumber());
        }
        else if (path != null && path.startsWith("synthetic: "))	// Do not report problems in synthetic sources as user errors
        {
            // A null path keeps errors in synthetic sources from being shown as errors in a user's
            // file.
            path = null;
        }
        rewriteErrorMessage(asError, path);

        if (mxmlDocument != null && path != null && keepGenerated)
        {
            // If we have file and line of both mxml and generated as, report location as
            // mxml file and line, and generated as line
            String actionScriptPath = path;
            // Gets back the generated file name: "a/B.mxml" becomes "a/B-generated.as".
            int index = path.lastIndexOf(".mxml");
            if (index > 0)
            {
                actionScriptPath = path.substring(0, index) + "-generated.as";
            }

            if (asError.isWarningOnly())
            {
                // The generated-file line is given one-based, as getLineNumber plus one.
                messageHandler.warning(asError.getErrorCode(), line, path, asError.getLineNumber() + 1, actionScriptPath,
                                           asError.getErrorMessage());
            }
            else
            {
                messageHandler.error(asError.getErrorCode(), line, path, asError.getLineNumber() + 1, actionScriptPath,
                                           asError.getErrorMessage());
            }
        }
        else
        {

            if (asError.isWarningOnly())
            {
                messageHandler.warning(asError.getErrorCode(), line, path, asError.getErrorMessage());
            }
            else
            {
                messageHandler.error(asError.getErrorCode(), line, path, asError.getErrorMessage());
            }
        }

    }

    /**
     * For error 1145 reported in an mxml file, appends a hint to define
     * ActionScript classes in their own files.
     */
    private void rewriteErrorMessage(AsError asError, String path)
    {
        // Only applies when the path still names an mxml file, not to plain ActionScript files or
        // null paths.
        if (asError.getErrorCode() == 1145 && path != null && path.lastIndexOf(".mxml") > 0)
        {
            asError.setErrorMessage(asError.getErrorMessage() + "  To define a new ActionScript class, " +
                "write the class in it's own file and place the file in the ASCLASSPATH.");
        }
    }

    // Given a line number in an mxml document and a line number in a class generated from that mxml document, attempts to
    // map the class line number back to an xml line number, utilizing information about the mxml element types and the line number information
    // stored in the xml file
    public static int mapLineNumber(MxmlDocument mxmlDocument, int classLineNumber)
    {
        int xmlLineNumber = classLineNumber;

        // The set is rebuilt on every call.
        Set mapped = getLineNumberMapped(mxmlDocument);
        Iterator iterator = mapped.iterator();
        LineNumberMapped target = null;
        // Entries are in line order, so the last entry starting at or before the class line is
        // kept.
        while (iterator.hasNext())
        {
            LineNumberMapped lineNumberMapped = (LineNumberMapped) iterator.next();
            // Skip entries without an xml line number
            if (lineNumberMapped.getXmlLineNumber() > 0 && classLineNumber >= lineNumberMapped.getClassLineNumber())
            {
                target = lineNumberMapped;
            }
        }

        // If we find a target, compute which xml line number the class line number
        // corresponds to
        if (target != null)
        {
            xmlLineNumber = target.getXmlLineNumber();
            if (target.shouldAllowXmlLineOffset())
            {
                // Entries that allow an offset keep the distance inside the element: xml line 10
                // at class line 40 maps class line 43 to xml line 13.
                xmlLineNumber += (classLineNumber - target.getClassLineNumber());
            }
        }

        // With no matching entry the class line number is returned unchanged.
        return xmlLineNumber;
    }

    public void setKeepGenerated(boolean keepGenerated)
    {
        this.keepGenerated = keepGenerated;
    }
}
