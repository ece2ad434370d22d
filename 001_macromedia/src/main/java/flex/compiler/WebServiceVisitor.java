/*
 * Builds the ActionScript setup code that creates each web service declared on an MXML document,
 * wires up its handlers and operations, and adds that code to the document as one script.
 * doServices writes the text into a StringBuffer and registers each service id in doc.ids. It also
 * hands every event handler the Script that will hold the text and the number of lines written
 * once that handler's body is in. For models used as operation requests, formatDataType walks
 * nested models and writes a __dataType line wherever xsiType finds an xsi:type in one of three
 * schema-instance namespaces.
 */
package flex.compiler;

import flex.compiler.parser.Model;
import flex.compiler.parser.MxmlDocument;
import flex.compiler.parser.Operation;
import flex.compiler.parser.Script;
import flex.compiler.parser.Service;
import flex.compiler.parser.XML;

import java.util.Iterator;
import java.util.Map;

import macromedia.util.StringUtils;

/**
 * Generates (and collects) the webservice API for document
 *
 */
public class WebServiceVisitor
{
    /**
    * Generates the script code needed to create web service components
    * and adds it to the document
    */
    public void doServices(MxmlDocument doc)
    {
        // With no services the method returns before changing startupCode, ids or scripts, so no
        // setup function or call is generated.
        if (doc.services.isEmpty())
            return;

        // Dots in the class name become underscores, so a class named a.b.Main gives the function
        // name _a_b_Main_webServiceSetup.
        String functionName = "_" + StringUtils.substitute(doc.getClassName(), ".", "_") + "_webServiceSetup";
        // With no configuration the Log argument is always null; otherwise the debugging
        // configuration's proxy flag decides it.
        boolean debug = doc.stage.config == null ? false : doc.stage.config.getDebuggingConfiguration().webServiceProxyDebug(); 
        // Startup code calls only the first function; any later chunk is reached through the call
        // chained in at its predecessor's end.
        doc.startupCode.append("\t\t"+functionName+"();\n");
        // A single Script is shared by every handler of every service, so each line count recorded
        // below is a position in this one combined text.
        Script script = new Script(true);
        StringBuffer scriptText = new StringBuffer();
        // Counts the continuation functions opened so far; zero means code is still going into the
        // first function.
        int functionCount = 0;
        scriptText.append("\tfunction " + functionName + "():Void\n\t{\n");
        for (Iterator i = doc.services.iterator(); i.hasNext(); )
        {
            Service service = (Service)i.next();
            doc.ids.put(service.id, service);
            scriptText.append("\t\t");
            scriptText.append(service.id);
            // Arguments follow this order: this._url, WSDL URL, log, proxy URL, this, direct,
            // service, port, makeObjectsBindable, useProxy.
            scriptText.append(" = new mx.servicetags.Service(this._url, ");

            // The WSDL URL is passed only when there is no serviceName; with a serviceName, that
            // name is appended to the proxy URL instead.
            if (service.serviceName == null && service.wsdlURL != null)
            {
                scriptText.append("\"");
                scriptText.append(service.wsdlURL);
                scriptText.append("\"");
            }
            else
                scriptText.append("null");
            scriptText.append(", ");

            if (debug)
                scriptText.append("new mx.services.Log(1, \"WebService\")");
            else
                scriptText.append("null");
            scriptText.append(", ");

            if (service.useProxy) {
                // proxyUrl goes in unquoted as an expression and serviceName as a string literal,
                // so proxyUrl P with serviceName Foo yields P + "/Foo".
                scriptText.append(service.proxyUrl);
                if (service.serviceName != null) {
                    scriptText.append(" + \"/");
                    scriptText.append(service.serviceName);
                    scriptText.append("\"");
                }
            }
            else
                scriptText.append("null");
            scriptText.append(", this");
            scriptText.append(", null"); //direct
            if (service.service != null)
            {
                scriptText.append(", \"");
                scriptText.append(service.service);
                scriptText.append("\"");
            }
            else
                scriptText.append(", null");

            if (service.port != null)
            {
                scriptText.append(", \"");
                scriptText.append(service.port);
                scriptText.append("\"");
            }
            else
                scriptText.append(", null");


            scriptText.append(", null"); //makeObjectsBindable
            // Java's boolean concatenation writes the literal true or false.
            scriptText.append(", "+service.useProxy); //useProxy
            scriptText.append(");\n");
            scriptText.append("\t\t");
            scriptText.append(service.id);
            scriptText.append(".__name = \"");
            scriptText.append(service.id);
            scriptText.append("\";\n");

            if (service.faultHandler != null) {
                scriptText.append("\t\t");
                scriptText.append(service.id);
                scriptText.append(".__faultHandler = function(event) {\n");
                scriptText.append(service.faultHandler.getEventHandlerText());
                scriptText.append("\n");
                // The count is taken after the handler body and its newline but before the closing
                // brace.
                service.faultHandler.setClassLineNumber(StringUtils.countLines(scriptText.toString()));
                service.faultHandler.setScript(script);
                scriptText.append("}\n");
            }

            if (service.loadHandler != null) {
                scriptText.append("\t\t");
                scriptText.append(service.id);
                scriptText.append(".__loadHandler = function() {\n");
                scriptText.append(service.loadHandler.getEventHandlerText());
                scriptText.append("\n");
                service.loadHandler.setClassLineNumber(StringUtils.countLines(scriptText.toString()));
                service.loadHandler.setScript(script);
                scriptText.append("}\n");
            }

            scriptText.append("\t\t");
            scriptText.append(service.id);
            // A result handler is always emitted; without a user handler it falls back to tracing
            // a warning along with the returned result.
            scriptText.append(".__resultHandler = function(event)\n\t\t{\n\t\t\t");


            if (service.resultHandler != null){
                scriptText.append(service.resultHandler.getEventHandlerText());
                scriptText.append("\n");
                service.resultHandler.setClassLineNumber(StringUtils.countLines(scriptText.toString()));
                service.resultHandler.setScript(script);
            }
            else
            {
                scriptText.append("trace(\"WARNING: no result handler was set for an operation that returned data.\");\n");
                scriptText.append("trace(\"WARNING: The operation just returned: \" + event.result);");
            }
                
                
            scriptText.append("\t\t}\n");
            
            if (service.showBusyCursor) {
                scriptText.append("\t\t");
                scriptText.append(service.id);
                scriptText.append(".__showBusyCursor = true;\n");
            }

            // A single op variable is declared per service and reassigned for each of its
            // operations.
            if (!service.operations.isEmpty())
            {
                scriptText.append("\t\t"); //var op;
                scriptText.append("var op;\n");

                for (Iterator j = service.operations.values().iterator(); j.hasNext(); )
                {
                    Operation operation = (Operation)j.next();
                    scriptText.append("\t\t"); //op =
                    scriptText.append("op = ");
                    scriptText.append(service.id);
                    scriptText.append(".");
                    scriptText.append(operation.name);
                    scriptText.append(".operation;\n");
                    scriptText.append("\t\t"); //.setConcurrency(
                    scriptText.append("op.setConcurrency(");
                    scriptText.append(operation.concurrency);
                    scriptText.append(");\n");

                    if (operation.showBusyCursor != null) {
                        scriptText.append("\t\t"); //.__showBusyCursor =
                        scriptText.append("op.__showBusyCursor = ");
                        // Boolean.valueOf yields true only for the text "true" in any letter case;
                        // any other non-null value writes false.
                        scriptText.append(Boolean.valueOf(operation.showBusyCursor).booleanValue());
                        scriptText.append(";\n");
                    }

                    if (operation.resultFormat != null) {
                        scriptText.append("\t\t"); //.setResultFormat(
                        scriptText.append("op.setResultFormat(\"");
                        scriptText.append(operation.resultFormat);
                        scriptText.append("\");\n");
                    }

                    if (operation.resultHandler != null) {
                        scriptText.append("\t\t"); //.onResult =
                        scriptText.append("op.onResult = function(event) {\n");
                        scriptText.append(operation.resultHandler.getEventHandlerText());
                        scriptText.append("\n");
                        operation.resultHandler.setClassLineNumber(StringUtils.countLines(scriptText.toString()));
                        operation.resultHandler.setScript(script);
                        scriptText.append("}\n");
                    }



                    if (operation.faultHandler != null) {
                        scriptText.append("\t\t"); //.onFault =
                        scriptText.append("op.onFault = function(event) {\n");
                        scriptText.append(operation.faultHandler.getEventHandlerText());
                        scriptText.append("\n");
                        operation.faultHandler.setClassLineNumber(StringUtils.countLines(scriptText.toString()));
                        operation.faultHandler.setScript(script);
                        scriptText.append("\n}\n");
                    }

                    // A non-null request model is written out as op.request before the call is
                    // made.
                    if (operation.myRequest != null) //post case
                    {
                        Model req = operation.myRequest;
                        if (req instanceof XML)  //xml case
                        {
                            String literalXML = ((XML)req).getLiteralXML();
                            scriptText.append("\t\t"); //.request =
                            scriptText.append("op.request = "); 
                            // The literal XML is wrapped in an __mxml root element, so several
                            // top-level elements still form one document for asCreateXML.
                            scriptText.append(FacelessComponentVisitor.asCreateXML("<__mxml>"+literalXML+"</__mxml>"));
                            scriptText.append(";\n");
                        }
                        else
                        {
                            // A non-empty model is built through FacelessComponentVisitor; an
                            // empty one becomes a plain Object.
                            if (!req.isEmpty())
                            {
                                FacelessComponentVisitor visitor = new FacelessComponentVisitor();
                                scriptText.append( visitor.instantiateComponent(req, "op.request", doc, false, true));
                            }
                            else
                            {
                                scriptText.append("\t\top.request = new Object();\n");
                            }

                            // Only properties whose values are themselves models get data-type
                            // annotations; scalar values are skipped here.
                            Iterator it = req.orderedPropertyNames();
                            while(it.hasNext())
                            {
                                String name = (String) it.next();
                                Object prop = req.getProperty(name);
                                if (prop instanceof Model)
                                {
                                    formatDataType(scriptText, "op.request."+name, (Model)prop);
                                }
                            }
                        }
                    }
                }
            }
            // split the setup code into a chained function every 100 lines
            if (StringUtils.countLines(scriptText.toString())/100 > functionCount)
            {
                // The split check runs only after each whole service, so one function can exceed
                // 100 lines. For example, once the text reaches 100 lines, 100/100 = 1 > 0, so
                // this function calls _X_webServiceSetup1 and closes, and a new one opens. The
                // next split comes at 200 lines. Pre-increment makes the call and the new
                // definition share one number.
                scriptText.append("\t\t" + functionName + ++functionCount + "();\n\t}\n\n");
                scriptText.append("\tfunction " + functionName + functionCount + "():Void\n\t{\n");
            }

        }
        // This closes whichever function is still open, the first or the last chained one.
        scriptText.append("\t}\n");
        script.setText(scriptText.toString());
        // The whole generated text, split or not, is added to the document as one script.
        doc.scripts.add(script);
    }

