/*
 * Generates the ActionScript that creates an MXML document's remote objects and adds it to the
 * document as one script. doServices adds a call to a setup function to the startup code and
 * registers each remote object by id. For each object, useFlashRemoting writes the construction
 * statements into the setup body and the result and fault handler methods into a separate helper
 * buffer. The helper methods are placed before the setup body in the final text, so handler line
 * numbers counted in the helper buffer hold for the whole script. Responder names come from the
 * counter mc, which this instance never resets.
 */
package flex.server.j2ee.remote;

import flex.compiler.FacelessComponentVisitor;
import flex.compiler.parser.Method;
import flex.compiler.parser.Model;
import flex.compiler.parser.MxmlDocument;
import flex.compiler.parser.RemoteObject;
import flex.compiler.parser.Script;

import java.util.Iterator;

import macromedia.util.StringUtils;

public class RemoteObjectVisitor
{
	/**
	 * Source of responder names resp0, resp1, and so on. One number is drawn per remote object and
	 * one per method, whether or not that method gets a responder.
	 */
	private int mc = 0;
	
	/**
	 * Does nothing when the document declares no remote objects, so no setup call or script is
	 * added.
	 */
	public void doServices(MxmlDocument doc)
	{
		if (doc.remoteObjects.isEmpty())
		{
			return;
		}

        // Example: class name a.b.App gives the function name _a_b_App_remoteObjectSetup.
        String functionName = new StringBuffer().append("_")
        	.append(StringUtils.substitute(doc.getClassName(), ".", "_"))
        	.append("_remoteObjectSetup").toString();
        
        // Debug code is generated only when the stage, its configuration and the remote objects
        // debug flag are all present and set.
        boolean debug = false;
        if (doc.stage != null && doc.stage.config != null && 
        		doc.stage.config.getDebuggingConfiguration().remoteObjectsDebug())
		{
        	debug = true;
		}
		
		// Startup code calls only the first setup function; each later numbered function is called
		// from the end of the one before it.
		doc.startupCode.append(new StringBuffer()
        	.append("\t\t")
        	.append(functionName)
        	.append("();\n").toString());
        // Write out the function instantiating all remote objects
		Script script = new Script(true);
        
		StringBuffer body = new StringBuffer();
		StringBuffer helperFunctions = new StringBuffer();
		int functionCount = 0;
        
        body.append(new StringBuffer()
			.append("\tfunction ")
			.append(functionName)
			.append("():Void\n\t{\n")
			.toString());
        
		for (Iterator iterator = doc.remoteObjects.iterator(); iterator.hasNext();) {
			RemoteObject rObj = (RemoteObject) iterator.next();
			doc.ids.put(rObj.id, rObj);

            if (debug)
            {
	            doc.constructorCode.append("\t\tmx.remoting.debug.NetDebug.initialize();\n");
            }

			// Writes this object's statements into body and its handler methods into
			// helperFunctions.
			useFlashRemoting(rObj, doc, script, body, debug, helperFunctions );
			
			// Split the setup code into chained functions every 100 lines.
            if (StringUtils.countLines(body.toString())/100 > functionCount)
            {
            	// The check runs after each whole object. When the body's line count reaches the
            	// next multiple of 100, the current function ends with a call to the next numbered
            	// one, which is then opened. Example: at 230 lines with functionCount 1, 230/100 =
            	// 2 > 1, so the body gets a call to ..._remoteObjectSetup2 and a new function of
            	// that name. A function can therefore exceed 100 lines.
            	body.append(new StringBuffer()
					.append("\t\t")
					.append(functionName)
					.append(++functionCount)
					.append("();\n\t}\n\n")
					.toString());

            	body.append(new StringBuffer()
					.append("\tfunction ")
					.append(functionName)
					.append(functionCount)
					.append("():Void\n\t{\n")
					.toString());
            }
			
		}
		// Closes whichever setup function is still open.
		body.append("\t}\n");
		// Putting the body after the helpers keeps the handlers' recorded line numbers matching
		// the final script text.
		helperFunctions.append(body.toString());
		
		script.setText(helperFunctions.toString());
		doc.scripts.add(script);
	}
	
