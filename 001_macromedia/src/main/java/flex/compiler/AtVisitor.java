/*
 * Rewrites directive values such as @Embed(...) and @ContextRoot() found in an MXML document's
 * models, and reports whether every rewrite succeeded. doAtValues walks the document's top-level
 * models, and visitModelProperties, visitArray, visitPrimitive, visitRemoteObject and visitService
 * recurse through nested values. Each string value reaches visitValue, which returns the
 * replacement text or null after reporting an error through the thread-local MessageHandler. The
 * visitors store non-null results back in place and AND the outcomes together. Any null makes the
 * overall result false, but traversal continues so that all errors get reported.
 */
package flex.compiler;

import flex.compiler.parser.Array;
import flex.compiler.parser.Model;
import flex.compiler.parser.MxmlDocument;
import flex.compiler.parser.Primitive;
import flex.compiler.parser.RemoteObject;
import flex.compiler.parser.Service;
import flex.compiler.parser.SymbolConflictException;
import flex.compiler.reflect.CustomAttribute;
import flex.compiler.reflect.LoadResourceException;
import flex.compiler.reflect.LoaderNotFoundException;
import flex.compiler.reflect.ResourceNotFoundException;
import flex.compiler.reflect.RootTagNotFoundException;
import flex.compiler.reflect.SymbolNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import macromedia.util.StringUtils;

public class AtVisitor
{    
	/**
	 * Visit all properties that might have @Embed or other directives 
	 * that modify the compiler's default behavior.
	 * @param doc the MxmlDocument with models that will be inspected for attribute values
	 */
	public boolean doAtValues(MxmlDocument doc)
	{
        // Starts true so that a document with no models counts as a success.
        boolean success = true;
        Iterator modelIterator;
        // Copies the four collections into one list so that a single loop can dispatch them; the
        // document's own collections are not modified.
        List models = new ArrayList();
        models.addAll(doc.models);
        models.addAll(doc.remoteObjects);
        models.addAll(doc.services);
        models.addAll(doc.facelessComponents);
        for (modelIterator = models.iterator(); modelIterator.hasNext();)
        {
        	Model model = (Model) (modelIterator.next());

        	if (model instanceof Array)
        	{
        		// The non-short-circuit &= keeps visiting after a failure, so every faulty value
        		// in the document produces its own message.
        		success &= visitArray(doc, (Array) model);
        	}
        	else if (model instanceof Primitive)
        	{
        		success &= visitPrimitive(doc, (Primitive) model);
        	}
        	else if (model instanceof RemoteObject)
        	{
        		success &= visitRemoteObject(doc, (RemoteObject) model);
        	} 
        	else if (model instanceof Service)
        	{
        		success &= visitService(doc, (Service) model);
        	} 
        	else
        	{
        		// Array, Primitive, RemoteObject and Service are all passed on as Model, so the
        		// generic branch must stay last or it would catch them first.
        		success &= visitModelProperties(doc, model);        		
        	}
        }

        return success;
	}


	public static String resolveToSymbolName(MxmlDocument doc, Model model, String value)
    {
        String symbolName = null;

        // strip the '@'
        String embedString = value.substring(1);
        EmbedParser embedParser = new EmbedParser(embedString);
        CustomAttribute customAttribute = embedParser.getCustomAttribute();
        String mimeType = customAttribute.getParameter("mimeType");
        String source = customAttribute.getParameter("source");
        String symbol = customAttribute.getParameter("symbol");
        String newSymbol = customAttribute.getParameter("newSymbol");
        String requiresAttr = customAttribute.getParameter("requires");

        if (source == null && symbol == null)
        {
            // With no named source or symbol, the first positional parameter is the source. For
            // example, "foo.swc#Logo" is split at '#' into source "foo.swc" and symbol "Logo".
            source = customAttribute.getParameter(0);
            if (source != null)
            {
                int octothorpe = source.indexOf('#');
                if (octothorpe != -1)
                {
                    // source="foo.swc#symbol"
                    symbol = source.substring(octothorpe + 1);
                    source = source.substring(0, octothorpe);
                }
            }
        }

        boolean requires = false;
        if (requiresAttr != null)
            requires = Boolean.valueOf(requiresAttr).booleanValue();

        if (source == null && symbol == null)
        {
            // The Embed metadata needs either 'source' or 'symbol' parameter.
            MessageHandler.getThreadLocalMessageHandler().error(0, model.getXmlLineNumber(), doc.path, "A source and/or symbol is required by the Embed compile time function.");
            symbolName = null;
        }
        else
        {
            try
            {
                // Each failure of the import below is reported against the model's MXML line and
                // turns into a null result, which the visitors treat as failure.
                symbolName = doc.getType().importResource(mimeType, source, symbol, newSymbol, requires);
            }
            catch (LoaderNotFoundException loaderNotFoundException)
            {
                MessageHandler.getThreadLocalMessageHandler().error(0, model.getXmlLineNumber(), doc.path, "Failed to find loader for " + source);
                symbolName = null;
            }
            catch (ResourceNotFoundException resourceNotFoundException)
            {
                MessageHandler.getThreadLocalMessageHandler().error(0, model.getXmlLineNumber(), doc.path, "Failed to find resource: " + source);
                symbolName = null;
            }
            catch (RootTagNotFoundException rootTagNotFoundException)
            {
                MessageHandler.getThreadLocalMessageHandler().error(0, model.getXmlLineNumber(), doc.path, "Failed to find root symbol in " + source + ".  A symbol is required when importing a SWC file.");
                symbolName = null;
            }
            catch (SymbolNotFoundException symbolNotFoundException)
            {
                MessageHandler.getThreadLocalMessageHandler().error(0, model.getXmlLineNumber(), doc.path, "Failed to find symbol '" + symbol + "' in " + source);
                symbolName = null;
            }
            catch (SymbolConflictException e)
            {
                MessageHandler.getThreadLocalMessageHandler().error(0, model.getXmlLineNumber(), doc.path, "Symbol '" + symbol + "' already loaded from " + e.getLocation());
                symbolName = null;
            }
            catch (LoadResourceException lre)
            {
                MessageHandler.getThreadLocalMessageHandler().error(0, model.getXmlLineNumber(), doc.path, "Failed to load resource: " + source + "\nReason: " + lre.getMessage());
                symbolName = null;
            }
        }

        return symbolName;
    }