    /**
     * xsiType checks these schema-instance namespaces in this order, 1999 first.
     */
    public static String XSI_URI_1999 = "http://www.w3.org/1999/XMLSchema-instance";
    public static String XSI_URI_2000 = "http://www.w3.org/2000/10/XMLSchema-instance";
    public static String XSI_URI_2001 = "http://www.w3.org/2001/XMLSchema-instance";

    public static String XSI_TYPE = "type";

    /**
     * Returns the first xsi:type value found across the three namespaces, or null if none of them
     * holds one.
     */
    private String xsiType(Model model)
    {
        String xsiType = null;
        if ((xsiType =(String) model.getProperty(XSI_URI_1999, XSI_TYPE)) != null)
            return xsiType;

        if ((xsiType =(String) model.getProperty(XSI_URI_2000, XSI_TYPE)) != null)
            return xsiType;

        if ((xsiType =(String) model.getProperty(XSI_URI_2001, XSI_TYPE)) != null)
            return xsiType;

            
        return xsiType;
    }

    /**
     * For a model found at path name, writes a __dataType assignment if it carries an xsi:type. It
     * then recurses into each child model, extending the path, so a child b of child a under
     * op.request is annotated as op.request.a.b.
     */
    private void formatDataType(StringBuffer script, String name, Model model)
    {
        String xsiType = xsiType(model);
        if (xsiType != null) {
            script.append("   ");
            script.append(name);
            script.append(".__dataType = ");
            script.append("new mx.services.DataType(\"");
            script.append(xsiType);
            script.append("\","); 
            // The DataType is built from the xsi:type text plus the fixed ANY_TYPE and "internal"
            // arguments.
            script.append("mx.services.DataType.ANY_TYPE, \"internal\");\n");
        }

        // iterate over all the properties of this ID and get the children
        for (Iterator iter = model.properties(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            String propertyName = (String)entry.getKey();
            Object propertyValue = entry.getValue();

            // Non-model values end the walk on that branch, so recursion depth matches the nesting
            // of the request model.
            if (propertyValue instanceof Model)
            {
                formatDataType(script, name + "." + propertyName, (Model)propertyValue);
            }
        }
    }
}