	/**
	 * Writes one remote object into st. First comes an object-level responder, then the
	 * mx.remoting.RemoteObject construction and its property assignments, then each method's
	 * operation function, request and optional responder. Handler bodies become private methods in
	 * helperFunctions, named after the responder.
	 */
	private void useFlashRemoting( RemoteObject  rObj, MxmlDocument doc, Script script, StringBuffer st, boolean debug, StringBuffer helperFunctions )
	{
		String responder = null;
		if (!doc.stage.remoteAllowUrlOverride)
		{
            // Reset the gateway url when url overrides are not allowed.
            st.append("\t\tmx.remoting.NetServices.setGatewayUrl(undefined);\n");
		}
        // Now add a responder.
        int respIndex = mc++;
        // Example: with mc at 4 the responder is resp4 and its helpers are _resp4_result and
        // _resp4_fault.
        responder = new StringBuffer().append("resp").append(respIndex).toString();
        String resultHelperName = new StringBuffer().append("_").append(responder).append("_result").toString();
		String faultHelperName = new StringBuffer().append("_").append(responder).append("_fault").toString();
		st.append("\t\tvar ")
			.append(responder)
			.append(":")
			.append(rObj.responderClass)
			.append(" = new ")
			.append(rObj.responderClass)
			.append("(this, ");
		// With debugging on, a result helper is named even without a result handler, so returned
		// data can be traced.
		if (rObj.resultHandler == null && !debug)
			{
			st.append("null")
			.append(", ");
		} else {
			st.append("\"")
				.append(resultHelperName)
				.append("\"")
				.append(", ");
		}
		if (rObj.faultHandler != null) {
			st.append("\"")
				.append(faultHelperName)
				.append("\"");
		} else {
			st.append("null");
		}
		st.append(");\n");
		
		// This repeats the condition used above, so a helper name given to the responder
		// constructor always gets a matching method, and otherwise onResult is cleared.
		if (rObj.resultHandler == null && !debug)
		{
            st.append("\t\t")
            .append(responder)
            .append(".onResult = null;\n");
		} else {
            helperFunctions.append("\n\tprivate function ");
            helperFunctions.append(resultHelperName);
            helperFunctions.append("(event:mx.rpc.ResultEvent) {\n\t\t");
            if (rObj.resultHandler != null)
            {
                helperFunctions.append(rObj.resultHandler.getEventHandlerText());
            }
            else if (debug)
            {
                helperFunctions.append("if (event.result != null) {\n");
                helperFunctions.append(
                        "trace(\"WARNING: no result handler was set for a method that returned data.\");\n");
                helperFunctions.append(
                        "trace(\"WARNING: The method just returned: \" + event.result);\n");
                helperFunctions.append("}\n");
            }
            helperFunctions.append("\n");
            if (rObj.resultHandler != null)
            {
	            // The line count is taken after the handler text but before the closing brace. It
	            // is stored on the handler together with the script that holds it.
	            rObj.resultHandler.setClassLineNumber(StringUtils.countLines(
	                    helperFunctions.toString()));
	            rObj.resultHandler.setScript(script);
            }
            helperFunctions.append("\t}\n");

		}
		if (rObj.faultHandler != null)
		{
			helperFunctions.append("\n\tprivate function ");
			helperFunctions.append(faultHelperName);
			helperFunctions.append("(event:mx.rpc.FaultEvent) {\n\t\t");
			helperFunctions.append(rObj.faultHandler.getEventHandlerText());
			helperFunctions.append("\n");
			// As for the result handler, this records where the fault handler text ends within the
			// script.
			rObj.faultHandler.setClassLineNumber(StringUtils.countLines(helperFunctions.toString()));
			rObj.faultHandler.setScript(script);
			helperFunctions.append("\t}\n");

        } else {
            st.append("\t\t")
            .append(responder)
            .append(".onFault = null;\n");
		}
		
		st.append("\t\t")
			.append(rObj.id)
			.append(" = new mx.remoting.RemoteObject(");
		
   		// Example: endpoint gw with name Svc emits gw + "/Svc". The endpoint is written as an
   		// expression, not quoted; the slash is added only when the endpoint text does not already
   		// end with one.
   		String gatewayUrl = rObj.endpointUrl;
   		
   		if (gatewayUrl != null)
   		{
   			if (rObj.name != null)
			{
   				StringBuffer urlBuf = new StringBuffer(gatewayUrl);
   				urlBuf.append(" + \"");
   				if (!gatewayUrl.endsWith("/"))
				{
   					urlBuf.append("/");
				}
   				urlBuf.append(rObj.name);
   				urlBuf.append("\"");
            	gatewayUrl = urlBuf.toString();
			}
            st.append(gatewayUrl).append(", ");
		} else {
            st.append("null, ");
		}
        
		String serviceName;
        // The service name is the name attribute when set, otherwise the source.
        if (rObj.name != null)
		{
            serviceName = rObj.name;
        } else {
            serviceName = rObj.source;
		}
	    st.append("\"").append(serviceName).append("\", ");
			
		if (responder != null)
		{
			st.append(responder)
				.append(", ");
		} else {
			st.append("null, ");
		}
		// After the responder come a fixed null and a log argument: a Log with level 1 when
		// debugging, otherwise null.
		st.append("null, ");
		if (debug)
		{
			st.append("new mx.services.Log(1, \"RemoteObject_AMF\")").append(");\n");
		}
		else
		{
			st.append("null").append(");\n");
		}
		
		if (debug)
        {
        	st.append("\t\t").append(rObj.id)
        	   .append(   ".connection.updateConfig(mx.remoting.debug.NetDebugConfig.getRealDefaultNetDebugConfig());\n");
        }
			
		// Every object gets __name, __concurrency and __parentDocument. __showBusyCursor and the
		// service type are written only when they are set.
		st.append("\t\t")
			.append(rObj.id)
			.append(".__name = \"")
			.append(rObj.id)
			.append("\";\n");
		
		if (rObj.showBusyCursor) 
		{
			st.append("\t\t")
				.append(rObj.id)
				.append(".__showBusyCursor = true;\n");
		}
		st.append("\t\t")
			.append(rObj.id)
			.append(".__concurrency = ")
			.append(rObj.defaultConcurrency)
			.append(";\n");
			
		st.append("\t\t")
			.append(rObj.id)
			.append(".__parentDocument = this;\n");
		
		if (rObj.type != null)
		{
			st.append("\t\t")
			  .append(rObj.id)
			  .append(new StringBuffer()
			  		.append("._setServiceType(\"")
					.append(rObj.type)
					.append("\");\n")
					.toString());
		}
		// Stop here if no methods are defined. 
		// nothing more to do
		if (rObj.methods.isEmpty())
		{
			// An object without methods keeps only its object-level responder.
			return;
		}

		Method method; 
		for (Iterator methodIterator = rObj.methods.values().iterator(); methodIterator.hasNext();)
		{
			method = (Method)methodIterator.next();
					
			// A new number is drawn for every method, even one without handlers.
			respIndex = mc++;
			responder = new StringBuffer().append("resp").append(respIndex).toString();

			st.append("\t\t")
				.append(rObj.id)
				.append(".")
				.append(method.name)
				.append(" = ");
				
			st.append(rObj.id)
				.append(".__makeOpFunc(\"")
				.append(method.name)
				.append("\");\n");
				
			// A non-empty request model is generated by FacelessComponentVisitor with the method's
			// request as its target. An empty model becomes a plain new Object().
			if (method.myRequest != null)
			{
				Model req = method.myRequest;
				if (!req.isEmpty())
				{
					st.append(new FacelessComponentVisitor().instantiateComponent(req, 
								new StringBuffer().append(rObj.id)
									.append(".")
									.append(method.name)
									.append(".request").toString(), doc, false, true));
				} else {
					st.append("\t\t")
						.append(rObj.id)
						.append(".")
						.append(method.name)
						.append(".request = new Object();\n");
				}
			}

			// A method responder is created and attached with setResponder only when the method
			// has a result or fault handler. A missing handler leaves onResult or onFault null.
			if (method.resultHandler != null || method.faultHandler != null) 
			{
				resultHelperName = new StringBuffer().append("_").append(responder).append("_result").toString();
				faultHelperName = new StringBuffer().append("_").append(responder).append("_fault").toString();
				st.append("\t\tvar ")
					.append(responder)
					.append(":")
					.append(rObj.responderClass)
					.append(" = new ")
					.append(rObj.responderClass)
					.append("(this, ");
				if (method.resultHandler != null) {
					st.append("\"")
						.append(resultHelperName)
						.append("\"")
						.append(", ");
				} else {
					st.append("null")
						.append(", ");
				}
				if (method.faultHandler != null) {
					st.append("\"")
						.append(faultHelperName)
						.append("\"");
				} else {
					st.append("null");
				}
				st.append(");\n");
				
				if (method.resultHandler != null) {
					helperFunctions.append("\n\tprivate function ");
					helperFunctions.append(resultHelperName);
					helperFunctions.append("(event:mx.rpc.ResultEvent) {\n\t\t");
					helperFunctions.append(method.resultHandler.getEventHandlerText());
					helperFunctions.append("\n");
					method.resultHandler.setClassLineNumber(StringUtils.countLines(helperFunctions.toString()));
					method.resultHandler.setScript(script);
					helperFunctions.append("\t}\n");
				} else {
					st.append("\t\t")
						.append(responder)
						.append(".onResult = null;\n");
				}
				if (method.faultHandler != null) {
					helperFunctions.append("\n\tprivate function ");
					helperFunctions.append(faultHelperName);
					helperFunctions.append("(event:mx.rpc.FaultEvent) {\n\t\t");
					helperFunctions.append(method.faultHandler.getEventHandlerText());
					helperFunctions.append("\n");
					method.faultHandler.setClassLineNumber(StringUtils.countLines(helperFunctions.toString()));
					method.faultHandler.setScript(script);
					helperFunctions.append("\t}\n");
				} else {
					st.append("\t\t")
						.append(responder)
						.append(".onFault = null;\n");
				}
				st.append("\t\t")
					.append(rObj.id)
					.append(".")
					.append(method.name)
					.append(".setResponder(")
					.append(responder)
					.append(");\n");
			}
			
			// Concurrency is always written. showBusyCursor is written only when given;
			// Boolean.valueOf turns any text other than true (any case) into false.
			st.append("\t\t")
				.append(rObj.id)
				.append(".")
				.append(method.name)
				.append(".operation.concurrency = ")
				.append(method.concurrency)
				.append(";\n");
			if (method.showBusyCursor != null) 
			{
				st.append("\t\t")
					.append(rObj.id)
					.append(".")
					.append(method.name)
					.append(".operation.__showBusyCursor = ")
					.append(Boolean.valueOf(method.showBusyCursor).booleanValue())
					.append(";\n");
			}
		}
	}
}