    /**
     * Rewrites each String property in place and recurses into nested models. A property that is
     * null, or of any other type, is skipped and still counts as success.
     */
    private static boolean visitModelProperties(MxmlDocument doc, Model model)
    {
        boolean success = true;

        String name;
        String value;
        Object property;
        for (Iterator iterator = model.properties(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            name = (String) entry.getKey();
            property = entry.getValue();

            if (property != null)
            {
            	if (property instanceof String)
            	{
            		value = visitValue(doc, model, (String) property);

            		if (value != null)
            		{
            			// On failure the property keeps its original text and only the success
            			// flag records the problem.
            			model.setProperty(name, value);
            		}
            		else
                    {
                        success = false;
                    }

            	}
            	else if (property instanceof Array)
            	{
            		success &= visitArray(doc, (Array) property);
            	}
            	else if (property instanceof Primitive)
            	{
            		success &= visitPrimitive(doc, (Primitive) property);
            	}
            	else if (property instanceof RemoteObject)
            	{
            		success &= visitRemoteObject(doc, (RemoteObject) property);
            	}
            	else if (property instanceof Service)
            	{
            		success &= visitService(doc, (Service) property);
            	}
            	else if (property instanceof Model)
            	{
            		success &= visitModelProperties(doc, (Model) property);
            	}
            }
        }

        return success;
	}
    

    /**
     * Walks array entries in order, the same way visitModelProperties walks properties.
     */
    private static boolean visitArray(MxmlDocument doc, Array array)
    {
    	boolean success = true;
    	Iterator iterator = array.iterator();
    	String value;
    	Object entry;
    	// Tracks the iterator's position so that setEntry replaces the same slot that was just
    	// read. It must be incremented for every entry, including skipped ones.
    	int index = 0;
    	
    	while (iterator.hasNext())
    	{
    		entry = iterator.next();
    		
    		if (entry instanceof String)
    		{
    			value = visitValue(doc, array, (String) entry);

    			if (value != null)
    			{
    				array.setEntry(index, value);
    			}
    			
    			success &= (value != null);
    		}
    		else if (entry instanceof Array)
    		{
    			success &= visitArray(doc, (Array) entry);
    		}
    		else if (entry instanceof Primitive)
    		{
    			success &= visitPrimitive(doc, (Primitive) entry);
    		}
    		else if (entry instanceof RemoteObject)
    		{
    			success &= visitRemoteObject(doc, (RemoteObject) entry);
    		}
    		else if (entry instanceof Service)
    		{
    			success &= visitService(doc, (Service) entry);
    		}
    		else if (entry instanceof Model)
    		{
    			success &= visitModelProperties(doc, (Model) entry);
    		}
    		
    		index++;
    	}
    	
    	return success;
    }


    private static boolean visitPrimitive(MxmlDocument doc, Primitive primitive)
    {
    	boolean success = true;
    	// A primitive with no value has nothing to rewrite and counts as success.
    	String value = primitive.getValue();

    	if (value != null)
    	{
    		value = visitValue(doc, primitive, value);

    		if (value != null)
    		{
    			primitive.setValue(value);
    		}
    		else
    		{
    			success = false;
    		}
    	}
    	
    	return success;
    }
    
    
    private static boolean visitRemoteObject(MxmlDocument doc, RemoteObject remoteObject)
    {
    	boolean success = true;
    	
        if (remoteObject.endpointUrl != null)
        {
            // Assigns the result directly, so on failure endpointUrl becomes null and that null is
            // also what marks the failure.
            remoteObject.endpointUrl = visitValue(doc, remoteObject, remoteObject.endpointUrl);
            success = (remoteObject.endpointUrl != null);
        }

        return success;
    }

    private static boolean visitService(MxmlDocument doc, Service service)
    {
    	boolean success = true;
    	
        if (service.wsdlURL != null)
        {
            // Both URLs are processed independently. The first assignment sets success and the
            // second ANDs into it, so a failed wsdlURL is not masked by a good proxyUrl.
            service.wsdlURL = visitValue(doc, service, service.wsdlURL);            
            success = (service.wsdlURL != null);
        }

        if (service.proxyUrl != null)
        {
            service.proxyUrl = visitValue(doc, service, service.proxyUrl);
            success &= (service.proxyUrl != null);
        }
        
        return success;
    }

	private static String visitValue(MxmlDocument doc, Model model, String value)
	{
		String symbolName = value;
		
        try
        {
            int at = value.indexOf('@');

            // Requires at least one character after the '@'. A lone trailing '@' is treated as
            // plain text.
            if (at > -1 && value.length() > (at + 1))
            {
                int openParen = value.indexOf('(', at);
                int closeParen = value.indexOf(')', at);

                // Both parentheses are searched from the '@' onward. The name between '@' and '('
                // must still pass isValidAtFunctionName before anything is rewritten.
                if (openParen > 1 && closeParen > openParen)
                {
                    String atFunctionName = value.substring(at + 1, openParen);

                    if (isValidAtFunctionName(atFunctionName))
                    {
                        String atFunction = value.substring(at, closeParen + 1);

                        if (atFunctionName.equals("Embed"))
                        {
                            if (at == 0)
                            {
                                // Only the "@Embed(...)" portion is parsed, yet the whole value is
                                // replaced by the symbol name. For example, "@Embed('a.png')
                                // extra" resolves entirely to the symbol.
                                symbolName = resolveToSymbolName(doc, model, atFunction);
                            }
                        }

                        else if (atFunctionName.equals("ContextRoot"))
                        {
                            // "@ContextRoot" is 12 characters long, so the '(' follows at offset 12
                            if (value.startsWith("(", at + 12) && value.charAt(at + 13) != ')')
                            {
                                String message = "The @ContextRoot directive does not support any parameter.";
                                MessageHandler.getThreadLocalMessageHandler().error(0, model.getXmlLineNumber(), doc.path, message);
                                symbolName = null;
                            }
                            else
                            {
                                if (doc.stage.contextRoot == null)
                                {
                                    String message = "@ContextRoot directive found but a context root was not specified.";
                                    MessageHandler.getThreadLocalMessageHandler().warning(0, model.getXmlLineNumber(), doc.path, message);
                                }
                                // Replaces the literal "@ContextRoot()". For example, with
                                // contextRoot "/app", "@ContextRoot()/gateway" becomes
                                // "/app/gateway".
                                symbolName = StringUtils.substitute(value, "@ContextRoot()", doc.stage.contextRoot);
                            }
                        }
                        else
                        {
                            String message = "@ followed by unsupported directive '" + atFunction + "'";
                            // Unknown directives only produce a warning, and symbolName still
                            // holds the original value, so the visit counts as success.
                            MessageHandler.getThreadLocalMessageHandler().warning(0, model.getXmlLineNumber(), doc.path, message);
                        }
                    }
                }
            }
        }
        catch (IllegalStateException metadataParseException)
        {
            // An IllegalStateException raised anywhere in the block is reported with its own
            // message as an error, and null is returned.
            MessageHandler.getThreadLocalMessageHandler().error(0, model.getXmlLineNumber(), doc.path, metadataParseException.getMessage());
            symbolName = null;
        }

        return symbolName;
	}

    /**
     * Accepts a non-empty name that starts with a letter and otherwise contains only letters,
     * digits or '_'. For example, "Embed" and "my_fn2" pass, while "2fn", "my-fn", "" and null
     * fail.
     */
    private static boolean isValidAtFunctionName(String name)
    {
        boolean valid = true;

        if (name != null && name.length() > 0)
        {
            char[] chars = name.toCharArray();
            if (Character.isLetter(chars[0]))
            {
                for (int i = 0; i < chars.length; i++)
                {
                    if (!Character.isLetterOrDigit(chars[i]) && chars[i] != '_')
                    {
                        valid = false;
                        break;
                    }
                }
            }
            else
                valid = false;
        }
        else
            valid = false;

        return valid;
    }
}
