/*
 * Turns MXML source into an MxmlDocument by acting as the SAX content, error and entity handler
 * for a non-validating, namespace-aware parse. Each startElement goes to the current Handler,
 * whose element method must push exactly one new Handler for that element. endElement then calls
 * that handler's end and pops back to the enclosing one, so the handler stack mirrors the open
 * elements. Handlers fill the shared doc, registering ids, bindings, events, styles and services,
 * and report problems through messageHandler: error only marks errorsExist, while fatalError
 * aborts the parse. parseDocument returns the document only when no error was recorded. Model and
 * XML tags with a source attribute feed an external file through this same handler while inXml is
 * set.
 */
package flex.compiler.parser;

import flex.compiler.CyclicalReferenceException;
import flex.compiler.FacelessComponentVisitor;
import flex.compiler.MessageHandler;
import flex.compiler.MxmlLoader;
import flex.compiler.MxmlManager;
import flex.compiler.NamespaceResolver;
import flex.compiler.Stage;
import flex.compiler.reflect.CustomAttribute;
import flex.compiler.reflect.Property;
import flex.compiler.reflect.Type;
import flex.compiler.swc.IntrinsicsParser;
import flex.services.config.ObjectConfiguration;
import flex.services.config.ProxyConfiguration;
import flex.services.config.RemoteObjectsConfiguration;
import flex.util.PathResolver;
import flex.util.ServerUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UTFDataFormatException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import macromedia.asc.AsScan;
import macromedia.asc.AsType;
import macromedia.css.Descriptor;
import macromedia.css.FontFaceRule;
import macromedia.css.Rule;
import macromedia.css.RuleList;
import macromedia.css.StyleRule;
import macromedia.css.StyleSheet;
import macromedia.util.Assert;
import macromedia.util.FileUtils;
import macromedia.util.StringUtils;
import macromedia.util.Trace;

import org.apache.axis.encoding.SerializationContextImpl;
import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A parser for MXML.
 */
public final class MxmlParser extends DefaultHandler
{
	/**
	 * Namespace of the MXML language tags; Script, Style, Effect, operation, request, method and
	 * arguments are recognised only when the element is in it.
	 */
	public static final String MXML_NAMESPACE = "http://www.macromedia.com/2003/mxml";
	public static final String SCRIPT = "Script";
	public static final String METADATA = "Metadata";
	public static final String MODEL = "Model";
	public static final String EFFECT = "Effect";
	public static final String STYLE = "Style";
	public static final String SEQUENCE = "Sequence";
	public static final String PARALLEL = "Parallel";
	/**
	 * Local names of service child tags; the handlers always check them together with the MXML
	 * namespace.
	 */
	public static final String OPERATION = "operation";
	public static final String REQUEST = "request";
	public static final String ARGUMENTS = "arguments";
	public static final String METHOD = "method";

	/**
	 * Attribute names shared by several tags; effects use name where components use id.
	 */
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String SOURCE = "source";

	/**
	 * Attributes class whose instances expose getLineNumber(int) per attribute;
	 * parseAttrProperties looks it up by reflection, so parsing still works when the class is
	 * absent.
	 */
	public static final String CUSTOM_ATTRIBUTES_CLASS = "org.apache.xerces.parsers.AbstractSAXParserMMImpl$AttributesProxy";

    /**
     * Every external entity or DTD reference resolves to an empty character stream, so nothing
     * outside the document and the files named by source attributes is read.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
    {
    	// external entities and DTDs are never loaded
    	return new InputSource(new StringReader(""));
    }


    /**
     * Set by the SAX parser and read for every message position and model line number; an external
     * parse replaces it, which is why callers save and restore it around parseExternalXml.
     */
    private Locator locator;
    /**
     * Path used in messages whose exception carries no system id.
     */
    private String docPath;
    /**
     * Document being built; created by parseDocument before parsing starts and filled by every
     * handler.
     */
    private MxmlDocument doc;
    /**
     * Set by error and by stylesheet or metadata failures; a true value makes parseDocument return
     * null.
     */
    private boolean errorsExist;
    /**
     * Counter behind generated ids such as _Button0 and _Button1; it is shared by all types, so
     * generated ids stay distinct within one parser.
     */
    private int anonymousId = 0;

    /**
     * Base element handler: end and characters ignore their input, and element treats any child as
     * unexpected. Subclasses override element to accept children, and every path through an
     * element method must push one handler, or endElement would pop a handler that belongs to
     * another element.
     */
    class Handler
    {
    	/**
    	 * Enclosing handler, set by pushHandler the first time this handler is pushed;
    	 * EffectsHandler and XMLHandler walk it upward.
    	 */
    	Handler parent;
    	void end() throws SAXParseException {};
    	void characters(char[] b, int off, int len) throws SAXParseException {};
 	    /**
 	     * Reports the unexpected child, naming operation and request tags specially because they
 	     * are only valid under service elements, then pushes an ErrorHandler to absorb the child's
 	     * whole subtree.
 	     */
 	    void element(String uri, String localname, String qname, Attributes attributes) throws SAXParseException
 	    {
 	    	if (OPERATION.equals(localname) && MXML_NAMESPACE.equals(uri))
			{
 	            error(new SAXParseException("MXML <operation> tags are only allowed inside <WebService> elements", locator));
			}
			else if (REQUEST.equals(localname) && MXML_NAMESPACE.equals(uri))
			{
 	            error(new SAXParseException("MXML <request> tags are only allowed inside <operation> or <HTTPService> elements", locator));
			}
			else
			{
 	            error(new SAXParseException
 	            		("Unexpected element " + formatElement(uri, localname), locator));
 	        }
 	        pushHandler(new ErrorHandler());
 	    };
 	    void startPrefixMapping(String prefix, String uri)
 	    {
	    }
    }

    /**
     * Absorbs a subtree after an error: each nested element gets another ErrorHandler without a
     * further message, so one bad element yields one report and the stack stays balanced.
     */
    class ErrorHandler extends Handler
    {
 	    void element(String uri, String localname, String qname, Attributes attributes) throws SAXParseException
 	    {
 	        pushHandler(new ErrorHandler());
 	    }
    }




    /**
     * Lexical handler installed by createParser; it only tracks whether the parser is inside a
     * CDATA section, and text handlers sample that flag in characters so CDATA text is exempt from
     * binding detection.
     */
    class CDATAHandler implements LexicalHandler
	{
    	boolean inCDATA = false;
    	public void startCDATA() throws SAXException { inCDATA = true; };
    	public void endCDATA() throws SAXException { inCDATA = false; };
    	public void startDTD(String name, String publicId, String systemId) throws SAXException {};
    	public void endDTD() throws SAXException {};
    	public void startEntity(String name) throws SAXException {};
    	public void endEntity(String name) throws SAXException {};
    	public void comment(char[] chars, int start, int length) throws SAXException {};
	}

    /**
     * Handlers of the enclosing open elements; the bottom entry is the null that was current when
     * the first handler was pushed.
     */
    private Stack handlerStack = new Stack();
    /**
     * Receives the next SAX element, text and end event; null before startDocument and again after
     * the document handler is popped.
     */
    private Handler currentHandler = null;

    private CDATAHandler cdataHandler = new CDATAHandler();

    /**
     * Saves the current handler and makes h current. The parent link is kept from the first push,
     * so a handler pushed again for its own child element, as EffectsHandler does, still points at
     * its original owner.
     */
    private void pushHandler(Handler h)
    {
    	handlerStack.push(currentHandler);
    	if (h.parent == null)
    		h.parent = currentHandler;
    	currentHandler = h;
    }


   	/**
   	 * Reports a warning with code 0; the exception's system id wins over docPath, so messages
   	 * raised while reading an external file name that file.
   	 */
   	public void warning(SAXParseException e)
	{
		String path = e.getSystemId() != null ? e.getSystemId() : docPath;
		messageHandler.warning(
			0, e.getLineNumber(), path,
			XMLParserError.translate(e.getMessage()));
	}


   	/**
   	 * Same as warning but with code 2000, which this class uses for deprecation messages.
   	 */
   	public void deprecated(SAXParseException e)
	{
		String path = e.getSystemId() != null ? e.getSystemId() : docPath;
		messageHandler.warning(
			2000, e.getLineNumber(), path,
			XMLParserError.translate(e.getMessage()));
	}


   	/**
   	 * Records a recoverable error: sets errorsExist, reports the message, and lets parsing go on.
   	 */
   	public void error(SAXParseException e)
	{
		// Schema validation ("cvc") messages are only reported as warnings.
		if (e.getMessage().startsWith("cvc"))
		{
			warning(e);
			return;
		}

		errorsExist = true;
		String path = e.getSystemId() != null ? e.getSystemId() : docPath;

		messageHandler.error(
			0, e.getLineNumber(), path,
			XMLParserError.translate(e.getMessage()));

		// Stack trace only when error tracing is switched on.
		if (Trace.error)
			e.printStackTrace();
	}

	/**
	 * Reports and rethrows, which unwinds the whole SAX parse; parseDocument catches the
	 * SAXException and returns null, so statements after a fatalError call do not run.
	 */
	public void fatalError(SAXParseException e) throws SAXParseException
	{
		String path = e.getSystemId() != null ? e.getSystemId() : docPath;

		messageHandler.error(0, e.getLineNumber(), path,
							XMLParserError.translate(e.getMessage()));
        throw e;
	}

    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }

    /**
     * Prefix-to-URI pairs from startPrefixMapping; endElement clears it at every element end.
     */
    private Map prefixMappings = new HashMap();

    public void startPrefixMapping(String prefix, String uri)
    {
    	prefixMappings.put(prefix, uri);
    }


    /**
     * Dispatches to the handler that owns the enclosing element; that handler decides what the
     * element means and pushes the handler for its content.
     */
    public void startElement(String uri, String localname, String qName, Attributes attributes)
			throws SAXException
    {
        currentHandler.element(uri, localname, qName, attributes);
    }


    /**
     * Text always goes to the handler of the innermost open element.
     */
    public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		currentHandler.characters(ch, start, length);
	}

    public void endElement(String uri, String localname, String qName)
			throws SAXException
	{
    	// The closing element's handler finishes first, then the enclosing handler becomes current
    	// again.
    	currentHandler.end();
    	prefixMappings.clear();
    	currentHandler = handlerStack.isEmpty() ? null : (Handler) handlerStack.pop();
    }

    /**
     * Ends the StartDocumentHandler pushed in startDocument, whose end adds the DeferCreation
     * attribute. It is skipped during an external parse so the host document's handler stack is
     * left untouched.
     */
    public void endDocument() throws SAXException
    {
     	if (!inXml && currentHandler != null)
    	{
    		currentHandler.end();
    		currentHandler = handlerStack.isEmpty() ? null : (Handler) handlerStack.pop();
    	}
   	}

    /**
     * Pushes the root handler for the main document only; during parseExternalXml the handler that
     * started the external parse already owns incoming elements.
     */
    public void startDocument()
	{
    	if (!inXml)
    		pushHandler(new StartDocumentHandler());
    }

    /**
     * Accepts the root element, which must resolve to a MovieClip type, builds the root model
     * through parseUIObject and applies document-level settings; its end runs from endDocument.
     */
    class StartDocumentHandler extends Handler
    {
    	void element(String uri, String localname, String qname, Attributes attributes) throws SAXParseException
		{
    		Type t = getStartDocumentType(uri, localname);
			if (t != null)
			{
				MovieClip root = parseUIObject( uri, attributes, t);
				doc.setRoot( root );

				// Application roots get the stage attributes and the stylesheet rules; a root
				// whose class is exactly MovieClip gets the stage attributes but not the styles.
				boolean addAttributes = t.isAssignableTo("mx.core.Application");
				stage.isMovieClip = t.getClassName().equals("MovieClip");

				parseRootAttributes(attributes, addAttributes || stage.isMovieClip);

				if (addAttributes)
				{
					// Merges the stylesheet passed to the constructor into the document's style
					// rules.
					extractStyles(styleSheet);
					if (stage.globalCssUrl != null)
					{
						// A global stylesheet that resolves to a local file is recorded in
						// stage.includes with its modification time, as other files read by this
						// parser are; URL locations are not recorded.
						PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
						Object location = pathResolver.resolveLocation( stage.globalCssUrl );

						if (location instanceof File)
						{
							File f = (File)location;
							doc.stage.includes.put(f.getAbsolutePath(), new Long(f.lastModified()));
						}
					}
				}
			}
			else
			{
				// A missing type or a type that is not a MovieClip is an error; the ErrorHandler
				// keeps the stack balanced for the rest of the file.
				error(new SAXParseException("Unexpected root element " + formatElement(uri, localname) +
											" does not extend MovieClip", locator));
				pushHandler(new ErrorHandler());
			}
		}

		/**
		 * Once the whole document is read, a root with visual children marks the document's own
		 * type DeferCreation=false; UIObjectHandler refuses visual children under any container
		 * type that carries that attribute.
		 */
		void end() throws SAXParseException
		{
   			super.end();
   			MovieClip root = (MovieClip) doc.root;  // root can only be MovieClip from start document handling
			if (root != null)
			{
				if (root.hasChildren())
				{
					doc.getType().addAttribute( new CustomAttribute("DeferCreation", "false"));
				}
			}
		}

		/**
		 * Returns the root type, or null for Script, Metadata and Model tags and for types not
		 * assignable to MovieClip; getElementType has already reported a missing type.
		 */
		private Type getStartDocumentType(String uri, String localname) throws SAXParseException
		{
			Type t = null;
			boolean isCore = isCoreElement(uri, localname);
			if (!isCore)
			{
				Type elemType = getElementType( uri, localname, true );
				if ( elemType != null && elemType.isAssignableTo("MovieClip"))
				{
					t = elemType;
				}
			}
			return t;
		}

		/**
		 * Script counts only in the MXML namespace, but Metadata and Model match by local name in
		 * any namespace.
		 */
		private boolean isCoreElement(String uri, String localname)
		{
			boolean core = false;
			if (( uri.equals( MXML_NAMESPACE ) && localname.equals( SCRIPT )) ||
				 localname.equals( METADATA ) ||
				 localname.equals( MODEL ))
			{
				core = true;
			}
			return core;
		}

		/**
		 * Applies stage settings from the root tag. The first block runs only for Application or
		 * MovieClip roots; usePreloader, the id check and implements apply to every root.
		 */
		private void parseRootAttributes(Attributes attributes, boolean addAttributes) throws SAXParseException
		{
			if (addAttributes)
			{
				String frameRate = attributes.getValue("frameRate");
				if (frameRate != null)
				{
					doc.stage.setFrameRate( parseInt(frameRate, "frameRate", false));
				}

				String scriptRecursionLimit = attributes.getValue("scriptRecursionLimit");
				if (scriptRecursionLimit != null)
				{
					doc.stage.setScriptRecursionLimit(parseInt(scriptRecursionLimit, "scriptRecursionLimit", false));
				}

				String scriptTimeLimit = attributes.getValue("scriptTimeLimit");
				if (scriptTimeLimit != null)
				{
					doc.stage.setScriptTimeLimit(parseInt(scriptTimeLimit, "scriptTimeLimit", false));
				}

				String bgcolor = attributes.getValue("backgroundColor");
				if (bgcolor != null)
				{
					doc.stage.color = parseColor(bgcolor);
				}

				String title = attributes.getValue("pageTitle");
				if (title != null)
				{
					doc.stage.htmlPageTitle = title;
				}

				String width;
				// width wins over _width when both are given. A value containing % is kept as
				// text, so 100% sets widthPercent; otherwise 800 sets width to 800 and clears any
				// earlier percentage.
				if ((width = attributes.getValue("width")) != null ||
					 (width = attributes.getValue("_width")) != null)
				{
					if (isPercentage(width))
					{
						doc.stage.widthPercent = width;
					}
					else
					{
						doc.stage.width = parseInt(width, "width", true);
						doc.stage.widthPercent = null;
					}
				}

				String height;
				if ((height = attributes.getValue("height")) != null ||
					 (height = attributes.getValue("_height")) != null)
				{
					if (isPercentage(height))
					{
						doc.stage.heightPercent = height;
					}
					else
					{
						doc.stage.height = parseInt(height, "height", true);
						doc.stage.heightPercent = null;
					}
				}

				// An empty preloader attribute switches the preloader off, but an explicit
				// usePreloader attribute, read further down, overrides that.
				String preloader = attributes.getValue("preloader");
				if (preloader != null)
				{
					doc.stage.preloaderClass = preloader;
					if (preloader.length() == 0)
					{
						doc.stage.usePreloader = false;
					}
				}

				if (Trace.parser)
				{
					Trace.trace("PRELOADER: use? " + new Boolean(doc.stage.usePreloader).toString() +
						" class = " + doc.stage.preloaderClass);
				}

		        // Records where the theme was chosen: this document's path and the root tag's
		        // line.
		        stage.theme = attributes.getValue("theme");
		        if ( stage.theme != null )
				{
		        	stage.themeRefPath = docPath;
					stage.themeRefLine = locator.getLineNumber();
		        }

	            // rsl loads runtime shared libraries (last argument true) and lib loads static
	            // ones (false); a failed load is fatal and stops the parse.
	            String rsl = attributes.getValue("rsl");
	            if (rsl != null)
				{
	            	if (!stage.libraryLoader.loadLibraries(manager, stage, rsl, true))
					{
	            		fatalError(new SAXParseException("Unable to load runtime shared libraries.", locator));
					}
				}

				String lib = attributes.getValue("lib");
	            if (lib != null)
				{
					if (!stage.libraryLoader.loadLibraries(manager, stage, lib, false))
					{
						fatalError(new SAXParseException("Unable to load static libraries.", locator));
					}
				}
			}

			String usePreloader = attributes.getValue("usePreloader");
			if (usePreloader != null)
			{
				doc.stage.usePreloader = parseBoolean(usePreloader);
			}

			// parseUIObject has already handed any root id to parseIdAttr before this runs; this
			// check only adds the error.
			if (attributes.getValue(ID) != null)
			{
				error(new SAXParseException("id is not allowed on root node", locator ));
			}

			// implements is stored as written, or null when absent.
			doc.interfaces = attributes.getValue("implements");
		}
    }



    /**
     * Builds the model for a visual component tag and pushes its UIObjectHandler. The current
     * repeater stack is attached before children are parsed, and a Repeater pushes itself so its
     * descendants see it until UIObjectHandler.end pops it. The caller links the returned model to
     * its parent.
     */
    private MovieClip parseUIObject(String uri, Attributes attributes, Type parentType)
	{
		MovieClip uiObject = new MovieClip(parentType);
		uiObject.setXmlLineNumber(locator.getLineNumber());
		uiObject.setRepeaterStack(repeaterStack);
		// The id must be set first, because event handlers and bindings created from the
		// attributes are keyed by model.id.
		parseIdAttr("id", attributes, uiObject);
		parseAttrProperties(uiObject, attributes);
		doc.models.add(uiObject);

		UIObjectHandler handler = new UIObjectHandler(uiObject, parentType, uri);
		if (parentType.isAssignableTo("mx.core.Repeater"))
		{
			repeaterStack.push(uiObject);
			handler.shouldPopRepeater = true;
		}
		pushHandler(handler);

		return uiObject;
	}



    /**
     * Handles the content of a visual component: MXML language tags, property elements, child
     * components and faceless components. Text is collected only to detect mixed or text content,
     * which is always reported here.
     */
    private class UIObjectHandler extends Handler
   	{
   		StringBuffer charBuf = new StringBuffer();
   		boolean hasChars = false;
   		boolean hasTags = false;
   		boolean hadCDATA = false;
   		private final MovieClip uiObject;
   		private final Type parentType;
   		boolean shouldPopRepeater = false;

   		// The URI of this element, to determine if child elements are public properties.
   		String parentURI;

   		public UIObjectHandler( MovieClip uiObject, Type parentType, String parentURI )
   		{
   			this.uiObject = uiObject;
   			this.parentType = parentType;
   			this.parentURI = parentURI;
   		}

	   	void characters(char[] b, int off, int len) throws SAXParseException
			{
				// hasChars becomes true once the accumulated text, not just this chunk, holds a
				// non-blank character.
				charBuf.append(b, off, len);
				if (charBuf.toString().trim().length() > 0)
					hasChars = true;
				hadCDATA = hadCDATA || cdataHandler.inCDATA;
   			};

	   	void element(String uri, String localname, String qname, Attributes attributes) throws SAXParseException
			{
				hasTags = true;
				// Text before this child makes the content mixed; the child is still parsed.
				if (hasChars)
					error(new SAXParseException("Mixed content not allowed in " +
													   uiObject.getType().getClassName(), locator));

				// A child is a property element only in the parent's own namespace; in another
				// namespace the same local name is looked up as a type.
				Property property = uri.equals( parentURI ) ? parentType.getProperty(localname) : null;
				// Language tags in the MXML namespace are tested first, so a component in that
				// namespace can not take a property element named Script, Metadata, Model, Style
				// or Effect.
				if (SCRIPT.equals(localname) && MXML_NAMESPACE.equals(uri))
					script(attributes);
				else if (METADATA.equals(localname) && MXML_NAMESPACE.equals(uri))
					metadata(attributes);
				else if (MODEL.equals(localname) && MXML_NAMESPACE.equals(uri))
					anonymousObjectGraph(attributes);
				else if (STYLE.equals(localname) && MXML_NAMESPACE.equals(uri))
					style(attributes);
				else if (EFFECT.equals(localname) && MXML_NAMESPACE.equals(uri))
					parseEffects(attributes);
				else if (property != null)
					parseFacelessProperty(uiObject, property.getName(), attributes);
				else
				{
					Type childType = getElementType(uri, localname, false);
					if (childType != null)
					{
						boolean isRoot = uiObject == doc.root;

						boolean isMovieClip = childType.isAssignableTo("MovieClip");
						// Repeater, RadioButtonGroup and Binding may appear below nested
						// components even though they are not MovieClips.
						boolean specialCase =
							childType.isAssignableTo("mx.core.Repeater") ||
							childType.isAssignableTo("mx.controls.RadioButtonGroup") ||
							childType.isAssignableTo("mx.binding.Binding");

						// faceless components may only appear as children of the root
						if (!isRoot && !isMovieClip && !specialCase)
						{
							error(new SAXParseException("Faceless components may only be allowed as children of the root tag", locator));
							pushHandler(new ErrorHandler());
							return;
						}

						// Application may only be the root, which StartDocumentHandler handles.
						if (childType.isAssignableTo("mx.core.Application"))
						{
							error(new SAXParseException("The component " + childType.getClassName() +
															   " may only be used as the application root", locator));
							pushHandler(new ErrorHandler());
							return;
						}

						// Visual children: a parent type that already has internal children
						// (DeferCreation=false) refuses them, containers and repeaters accept
						// them, and any other parent is not a container.
						if (childType.isAssignableTo("MovieClip")
							|| childType.isAssignableTo("mx.core.Repeater"))
						{
							if ( parentType.isAssignableTo("MovieClip") &&
								parentType.hasAttribute( "DeferCreation", "false" ) )
							{
								error(new SAXParseException("The component " + childType.getClassName() +
																		" may not be used as a child of " + parentType.getClassName() +
																		" because the " + parentType.getClassName() +
																		" is a container with internal children.", locator));
								pushHandler(new ErrorHandler());
							}
							else if ( parentType.isAssignableTo("mx.containers.Container") ||
								parentType.isAssignableTo("mx.core.Repeater") )
							{
								// ViewStack and Accordion navigators take only Container or
								// Repeater children, so a Button placed directly in a ViewStack is
								// rejected.
								if ( (parentType.isAssignableTo("mx.containers.ViewStack") ||
									parentType.isAssignableTo("mx.containers.Accordion")) &&
									!childType.isAssignableTo("mx.containers.Container") &&
									!childType.isAssignableTo("mx.core.Repeater")  )
								{
									error(new SAXParseException(childType.getClassName() +
																			" is not a Container; " +
																			"navigators may only contain other Containers.",
																			locator));
									pushHandler(new ErrorHandler());
								}
								else
								{
									// The child's model is created and its handler pushed before
									// the model is attached as a child.
									uiObject.addChild(parseUIObject( uri, attributes, childType));
								}
							}
							else
							{
								error(new SAXParseException("The component " + parentType.getClassName() +
																		" is not a container and may not have visual children.",
																		locator));
								pushHandler(new ErrorHandler());
							}
						}
						else if (childType.isAssignableTo("mx.remoting.RemoteObject"))
						{
							remoteObject(attributes, childType);
						}
						else if (childType.isAssignableTo("mx.servicetags.HTTPService"))
						{
							httpService(attributes, childType);
						}
						else if (childType.isAssignableTo("mx.servicetags.Service"))
						{
							webService(attributes, childType);
						}
						else if (childType.isAssignableTo("XMLNode"))
						{
							xml(attributes);
						}
						else if (childType.isAssignableTo("mx.validators.Validator"))
						{
							validator(attributes, childType);
						}
						else if (childType.isAssignableTo("mx.binding.Binding"))
						{
							binding(attributes);
						}
						else if (isPrimitiveType(childType))
						{
							primitive(attributes, childType, false);
						}
						else if (childType.isAssignableTo("Object"))
						{
							if (childType == BuiltinLoader.ArrayType)
								arrayAsStandalone(attributes);
							else
								facelessComponent(attributes, childType, true, true);
						}
						else
						{
							error(new SAXParseException("Don't know how to parse element of type " +
															childType.getClassName() +
															".  expected MovieClip, Service, XML, Validator, or Effects",
															locator));
							pushHandler(new ErrorHandler());
						}
					}
					else if (OPERATION.equals(localname) && MXML_NAMESPACE.equals(uri))
					{
						error(new SAXParseException("MXML <operation> tags are only allowed inside <WebService> elements", locator));
						pushHandler(new ErrorHandler());
					}
					else if (REQUEST.equals(localname) && MXML_NAMESPACE.equals(uri))
					{
						error(new SAXParseException("MXML <request> tags are only allowed inside <operation> or <HTTPService> elements", locator));
						pushHandler(new ErrorHandler());
					}
					else
					{
						error(new SAXParseException("Don't know how to parse element " + formatElement(uri, localname) +
														   ".  It is not a known type or a property of " +
														   parentType.getClassName() + ".", locator));
						pushHandler(new ErrorHandler());
					}
				}
			}

	   	/**
	   	 * Pops this component's repeater first, since the stack entry must go even when the
	   	 * content check reports an error. Whitespace-only text is accepted; non-blank text is
	   	 * reported as mixed when child tags were also seen, otherwise as plain text content.
	   	 */
	   	void end() throws SAXParseException
			{
		        if (shouldPopRepeater)
					repeaterStack.pop();

				if (!hasChars)
					return;

				if (hasTags)
				{
					error(new SAXParseException(
						"Mixed content not allowed in " + uiObject.getType().getClassName(),
						locator));
					return;
				}

				error(new SAXParseException(
					"Text content not allowed in " + uiObject.getType().getClassName(),
					locator));
   			};
		}




    /**
     * Adds a Script model to doc.scripts when the tag ends. With source, the script text is an
     * #include of the resolved absolute file path; without it, the inline text collected between
     * the tags.
     */
    private void script(Attributes attributes)
	{
		final Script s = new Script();
		s.setXmlLineNumber(locator.getLineNumber());

		String source = attributes.getValue(SOURCE);
        // A null buffer marks that a source file was given; the handler then ignores inline text
        // except to warn about it.
        final StringBuffer text = source != null ? null : new StringBuffer();
        if (source != null) {
        	PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
        	File file = null;
        	Object location = pathResolver.resolveLocation(source);
        	if (location instanceof File) {
				file = (File)location;
        	}
            else if (location instanceof URL) {
				URL url = (URL)location;
				file = new File(url.getFile());
			}
			else
			{
				error(new SAXParseException("Script not found: "+source, locator));
				pushHandler(new ErrorHandler());
				return;
			}
            StringBuffer txt = new StringBuffer();
            txt.append("#include \"");
            txt.append(file.getAbsolutePath());
            txt.append("\"\n");
            s.setText(txt.toString());
        }
		// Only the source attribute is accepted on Script; other unprefixed attributes are
		// reported and parsing goes on.
		checkForExtraAttributes(attributes, SCRIPT, sourceAttr);

        pushHandler(new Handler()
			{
				boolean empty = true;
				void characters(char[] b, int off, int len)
				{
					if (text != null)
						text.append(b, off, len);
					else if (new String(b, off, len).trim().length() != 0)
						empty = false;
				}

				void end()
				{
					if (text != null)
						s.setText(text.toString());
					else if (!empty)
						warning(new SAXParseException(
							"Ignoring embedded script because a source file was defined.", locator));
					doc.scripts.add(s);
				}
			});
	}



    /**
     * Collects the tag's text and parses it as metadata when the tag ends, adding each custom
     * attribute it yields to the document.
     */
    private void metadata(Attributes attributes)
	{
		if (attributes.getLength() > 0)
			error(new SAXParseException("Metadata tag may not have any attributes", locator));
		// Captured now because end runs at the closing tag, when the locator has moved on.
		final int startLine = locator.getLineNumber();

        pushHandler(new Handler()
			{
				boolean empty = true;
				StringBuffer text = new StringBuffer();

				void characters(char[] b, int off, int len)
				{
					if (text != null)
						text.append(b, off, len);
					else if (new String(b, off, len).trim().length() != 0)
						empty = false;
				}

				void end()
				{
					if (text != null)
					{
						IntrinsicsParser p = new IntrinsicsParser(text.toString())
							{
								public void error(String message, Token t)
								{
									MxmlParser.this.errorsExist = true;

									int line = startLine + t.line - 1;
									MxmlParser.this.messageHandler.error(0, line, MxmlParser.this.docPath, message);
								}

								public void parsedCustomAttribute(CustomAttribute md)
								{
									MxmlParser.this.doc.addAttribute(md);
								}
							};
						p.parseMetaDataList();
					}
					else if (!empty)
					{
						warning(new SAXParseException(
							"Ignoring embedded script because a source file was defined.", locator));
					}
				}
			});
	}




	/**
	 * Stylesheet given to the constructor; its rules are merged only for Application roots, while
	 * style() builds a separate sheet for each Style tag.
	 */
	private StyleSheet styleSheet;



    /**
     * Parses one Style tag, from its source file or its inline text, when the tag ends, then
     * merges class selectors, type selectors and font faces into the document.
     */
    private void style(Attributes attributes)
	{
		StyleSheet styleSheet = new StyleSheet();

		String source = attributes.getValue(SOURCE);
        final StringBuffer text = source != null ? null : new StringBuffer();
        // Line of the Style tag, used to offset inline CSS line numbers.
        final int lineNumber = locator.getLineNumber();
		checkForExtraAttributes(attributes, STYLE, sourceAttr);

        pushHandler(new Handler()
			{
				boolean empty = true;
				void characters(char[] b, int off, int len)
				{
					if (text != null)
						text.append(b, off, len);
					else if (new String(b, off, len).trim().length() != 0)
						empty = false;
				}

				void end() throws SAXParseException
				{
					Reader reader = null;
					// resolvedSource becomes the absolute file path or the URL text for messages;
					// it stays the raw attribute value when the location is neither.
					String resolvedSource = source;
					if (text == null)
					{
						if (!empty)
							warning(new SAXParseException(
								"Ignoring embedded stylesheet because a source file was defined.", locator));
						try
						{
							PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
							InputStream in;
							Object location = pathResolver.resolveLocation(source);
				        	if (location instanceof File) {
								File filesource = (File)location;
								resolvedSource = filesource.getAbsolutePath();
								// Local stylesheet files are tracked in stage.includes with their
								// modification time.
								doc.stage.includes.put(resolvedSource, new Long(filesource.lastModified()));
				        	}
				            else if (location instanceof URL) {
								URL url = (URL)location;
								resolvedSource = url.toExternalForm();
					        }
				        	// The stream is opened from the raw source value, not from the
				        	// resolved location.
				        	MxmlInputSource mxmlInputSource = new MxmlInputSource(source);
							in = mxmlInputSource.getInputStream();
							// The mark lets FileUtils.consumeBOM rewind after looking at up to
							// three bytes, the size of a UTF-8 byte order mark; the reader then
							// uses the encoding name it returns.
							in.mark(3);
							reader = new InputStreamReader(in, FileUtils.consumeBOM(in, stage.encoding));
						}
						catch (IOException ioException)
						{
							fatalError(new SAXParseException(
								"Failed to read stylesheet: " + source,
								locator));
						}
					}
					else
					{
						reader = new StringReader(text.toString());
					}


					// Inline CSS is parsed against the document path with the tag's line minus one
					// as offset, so its first line maps to the tag's line; a file is parsed under
					// its resolved name.
					if (source == null)
					{
						styleSheet.parse(doc.path,
										 lineNumber - 1,
										 reader,
										 messageHandler,
										 manager.getFontManager());
						// The stylesheet reports its own errors; only the flag is carried over.
						errorsExist = errorsExist || styleSheet.errorsExist();
					}
					else
					{
						styleSheet.parse(resolvedSource,
										 reader,
										 messageHandler,
										 manager.getFontManager());
						errorsExist = errorsExist || styleSheet.errorsExist();
					}

					extractStyles(styleSheet);
				}
			});
	}



    /**
     * Registers style rules by name. A class selector such as .big registers under big; a type
     * selector such as Button registers under Button, but only in documents whose type is an
     * Application, elsewhere it is fatal. Font-face rules are collected separately; other rule
     * kinds and selector kinds are skipped.
     */
    private void extractStyles(StyleSheet styleSheet) throws SAXParseException
	{
		RuleList rules = styleSheet.getCssRules();
		if (rules != null)
		{
			for (Iterator i = rules.iterator(); i.hasNext();)
			{
				Rule rule = (Rule) i.next();
				if (rule instanceof StyleRule)
				{
					SelectorList selectors = ((StyleRule) rule).getSelectorList();
					int nSelectors = selectors.getLength();
					// A rule with several selectors, such as .a, .b, is registered once under each
					// name.
					for (int n = 0; n < nSelectors; n++)
					{
						Selector selector = selectors.item(n);

						// Get styleName for class selectors:
						if (selector.getSelectorType() == Selector.SAC_CONDITIONAL_SELECTOR)
						{
							Condition condition = ((ConditionalSelector) selector).getCondition();
							if (condition.getConditionType() == Condition.SAC_CLASS_CONDITION)
							{
								String name = ((AttributeCondition) condition).getValue();
								doc.addRule(name, rule);
							}
						}

						// Get styleName for type selectors:
						else if (selector.getSelectorType() == Selector.SAC_ELEMENT_NODE_SELECTOR)
						{
							if (doc.getType().isAssignableTo("mx.core.Application"))
							{
								String localName = ((ElementSelector) selector).getLocalName();
								if (localName != null)
									doc.addRule(localName, rule);
							}
							else
							{
								fatalError(
									new SAXParseException(
										"CSS type selectors are not supported in components.", locator));
							}
						}
					}
				}
				else if (rule instanceof FontFaceRule)
				{
					doc.addFontFaceRule((FontFaceRule)rule);
				}
			}
		}
	}


	/**
	 * Effect takes no attributes; its children are defined through EffectsHandler.
	 */
	private void parseEffects(Attributes attributes)
	{
		if (attributes.getLength() > 0)
			error(new SAXParseException("Effect tag may not have any attributes", locator));

		pushHandler(new EffectsHandler());
	}

	/**
	 * Builds effect definitions. A plain effect reuses this handler for its own element, while
	 * Sequence and Parallel push a new EffectsHandler whose children are added to the composite.
	 * Top-level effects are stored in doc.effects under their id when their element ends.
	 */
	class EffectsHandler extends Handler
	{
		Effect effect;

		/**
		 * Runs at the end of each effect element and of the enclosing tag. For Effect > Sequence
		 * name=s > Zoom: Zoom ends in the inner handler, whose parent holds the Sequence, so Zoom
		 * joins it; the Sequence then ends in the inner handler with no effect, which calls the
		 * outer end, and that stores s in doc.effects.
		 */
		public void end() throws SAXParseException
		{
			// After a rejected element nothing is registered; the flag is only cleared.
			if (errorInElement)
			{
				errorInElement = false;
			}
			else
			{
				if (effect == null)
				{
					if (parent instanceof EffectsHandler)
					{
						EffectsHandler h = (EffectsHandler) parent;
						h.end();
					}
				}
				else if (parent instanceof EffectsHandler)
				{
					EffectsHandler h = (EffectsHandler) parent;
					CompositeEffect composite = (CompositeEffect) h.effect;
					composite.effects.add(effect);
				}
				else 
				{
					String name = effect.id;
					if (name != null)
						doc.effects.put(name, effect);
				}
			}
			// Cleared so the closing tag of the enclosing element does not register the same
			// effect again.
			effect = null;
		}

		boolean errorInElement = false;
		
		public void element(String uri, String localname, String qname, Attributes attributes) throws SAXParseException
		{
			boolean matchUri = uri.equals(MXML_NAMESPACE);
			Type t = getElementType(uri, localname, true);
			if (t == null)
			{
				fatalError(new SAXParseException("Could not find effect name '" + localname + "' from " + uri, locator));
				errorInElement = true;
				pushHandler(this);
			}
			else if (!t.isAssignableTo("mx.effects.Effect"))
			{
				// A type that is not an effect is reported and this handler is pushed again for
				// it, so its end only clears errorInElement.
				error(new SAXParseException(t.getClassName() + " is not assignable to mx.effects.Effect", locator));
				errorInElement = true;
				pushHandler(this);
			}
			else 
			{
				Handler h;
				// Composites are recognised only in the MXML namespace.
				if ((SEQUENCE.equals(localname) || PARALLEL.equals(localname)) && matchUri)
				{
					effect = new CompositeEffect(uri, localname, t);
					h = new EffectsHandler();
				}
				else
				{
					effect = new Effect(uri, localname, t);
					h = this;
				}
				effect.setXmlLineNumber(locator.getLineNumber());
				if (attributes.getValue(ID) != null)
				{
					error(new SAXParseException(
						"An 'id' attribute is not allowed when defining an effect; " +
						"use a 'name' attribute instead.",
						locator));
					errorInElement = true;
				}
				// Effects are named by the name attribute; parseIdAttr still validates it and
				// checks it against component ids, and the entry it adds to doc.ids is removed
				// right after, so effect names do not occupy the id space.
				parseIdAttr(NAME, attributes, effect);
				doc.ids.remove(effect.id);
				parseAttrProperties(effect, attributes);
				pushHandler(h);
			}
		}

		/**
		 * Only whitespace is allowed between effect elements.
		 */
		public void characters(char[] b, int off, int len) throws SAXParseException
		{
			if (new String(b, off, len).trim().length() > 0)
				error(new SAXParseException("Text is not allowed in this context", locator));
		}
	}


    /**
     * Handles Model: the tag's children, or the elements of an external XML file named by source,
     * become a tree of Model, Array and primitive values under an AnonymousObjectGraph, which is
     * listed both as a model and as a faceless component.
     */
    private Model anonymousObjectGraph(Attributes attributes)
	{
		AnonymousObjectGraph aog = new AnonymousObjectGraph();

        parseIdAttr(ID, attributes, aog);
        aog.setXmlLineNumber(locator.getLineNumber());

		String sourcePath = attributes.getValue(SOURCE);
		checkForExtraAttributes(attributes, MODEL, sourceIdAttr);
		AnonymousObjectHandler aoHandler = new AnonymousObjectHandler(aog);
		// The handler is pushed before the external parse so the file's elements reach it as if
		// they were written inside the tag.
		pushHandler(aoHandler);
        doc.models.add(aog);
		doc.facelessComponents.add(aog);

    	if (sourcePath != null)
		{
			try
			{
				MxmlInputSource source = new MxmlInputSource(sourcePath);
				SAXParserFactory factory = SAXParserFactory.newInstance();
		        factory.setValidating(false);
		        factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
    			// The external parse installs its own locator; the saved one is put back
    			// afterwards so later messages point into this document.
    			Locator tempLocator = locator;
	    		parseExternalXml(parser, source);
	    		// From here on any element written inside the tag itself is an error.
	    		aoHandler.shouldBeDone = true;
		    	boolean externalValid = aog.setIsExternallyDefined();
	    		if (!externalValid)
    				error(new SAXParseException("External model contains only scalar content - this is currently unsupported.", tempLocator));
	    		locator = tempLocator;

				// Local source files are tracked in stage.includes and as a file dependency of the
				// component; URL sources are not.
				if (source.isFile()) {
					doc.stage.includes.put(source.getPath(), source.getLastModified());
					doc.component.addFileDependency(new File(source.getPath()));
				}
			}
			catch (Exception e)
			{
				// Any failure while reading or parsing the file, including a fatalError thrown
				// during it, is caught here and reported as one more error, so the main parse
				// continues.
				error(new SAXParseException("Problem parsing external XML", locator, e));
			}

		}
		return aog;
	}


    /**
     * Parses one element level of a Model. All nested handlers share one modelStack whose top is
     * the Model of the innermost open element; each element pushes a child Model named after its
     * tag plus a new handler, and end pops it and stores its value on the parent.
     */
    class AnonymousObjectHandler extends Handler
	{
		Stack modelStack;
		StringBuffer charContent = new StringBuffer();
		/**
		 * Set after an external source was parsed, so any inline child element is rejected.
		 */
		boolean shouldBeDone = false;

		public AnonymousObjectHandler( Model aog )
		{
			modelStack = new Stack();
			modelStack.push( aog );
		}

		private AnonymousObjectHandler(Stack stack)
		{
			this.modelStack = stack;
		}

		/**
		 * Text is collected until the first child element; after that the buffer is null and
		 * further text is dropped.
		 */
		void characters(char[] b, int off, int len) throws SAXParseException
		{
			if (charContent != null)
				charContent.append(b, off, len);
		}

		void element(String uri, String localname, String qname, Attributes attributes) throws SAXParseException
		{
			// The elements of an external file arrive before this flag is set, so only inline
			// children reach this error.
			if (shouldBeDone)
				error(new SAXParseException("Tag must be empty if source attribute specified", locator));

        	// new model
        	Model parent = (Model) modelStack.peek();
        	// The tag name becomes both the model id and the property name on the parent, so a
        	// city element becomes parent.city.
        	Model child = new Model( BuiltinLoader.ObjectType, parent );
			child.id = localname;

			if ("Object".equals(localname))
				error(new SAXParseException("Cannot have a tag named \"Object\" inside a Model", locator));

			// now set attributes on the new child
			for (int i=0; i<attributes.getLength(); i++)
			{
				String thisURI = attributes.getURI(i);
				String thisAttr = attributes.getLocalName(i);
				String thisVal = attributes.getValue(i);

				String bindingExprString = getBindingExpressionFromString(thisVal);
				flex.util.QName thisQName = null;
				// Namespace-qualified attributes are keyed by a QName, so the same local name in
				// two namespaces stays separate.
				if (thisURI.length() > 0)
					thisQName = new flex.util.QName(thisURI, thisAttr);

				Object propVal;
				if (bindingExprString != null)
				{
					BindingExpression expr = new BindingExpression(bindingExprString);
					expr.setDestination(child);
					expr.setDestProperty(thisAttr);
					expr.setDestLValue(thisAttr);
					expr.xmlLineNumber = locator.getLineNumber();
					doc.bindingExpressions.add(expr);
					propVal = expr;
				}
				else
					propVal = getPrimitiveEquivalent( cleanupBindingEscapes( thisVal ), true );

				if (thisQName != null)
					child.setProperty(thisQName, propVal);
				else
					child.setProperty(thisAttr, propVal);
			}


			// text content is ignored once a child element is seen
			if (charContent != null)
				charContent = null;

			// now parse the child element
			modelStack.push( child );
			pushHandler( new AnonymousObjectHandler( modelStack ));
   		}

		/**
		 * Converts the closed element into a value. getContent runs before the pop, so an element
		 * without text yields its own Model. The root graph only accepts a binding, which then
		 * targets it; scalar root content is an error.
		 */
		void end() throws SAXParseException
		{
			Object value = getContent();
			boolean isPrimitive = (value instanceof String) ||
					(value instanceof Number) ||
					(value instanceof Boolean);

			Model model = (Model) modelStack.pop();

			if (model instanceof AnonymousObjectGraph)
			{
				if (isPrimitive)
				{
					error(new SAXParseException("Model '" + model.id + "' contains only scalar content " +
																"- this is currently unsupported.", locator));
				}
				else if (value instanceof BindingExpression)
				{
					BindingExpression bexpr = (BindingExpression)value;
					bexpr.setDestination( model );
					doc.addBindingExpression( bexpr );
				}
			}
			else	// non-anonymous object
			{
				// An element with both attributes and scalar text, such as price currency="EUR"
				// holding 5, becomes a Primitive whose value is the text 5.0 with currency copied
				// as a property; attributes plus a binding is an error.
				if (!model.isEmpty())
				{
					if (value instanceof BindingExpression)
					{
						error(new SAXParseException(
							"Element may not resolve to a binding expression if it also has attributes",
							locator));
					}
					else if (isPrimitive)
					{
						Primitive p = new Primitive(FacelessComponentVisitor.getPrimitiveType(value));
						p.setValue(value.toString());
						for (Iterator i = model.orderedPropertyNames(); i.hasNext();)
						{
							String propName = (String) i.next();
							p.setProperty(propName, model.getProperty(propName));
						}
						value = p;
					}
				}

				Model parent = (Model) modelStack.peek();

				// 1. see if the parent model already has this property
				Object preExisting = parent.getProperty( model.id );
				if ( preExisting != null )  // if so, check the type
				{
					// if array, then just append it
					// else - create an array, move the preExisting to it, and append the new one
					if (!(preExisting instanceof Array))
					{
						Array arrayVal = new Array(parent);
						arrayVal.id = model.id;
						arrayVal.addEntry( preExisting );

						if (preExisting instanceof BindingExpression)
						{
							BindingExpression bexpr = (BindingExpression) preExisting;
							bexpr.setDestination( arrayVal );
							bexpr.setDestProperty( 0 );
							bexpr.setDestLValue( "0" );
						}
						else if (preExisting instanceof Model)
						{
							Model preExistModel = (Model) preExisting;
							preExistModel.setParent( arrayVal );
							preExistModel.setParentIndex( 0 );
						}

						parent.setProperty( model.id, arrayVal );
						preExisting = arrayVal;
					}

					// now add our property as the next element
					Array preExistArray = (Array)preExisting;
					// The new entry's index is the array size before addEntry, so the third
					// repeated tag gets index 2.
					if (value instanceof BindingExpression)
					{
						BindingExpression bexpr = (BindingExpression) value;
						bexpr.setDestination( preExistArray );
						bexpr.setDestProperty( preExistArray.size() );
						bexpr.setDestLValue( Integer.toString( preExistArray.size() ));
						doc.bindingExpressions.add( bexpr );
					}
					if (value instanceof Model)
					{
						Model valueModel = (Model)value;
						valueModel.setParent( preExistArray );
						valueModel.setParentIndex( preExistArray.size() );
					}
					preExistArray.addEntry( value );
				}
				else
				{
					// First occurrence: a binding targets the parent under the tag name, so total
					// holding {sum} binds parent.total.
					if (value instanceof BindingExpression)
					{
						BindingExpression bexpr = (BindingExpression) value;
						bexpr.setDestination( parent );
						bexpr.setDestProperty( model.id );
						bexpr.setDestLValue( model.id );
						bexpr.xmlLineNumber = locator.getLineNumber();
						doc.bindingExpressions.add( bexpr );
					}
					parent.setProperty( model.id, value );
				}
			}
		}

		/**
		 * Returns the element's text as a BindingExpression when it holds braces, else its
		 * escape-cleaned, whitespace-collapsed text converted by getPrimitiveEquivalent; with no
		 * text, or once children were seen, it returns the Model on top of the stack.
		 */
		Object getContent() throws SAXParseException
		{
			if (charContent != null && charContent.length() > 0)
			{
				String contentStr = charContent.toString();

				String bindingExprString = getBindingExpressionFromString(contentStr);
				if (bindingExprString != null)
				{
					BindingExpression bexpr = new BindingExpression(bindingExprString);
					bexpr.xmlLineNumber = locator.getLineNumber();
					return bexpr;
				}
				else
				{
					return getPrimitiveEquivalent(
						StringUtils.collapseWhitespace(cleanupBindingEscapes(contentStr), ' '), true);
				}
			}
			else
			{
				return modelStack.peek();
			}
		}
	}

  	/////////////////////////////////////////////////////////////////////////
   //
   //  Simple application of XML Literals - parse an XML literal as QName name
   //
   //////

	private XML xml(Attributes attributes) throws SAXParseException
	{
		// Handles an XML tag: inline content is serialized inside an XMLLiteral wrapper element,
		// while the elements of a source file are serialized with no wrapper. The finished text
		// becomes the XML model's literal when the top XMLHandler ends.
		XML xmlObj = new XML(doc.stage.loader.findType("XMLNode"));
		parseIdAttr(ID, attributes, xmlObj);
		xmlObj.setXmlLineNumber(locator.getLineNumber());

		// allow final XML coming from external file...
		String sourcePath = attributes.getValue(SOURCE);
		checkForExtraAttributes(attributes, "XML", sourceIdAttr);

		QName myQName = sourcePath != null ? null : new QName("XMLLiteral");
		XMLHandler xmlHandler = new XMLHandler(myQName, xmlObj);
	    pushHandler(xmlHandler);
		doc.models.add(xmlObj);
		doc.facelessComponents.add(xmlObj);

		if (sourcePath != null)
		{
			try
			{
				MxmlInputSource source = new MxmlInputSource(sourcePath);
				SAXParserFactory factory = SAXParserFactory.newInstance();
		        factory.setValidating(false);
		        factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				Locator tempLocator = locator;
				parseExternalXml(parser, source);
				// From here on any inline content is an error.
				xmlHandler.shouldBeDone = true;
				locator = tempLocator;

				// The source is recorded in stage.includes whatever kind of location it is.
				doc.stage.includes.put(source.getPath(), source.getLastModified());
			}
			catch (Exception e)
			{
				error(new SAXParseException("Problem parsing external XML", locator, e));
			}
		}
		return xmlObj;
	}



    /**
     * Serializes an XML literal element by element. The top handler owns the StringWriter and the
     * XML model; each nested handler shares its serializer, knows its position among same-named
     * siblings, and turns braces in its text or attributes into bindings addressed by a
     * getElementsByLocalName path.
     */
    class XMLHandler extends Handler
 	{
 		/**
 		 * Text since the last child element; null when none is pending.
 		 */
 		StringBuffer content = null;
 		boolean hasContent = false;
 		QName qname;
 		Map attributeBindings = null;
   		int numChildren = 0;
 		/**
 		 * Non-null only in the top handler; the binding path walk stops there.
 		 */
 		XML myXML = null;
 		/**
 		 * Counts children per QName, so each child learns its index among same-named siblings.
 		 */
 		Map myElements = null;
 		/**
 		 * This element's position among siblings with the same QName, starting at 0.
 		 */
 		int index = 0;
 		XMLStringSerializer xmlStringSerializer;
 		StringWriter writer;
 		boolean shouldBeDone = false;
 		/**
 		 * xmlProperty sets this to false so a binding as the whole content of an XML-typed
 		 * property is refused.
 		 */
 		boolean allowTopLevelBinding = true;


		/**
		 * Construct an XMLHandler for the top of an XML literal, serializing into the given XML model.
		 */
		public XMLHandler(QName qname, XML myXML) throws SAXParseException
		{
			this.qname = qname;
			this.myXML = myXML;
			writer = new StringWriter();
			xmlStringSerializer = new XMLStringSerializer(writer);
			((SerializationContextImpl)xmlStringSerializer).setSendDecl(false);
			// A null qname, used for source files and for request or arguments literals, writes no
			// wrapper element.
			if (qname != null)
			{
				try
				{
					((SerializationContextImpl)xmlStringSerializer).
						startElement(qname,null);
				}
				catch (IOException e)
				{
					fatalError(new SAXParseException("Writing initial element", locator, e));
				}
			}
		}

		/**
		 * Construct an XMLHandler from an element in an XML tree - this may or may not have children.
		 */
		public XMLHandler(QName qname, Attributes attributes, int index, XMLStringSerializer xmlStringSerializer)
		{
			this.qname = qname;
			this.index = index;
			this.xmlStringSerializer = xmlStringSerializer;

			// Read Attributes
			if (attributes != null && attributes.getLength() > 0)
			{
				for (int i = 0; i < attributes.getLength(); i++)
				{
					String attrName = attributes.getQName(i);
					String attrVal = attributes.getValue(i);
					String bindStr = getBindingExpressionFromString(attrVal);
					if (bindStr != null)
					{
						if (attributeBindings == null) attributeBindings = new HashMap();
						attributeBindings.put(attrName, bindStr);
					}
				}
			}
		}



   		void element(String uri, String localname, String qname, Attributes attributes) throws SAXParseException
		{
			if (shouldBeDone)
				error(new SAXParseException("Tag must be empty if source attribute specified", locator));

 			QName qn = new QName( uri, localname );

 			// if we've been accumulating content, output it before the new element.
 			if (content != null)
 			{
 				String trimmed = content.toString().trim();
 				if (trimmed.length() > 0)
					fatalError(new SAXParseException("Mixed content is not supported (yet)", null));
 				try
 				{
  					((SerializationContextImpl)xmlStringSerializer).
						writeString(content.toString());
				}
				catch (IOException e)
				{
					throw new SAXParseException("",locator,e);
				}
 				content = null;
 			}

  			try
   			{
				((SerializationContextImpl)xmlStringSerializer).startElement(qn,attributes);
			}
			catch (IOException e)
			{
				throw new SAXParseException("",locator,e);
			}
 			numChildren++;
  			if (myElements == null) myElements = new HashMap();
 			// The child's index is the count of earlier siblings with the same QName, so the third
 			// item gets 2.
 			Integer i = (Integer)myElements.get(qn);
 			int howMany = 0;
 			if (i != null) howMany = i.intValue();
 			pushHandler(new XMLHandler(qn, attributes, howMany++, xmlStringSerializer));
 			myElements.put(qn, new Integer(howMany));

  		}

   		void characters(char[] b, int off, int len) throws SAXParseException
		{
			if (content == null)
				content = new StringBuffer();
			content.append(b, off, len);

			if (!content.toString().trim().equals("") && shouldBeDone)
				error(new SAXParseException("Tag must be empty if source attribute specified", locator));
		}


		/**
		 * Writes pending text unless it is a binding, registers bindings, closes the element, and
		 * in the top handler stores the serialized text as the literal after checking it against
		 * 16384 characters.
		 */
		void end() throws SAXParseException
		{
			String bindingExprString = null;
			if (content != null)
 			{
				bindingExprString = getBindingExpressionFromString(content.toString().trim());
 				try
 				{
 					if (bindingExprString == null)
 					{
						((SerializationContextImpl)xmlStringSerializer).
							writeString(cleanupBindingEscapes(content.toString()));
					}
 				}
				catch (IOException e)
				{
					throw new SAXParseException("",locator,e);
				}
 			}

			// Builds a path from this element up to the top. For XMLLiteral > a > (b, b holding
			// {x}), the bound b has index 1, giving
			// getElementsByLocalName("a")[0].getElementsByLocalName("b")[1] with destProperty a.b.
			// When the parent has the same local name as the bound element, the first index is
			// raised by one.
			if (attributeBindings != null || bindingExprString != null)
			{
 				XMLHandler h = this;
 				String expr = null;
 				String destProperty = null;
 				while (h.myXML == null)
 				{
 					String name = h.qname.getLocalPart();
 					if (expr == null)
 					{
 						int myIdx = index;
 						if (h.parent != null && ((XMLHandler)h.parent).qname != null)
 						{
 							String parentName = ((XMLHandler)h.parent).qname.getLocalPart();
 							if (parentName != null && parentName.equals(name))
 								myIdx = index + 1;
 						}

						expr = "getElementsByLocalName(\"" + name + "\")[" + myIdx + "]";
 						destProperty = name;
 					}
 					else
 					{
						expr = "getElementsByLocalName(\"" + name + "\")[" + h.index + "]." + expr;
 						destProperty = name + "." + destProperty;
 					}
					h = (XMLHandler)h.parent;
 				}

 				// Each bound attribute gets its own binding on the top XML model, addressed by the
 				// path plus .attributes["name"].
 				if (attributeBindings != null)
 				{
 					for (Iterator i = attributeBindings.keySet().iterator(); i.hasNext();)
					{
						String attrName = (String)i.next();
						String attrExpr = expr + ".attributes[\"" + attrName + "\"]";
						BindingExpression be = new BindingExpression((String)attributeBindings.get(attrName));
						be.setDestLValue(attrExpr);
						be.setDestProperty(destProperty);

						be.setDestination(h.myXML);
						be.xmlLineNumber = locator.getLineNumber();
						doc.addBindingExpression(be);
					}
 				}

 				// Bound text in the top element binds the whole XML model; in a nested element it
 				// targets the element path and is flagged as literal XML.
 				if (bindingExprString != null)
 				{
					if (myXML != null && !allowTopLevelBinding)
					{
						error(new SAXParseException("Cannot place text or binding expressions inside a class specification", locator));
					}
					else
					{
						BindingExpression be = new BindingExpression(bindingExprString);
						if (myXML != null)
						{
							be.setDestination(myXML);
						}
						else
						{
							be.setDestLValue(expr);
							be.setDestProperty(destProperty);
							be.setDestination(h.myXML);
							be.isDestLiteralXML = true;
							be.xmlLineNumber = locator.getLineNumber();
						}
						doc.addBindingExpression(be);
					}
 				}
 			}

 			if (qname != null)
 			{
 				try
 				{
					((SerializationContextImpl)xmlStringSerializer).endElement();
 				}
 				catch (IOException e)
 				{
 					throw new SAXParseException("",locator,e);
 				}
 			}

 			if (myXML != null)
 			{
 				String fullString = writer.getBuffer().toString();
				ensureTextSizeLimit(fullString);
				myXML.setLiteralXML(fullString);
 			}
 		}
	}



	/**
	 * Gives a model its id from attribute idAttr. The value is stored on the model even when it is
	 * invalid or clashes, but only a valid, unused id that differs from the document's class name
	 * is registered in doc.ids. Without the attribute, a typed model gets a generated id such as
	 * _Button3 for mx.controls.Button, marked not to be emitted.
	 */
	private void parseIdAttr(String idAttr, Attributes attributes, Model m)
	{
		String id = attributes.getValue(idAttr);
		if (id != null)
		{
			m.id = id;
			if (!isValidIdentifier(id))
			{
				error(new SAXParseException(idAttr + " '" + id +
					"' is not a valid identifier", locator));
			}
			else
			{
				if (doc.ids.containsKey(id))
				{
					Model other = (Model) doc.ids.get(id);
					error(new SAXParseException(idAttr + " '" + id +
						"' was already defined on line " +
						other.getXmlLineNumber(), locator));
				}
				else if (doc.getClassName().equals(id))
				{
					error(new SAXParseException(idAttr + " '" + id +
						"' must not match the MXML file name", locator));
				}
				else
				{
					doc.ids.put(id, m);
				}
			}
		}
		else if (m.getType() != null)
		{
			String typeName = m.getType().getName();
			int dot = typeName.lastIndexOf('.');
			if (dot != -1)
				typeName = typeName.substring(dot+1);
			// The shared counter makes generated ids unique across all types within this parser.
			m.id = "_" + typeName + anonymousId++;
			m.emitId = false;
		}
	}



	/**
	 *  Parse all attributes of an MXML tag.
	 */
	private void parseAttrProperties(Model model, Attributes attributes)
	{

		// Each attribute is matched in order against a declared property, an Application root
		// attribute, implements on the root, an Event metadata name, an effect's name, any name on
		// a dynamic type, and otherwise reported as unknown; id never enters this chain.
		Type type = model.getType();
		for (int i=0; i < attributes.getLength(); i++)
		{
			String name = attributes.getQName(i);

			// 'class' is not allowed as an attribute
			if (name.equals("class"))
			{
				error(new SAXParseException (
				"The attribute 'class' is not allowed, because it is an ActionScript keyword.", locator) );
			}
			else
			{
				String value = attributes.getValue(i);
				// Defaults to the element's line; when the class check against the proxy class
				// passes, the proxy's getLineNumber(int) gives this attribute's own line, and any
				// exception, such as the class being absent, keeps the default.
				int lineno = locator.getLineNumber();
				try
				{
					// Check for AttributesProxy instance.  If so, we can
					// get line numbers for each attribute individually.
					Class customAttrClass = Class.forName(CUSTOM_ATTRIBUTES_CLASS);
					if (attributes.getClass().isAssignableFrom(customAttrClass))
					{
						java.lang.reflect.Method lineNumMethod =
							attributes.getClass().getMethod("getLineNumber", new Class[]{int.class});
						lineno = Integer.parseInt(lineNumMethod.invoke(attributes,
							new Object[]{new Integer(i)}).toString());
					}

				}
				catch (Exception cnf) {}

				if (!isMxmlAttribute(name))
				{
					Property property = type.getProperty( name );
					if (property != null)
					{
						Type propType = property.getType();
						String propName = property.getName();

						// Application width and height drop a trailing percent sign, so 100% is
						// parsed as the number 100; parseRootAttributes keeps the root's
						// percentages separately.
						if (type.isAssignableTo("mx.core.Application") &&
							("width".equals(propName) || "height".equals(propName)))
						{
							// remove % sign on percentages
							if (value.lastIndexOf("%") > 0)
								value = value.substring(0, value.length()-1);
						}

						// CollapseWhiteSpace metadata on the property makes string values collapse
						// their whitespace.
						boolean collapse = property.getAttribute("CollapseWhiteSpace") != null;
						Object parsed = parseSimpleValue(propType, propName, value, false, collapse);
						// A creationPolicy attribute forces the id to be emitted even if it was
						// generated.
						if ("creationPolicy".equals(propName))
						{
							model.emitId = true;
						}

						// Special case for binding to styleName and property styles.
			            if (isEvent(propType))
						{
							// Event-typed properties keep the raw handler text, since
							// parseSimpleValue skips binding detection for events.
							EventHandler eventHandler = new EventHandler(model.id, propName, (String) parsed);
							eventHandler.setXmlLineNumber(lineno);
			            	doc.events.add(eventHandler);
						}
						else if (parsed instanceof BindingExpression)
						{
							// Bindings to style or effect properties are reported, but the
							// expression still gets its destination and is assigned.
							if ("styleName".equals(propName) || property.getOwner().getAttribute("Style", propName) != null)
							{
								error(new SAXParseException(
								"Binding is not allowed to style property " + propName, locator));
							}
							else if (type.isAssignableTo("mx.effects.Effect"))
							{
							    error(new SAXParseException(
							    "Binding is not allowed to Effect properties", locator));
							}

			        		BindingExpression bexpr = (BindingExpression) parsed;
			        		bexpr.setDestination(model);
			        		bexpr.setDestProperty(name);
							bexpr.setDestLValue(name);
							bexpr.xmlLineNumber = lineno;
			            }
			            else
			            {
			                // Enumeration and image-format checks apply only to literal values,
			                // not to bindings or events.
			                CustomAttribute inspectableAttribute;
			                if ( (inspectableAttribute = property.getAttribute("Inspectable")) != null )
			                {
			                    checkEnumeration( inspectableAttribute, name, value );
			                    checkImageType(inspectableAttribute, value);
			                }

			                // we need to check the "real" type of the style property, not what is currently set
			                CustomAttribute styleAttribute = type.getAttribute("Style", name);
			                if (styleAttribute != null)
			                {
			                    checkEnumeration(styleAttribute, name, value);
			                    checkImageType(styleAttribute, value);
			                }
						}
		                assignProperty(model, property, parsed);
					}
					else if (type.isAssignableTo("mx.core.Application") && isRootAttribute(name))
					{
						// root attributes are handled by parseRootAttributes
					}
					else if ("implements".equals(name) && doc.root == null)
					{
						doc.interfaces = value;
					}
			        else if (type.hasAttribute("Event", name))
			        {
			        	// An attribute named in the type's Event metadata becomes an event handler
			        	// with its text unchanged.
			        	Object parsed = parseSimpleValue(BuiltinLoader.Event, value);
						EventHandler eventHandler = new EventHandler(
							model.id, name, (String) parsed);
						eventHandler.setXmlLineNumber(lineno);
						doc.events.add(eventHandler);
			        }
					else if (type.isAssignableTo("mx.effects.Effect") && name.equalsIgnoreCase(NAME))
					{
						// the effect name is handled by parseIdAttr
					}
					else if (type.isDynamic())
					{
						String beStr = getBindingExpressionFromString(value);
						if (beStr != null)
						{
							BindingExpression expr = new BindingExpression(beStr);
							expr.xmlLineNumber = lineno;
							expr.setDestination(model);
							expr.setDestProperty(name);
							expr.setDestLValue(name);
							doc.addBindingExpression( expr );
						}
						else
						{
							model.setProperty( name, getPrimitiveEquivalent( cleanupBindingEscapes( value ), false ));
						}
					}
					else
					{
						error(new SAXParseException(
					"Unknown attribute '" + name + "' on " + type.getClassName(), locator));
					}
				}
			}
		}
	}


   /**
    * The enumeration parameter is a comma-separated list; with left,right a value of center is
    * reported. Without the parameter nothing is checked.
    */
   private void checkEnumeration(CustomAttribute customAttribute, String name, String value)
	{
      String enumeration = customAttribute.getParameter( "enumeration" );
		if (enumeration != null)
		{
			if (!StringUtils.isEnumerationToken(enumeration, value, ","))
				error(new SAXParseException("'"+name+"' must be one of '"+enumeration+"'", locator));
		}
	}

	/**
	 * Matches the value's last three letters in any case, so a file ending in .PNG or .gif warns.
	 */
	private void checkImageType(CustomAttribute customAttribute, String value)
	{
		// Warn about GIF or PNG files that would be loaded at runtime.
		if ("File".equals(customAttribute.getParameter("format")) &&
			(value.toLowerCase().endsWith("png") || value.toLowerCase().endsWith("gif")))
		{
			warning( new SAXParseException(
				"The Flash player does not support loading GIF or PNG images at runtime.  " +
				"To embed an image use the @Embed() compile time function.", locator ));
		}
	}


    /**
     * Only id counts as an MXML attribute; parseAttrProperties skips it and parseIdAttr handles
     * it.
     */
    private boolean isMxmlAttribute(String attr)
    {
        return attr.equals("id");
    }

    /**
     * Names consumed by parseRootAttributes; width and height are not listed, so they still go
     * through the property path.
     */
    private boolean isRootAttribute(String attr)
	{
		return attr.equals("frameRate") ||
			attr.equals("scriptRecursionLimit") ||
			attr.equals("scriptTimeLimit") ||
			attr.equals("theme") || attr.equals("usePreloader") ||
			attr.equals("preloader") ||
			attr.equals("pageTitle") ||
			attr.equals("implements") ||
			attr.equals("lib") ||
			attr.equals("rsl");
	}

	/**
	 * Shortcut with no property name, binding detection on and no whitespace collapse.
	 */
	private Object parseSimpleValue(Type type, String s)
	{
		return parseSimpleValue(type, s, false);
	}

	private Object parseSimpleValue(Type type, String s, boolean inCDATA)
	{
		return parseSimpleValue(type, null, s, inCDATA, false);
	}


	/**
	 * Parses an MXML simple value.  This method is used for MXML attributes, properties of
	 * MovieClip on simple MXML elements, and for simple property elements.
	 *
	 * Simple values can take the form:
	 *
	 * <tagName>
	 *     <propertyName>simple value here</propertyName>
	 * </tagName>
	 *
	 * or
	 *
	 * <tagName propertyName="simple value here"/>
	 */
	private Object parseSimpleValue(Type type, String propName, String s, boolean inCDATA, boolean collapseWhitespace)
	{
		// Effect-typed values are returned unchanged, before any binding check.
		if (type.isAssignableTo("Effect"))
		{
			return s;
		}

		// A value with an unescaped brace pair becomes a registered BindingExpression, except for
		// Event types and CDATA text; otherwise the {{ and }} escapes are cleaned and the switch
		// converts by type ID.
		int stringType = type.getTypeID();
		if (!isEvent(type) && !inCDATA)
		{
			String bindingExpression = getBindingExpressionFromString( s );
			if (bindingExpression != null)
			{
				BindingExpression expr = new BindingExpression(bindingExpression);
				expr.xmlLineNumber = locator.getLineNumber();
				doc.addBindingExpression(expr);
				return expr;
			}
			s = cleanupBindingEscapes(s);
		}

		String colorValue = null;
		switch (stringType)
		{
		case AsType.kNumberType:
			// A Number value that starts with # or names a known color is converted as a color
			// after the switch instead of as a number.
			if (s.length() > 0 && (s.charAt(0) == '#' || (colorValue = Descriptor.convertColorName( s )) != null))
			{
				// a color value, converted below
				break;
			}
			// For width and height a trailing percent is kept as text after removing spaces before
			// it: "50 %" returns "50%".
			if (s.length() > 1 && s.indexOf( '%' ) == s.length()-1 && ("width".equals(propName) || "height".equals(propName)))
			{
				// remove whitespace between the number and the % sign
				char c = s.charAt(s.length()-2);
				while (Character.isWhitespace(c))
				{
					s = s.substring(0, s.length()-2) + "%";
					c = s.charAt(s.length()-2);
				}
				return s;
			}
			try
			{
				// Other numbers must pass parseNumber; a failure reports an error and yields null.
				return parseNumber( s );
			}
			catch ( NumberFormatException numberFormatException )
			{
				error(new SAXParseException(
					"Failed to parse number: "+s,
					locator));
				return null;
			}

		case AsType.kStringType:
			{
				return collapseWhitespace ? StringUtils.collapseWhitespace(s, ' ') : s;
			}
		// Boolean.valueOf gives true only for true in any case; any text other than true or false,
		// such as yes, is reported and yields null.
		case AsType.kBooleanType:
			{
				Boolean b = Boolean.valueOf(s);
				if (!b && !s.equalsIgnoreCase("false"))
				{
					error(new SAXParseException("Failed to parse boolean: " + s, locator));
					b = null;
				}
				return b;
			}
		case AsType.kFunctionType: // taken as is
			return s;

		// Object slots accept raw text only when the type is Object itself or assignable to
		// String.
		case AsType.kObjectType:
			String typeName = type.getClassName();
	        if (!typeName.equals("Object") && !type.isAssignableTo("String"))
	        {
				String errorMessage;
				if (propName != null)
		        {
					errorMessage = "Invalid type assignment. Can not assign '" + s + "' to property '" + propName + "' of type " + typeName;
		        }
				else
		        {
		            errorMessage = "Invalid type assignment. Can not assign '" + s + "' to type " + typeName;
				}
				error(new SAXParseException(errorMessage,locator));
				return null;
	        }
	        return s;

		case AsType.kArrayType:
			return parseArray(s);

		case BuiltinLoader.COLOR:
			break;

		default:
			error(new SAXParseException(
				"Don't know how to parse value of type " +
					type.getClassName() + "(" + stringType + ")",
				locator));
			return null;
		}
		// Color conversion: a color name is replaced by its numeric form, then the text is parsed
		// by parseNumber, so # and 0x values work; an empty value yields Color(0), and an
		// unparsable one Color(0) with an error.
		if (s.length() > 0)
		{
			String colorNumber = Descriptor.convertColorName( s );
			if (colorNumber != null) s = colorNumber;
			try
			{
				return new Color((parseNumber(colorValue != null ? colorValue : s)).intValue());
			}
			catch ( NumberFormatException numberFormatException )
			{
				error(new SAXParseException("Failed to parse color: " + s, locator));
				return new Color(0);
			}
		}
		else
		{
			return new Color(0);
		}
	}



	/**
	 * Applies the text body of a faceless element. A binding, unless the text came from CDATA,
	 * targets the parent's property named by the model id, or the model itself with an empty
	 * lvalue when there is no parent; a model with attributes only draws a warning. Plain text is
	 * accepted only for an Object-typed model with a parent, where it replaces the model as the
	 * parent's property.
	 */
	private void parseTextForProperty(
		Model model, String text, boolean hadCDATA)
	{
		String bindingExprString = hadCDATA ? null : getBindingExpressionFromString(text);
		if (bindingExprString != null)
		{
			if (!model.isEmpty())
			{
				warning(new SAXParseException(model.getType().getClassName() +
					" has attributes defined in addition to being bound; " +
					"properties may be ignored.", locator));
			}
			BindingExpression bexpr = new BindingExpression(bindingExprString);
			bexpr.xmlLineNumber = locator.getLineNumber();
			if (model.getParent() != null)
			{
				bexpr.setDestination(model.getParent());
				bexpr.setDestProperty(model.id);
				bexpr.setDestLValue(model.id);
				model.getParent().setProperty(model.id, bexpr);
			}
			else
			{
				bexpr.setDestination(model);
				bexpr.setDestLValue("");
			}
			doc.bindingExpressions.add(bexpr);
		}
		else
		{
			if (!hadCDATA)
				text = cleanupBindingEscapes(text);

			if (model.getType().equals(BuiltinLoader.ObjectType) && model.getParent() != null)
				model.getParent().setProperty(model.id, getPrimitiveEquivalent(text, false));
			else
				error(new SAXParseException(
					"Could not assign '" + text + "' to " + model.getType().getClassName(), locator));
		}
	}

	/**
	 * Splits text such as [1, 'a,b', true] into the entries 1.0, a,b and true. Scanning starts
	 * after the opening bracket; a comma or bracket outside quotes ends an entry, quotes of either
	 * kind group text and are dropped, and each trimmed entry goes through getPrimitiveEquivalent,
	 * so '1' still becomes a number.
	 */
	private Array parseArray(String text)
	{
		Array result = new Array();
		text = text.trim();
		if (isArray(text))
		{
			boolean inQuotes = false;
			char quoteChar = '\'';
			StringBuffer buffer = new StringBuffer();
			for (int index = 1; index < text.length(); index++)
			{
				switch (text.charAt(index))
				{
					case '\'':
					case '"':
						if (inQuotes)
						{
							// A quote of the other kind inside a quoted entry is kept as text.
							if (quoteChar == text.charAt(index))
								inQuotes = false;
							else
								buffer.append(text.charAt(index));
						}
						else
						{
							inQuotes = true;
							quoteChar = text.charAt(index);
						}
						break;

					case ',':
					case ']':
						if (inQuotes)
						{
							buffer.append(text.charAt(index));
						}
						else
						{
							String element = buffer.toString().trim();
							result.addEntry(getPrimitiveEquivalent(element, true));
							buffer = new StringBuffer();
						}
						break;

					// An opening bracket outside quotes is dropped.
					case '[':
						if (inQuotes)
							buffer.append(text.charAt(index));
						break;

					default:
						buffer.append(text.charAt(index));
				}
			}
		}

		else
			error(new SAXParseException("Failed to parse Array: " + text, locator));
		return result;
	}


	/**
	 * Accepts an optional minus, hex with 0x or #, and decimals. A leading 0 may only be followed
	 * by x, X or a dot, so 012 is refused as octal while 0, 0.5 and 0x1F pass. Integer.decode
	 * handles hex and #, so #FF gives 255.0; everything else goes to Double.valueOf, so 1.5 and
	 * 1e3 pass. Hex beyond the int range fails both paths.
	 */
	private Double parseNumber(String s) throws NumberFormatException
	{
		if (s.length() == 0)
			throw new NumberFormatException("Empty string");

		int index = 0;
		if (s.charAt(index) == '-')
		{
			index++;
			if (s.length() == 1)
				throw new NumberFormatException("Just a hyphen");
		}

		if (s.charAt(index) == '0')
		{
			index++;
			if (s.length() > index)
			{
				char c = s.charAt(index);
				switch (c)
				{
					case 'x':
					case 'X':
					case '.':
						break;
					default:
						throw new NumberFormatException("ECMA doesn't allow Octal");
				}
			}
		}
		try	// decode hex and '#' values first, which Double.valueOf() does not accept
		{
			return new Double(Integer.decode(s).doubleValue());
		}
		catch (NumberFormatException e)
		{
			return Double.valueOf(s);
		}
	}





	/**
	 * Converts through parseSimpleValue with the Color type and returns the Color's integer value.
	 */
	private int parseColor(String bgcolor)
	{
		Color color = (Color)parseSimpleValue(BuiltinLoader.ColorType, bgcolor);
		return color.color;
	}


	/**
	 * Returns -1 when the value can not be parsed, the error being reported already. A fractional
	 * value is reported but still truncated, so 12.5 gives 12; with allowPercentage, 50% gives 50.
	 */
	private int parseInt(String s, String propName, boolean allowPercentage)
	{
		if (allowPercentage && isPercentage(s))
			s = s.substring(0, s.lastIndexOf( "%" ));
		int result = -1;
		Number number = (Number)parseSimpleValue(BuiltinLoader.NumberType, s);
		if (number != null)
		{
			if (Math.rint(number.doubleValue()) != number.doubleValue())
			{
				String err = propName + " must be an integer";
				if (allowPercentage)
					err += " or percentage";
				error(new SAXParseException(err, locator));
			}
			result = number.intValue();
		}
		return result;
	}


	/**
	 * Only true in any case gives true; null or any other text gives false without an error.
	 */
	private boolean parseBoolean(String attribute)
	{
		return Boolean.valueOf(attribute).booleanValue();
	}


	/**
	 * Reports each unprefixed attribute that is not in allowedAttributes, listing the allowed
	 * names in the set's iteration order, which is alphabetical for the TreeSet constants;
	 * attributes with a namespace URI are never checked.
	 */
	private void checkForExtraAttributes(Attributes attributes, String tagname, Set allowedAttributes)
	{
		int numAttrs = attributes.getLength();
		for (int i = 0; i < numAttrs; i++)
		{
			String uri = attributes.getURI(i);
			String localname = attributes.getLocalName(i);
			if ("".equals(uri) && !allowedAttributes.contains(localname))
			{
				StringBuffer sb = new StringBuffer();
				sb.append("Unknown attribute " + localname + " on " + tagname + " element. ");
				sb.append("The valid attributes on this tag are: ");
				for (Iterator iterator = allowedAttributes.iterator(); iterator.hasNext();)
				{
					String s = (String) iterator.next();
					sb.append(s);
					if (iterator.hasNext())
						sb.append(", ");
				}
				error(new SAXParseException(sb.toString(), locator));
			}
		}
	}

	/**
	 * True when % appears anywhere in the value, not only at the end.
	 */
	private boolean isPercentage(String value)
	{
		return value.indexOf( "%" ) != -1;
	}

	private static void addAll(Set addTo, Set addFrom)
	{
		for (Iterator iter = addFrom.iterator(); iter.hasNext();)
			addTo.add(iter.next());
	}


	/**
	 * The package and class name should be provided, but this method will
	 * produce a string that contains whatever it was given.
	 *
	 * @param uri is the mapped namespace uri or package in a package prefixed
	 *            element name (part of the QName)
	 * @param localname the local name (part of the QName)
	 */
	private String formatElement( String uri, String localname )
	{
  		// A name without namespace prints as "Button" and one with a namespace as "uri:Button",
  		// quotes included.
  		String result = '"' +
			(uri.length() == 0 ? localname : (uri + ":" + localname)) + '"';
		return result;
	}





	/**
	 * Validates a potential identifier.
	 */
	public static boolean isValidIdentifier(String id)
	{
		// Refuses empty strings, names whose first or any later character is not an ActionScript
		// identifier character as AsScan defines it, and the keyword class.
		if ((id.length() == 0) ||
			!AsScan.isIdentifierFirstChar(id.charAt(0)))
		{
			return false;
		}

		for (int i = 1; i < id.length(); i++)
		{
			if (!AsScan.isIdentifierChar(id.charAt(i)))
				return false;
		}

        if ( id.equals("class") )  return false;

		return true;
	}


	/**
	 * Compares the String length in chars with 16384; longer text is reported as an error and the
	 * caller still uses it.
	 */
	private void ensureTextSizeLimit(String toCheck)
	{
		int maxSize = 16384;
		if (toCheck.length() > maxSize)
		{
			error(new SAXParseException(
				"Text content larger than 16384 bytes may not be included at compile-time (" +
				toCheck.length() + ")", locator));
		}
	}



	/**
	 * @param uri is the mapped namespace uri or package in a package prefixed
	 *            element name (part of the QName)
	 * @param localname the local name (part of the QName)
	 */
	private Type getElementType(
		String uri, String localname, boolean errorIfNone)
		throws SAXParseException
	{
		// Resolves a tag to a Type. Namespace problems are reported but the lookup still goes on;
		// a missing type, the document's own class or an empty namespace returns null. errorIfNone
		// only controls the messages for a missing type and for the self reference.
		if (localname.indexOf(".") != -1)
			error(new SAXParseException( "Dotted package names are not supported as MXML tags.  Specify the package prefix via an XML namespace using the xmlns attribute.", locator));

        // A URI must be a package URI or a namespace registered from a manifest; http URIs get the
        // manifest-specific message.
        if (!NamespaceResolver.isPackageURI( uri ) && !stage.namespaces.isRegisteredNamespace( uri ))
			if (uri.startsWith("http:"))
				error(new SAXParseException("Namespace " + uri + " has not been associated with component manifest.", locator));
			else
				error(new SAXParseException("URI " + uri + " is unknown!  The namespace must either be defined via a manifest, or specified in package syntax (prefix.* or * for local components).", locator));

		Type type;

		try
		{
			type = doc.stage.loader.findType(uri, localname);
		}
		catch (CyclicalReferenceException e)
		{
			error(new SAXParseException(e.getMessage(), locator));
			return null;
		}

        if (type == null)
		{
			if (Trace.parser)
				Trace.trace("no type for element " + formatElement( uri, localname ) );
			if (errorIfNone)
				error(new SAXParseException("No type for element " +
												   formatElement( uri, localname ), locator));
			return null;
        }

		//  report cyclical reference here only if errors are requested
        if (type.getClassName().equals(doc.getClassName()))
		{
			if (errorIfNone)
				error(new SAXParseException(
					"Cyclical reference for type " +
						formatElement( uri, localname ),
					locator));
			return null;
		}

		if (uri.length() == 0)
		{
			error(new SAXParseException(
				"XML namespace must be defined for <"+localname+">",
				locator));
			return null;
		}
		else
		{
			// Every resolved tag name is recorded in usedComponentQNames.
			doc.usedComponentQNames.add(new QName(uri, localname));
		}

        // Interfaces can not be used as tags; this stops the whole parse.
        if (type.isInterface())
        {
            fatalError(new SAXParseException(
                formatElement( uri, localname ) +
                " resolves to " + type.getClassName() + ", which is an interface. " +
								"Interfaces are not allowed as MXML elements.",
                locator));
        }

		if (Trace.parser)
		{
			Trace.trace("URI: "+uri);
			Trace.trace("LocalName: "+localname);
			Trace.trace("ClassName: "+type.getClassName());
			Trace.trace("Loader: "+type.getLoader());
		}

        return type;
	}





	/**
	 *  Simple predicate to check a String's leading and trailing characters.
	 */
	private boolean isArray(String text)
	{
		// Checks only the first and last characters: [1,2] and [] qualify, a lone [ does not.
		boolean result = true;
		if ( (text.length() < 2) || (text.charAt(0) != '[') ||
			 (text.charAt(text.length()-1) != ']'))
		{
			result = false;
		}
		return result;
	}





	/**
	 * An event-typed property is a Function type whose class name is exactly Event.
	 */
	private boolean isEvent(Type propertyType)
    {
        return isFunction(propertyType) && "Event".equals(propertyType.getClassName());
    }





	private boolean isFunction(Type propertyType)
    {
        return propertyType.isAssignableTo("Function");
    }




	/**
	 * Compared by identity with the builtin String, Number and Boolean types, so any other Type
	 * instance does not count.
	 */
	private boolean isPrimitiveType( Type type )
	{
		return (BuiltinLoader.StringType == type) ||
			(BuiltinLoader.NumberType == type) ||
			(BuiltinLoader.BooleanType == type);
	}


	/**
	 * Return the primitive equivalent of value
	 */
	private Object getPrimitiveEquivalent( 
		String  value, boolean recognizeColor )
	{
    	// Keeps the original, untrimmed string when no conversion applies; the tests below use the
    	// trimmed copy.
    	Object result = value;

		value = value.trim();
        /*
        We need to match "true" and "false"
        without regard to case.
        */
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
        {
            result = Boolean.valueOf(value);
        }
		else if (isArray(value))
        {
            // Text like [1,2] becomes an Array through parseArray.
            result = parseArray(value);
        }
        else if (recognizeColor && value.length() > 0 && value.charAt(0) == '#')
        {
	    	// colors
            try
    		{
                // With recognizeColor, # values become a Color only in the range 1 to 0xFFFFFF, so
                // #000000 and unparsable values stay strings; without it, # text falls to the
                // number branch, where #FF becomes 255.0.
                int colorVal = parseNumber( value ).intValue();
				if (colorVal > 0 && colorVal <= Integer.decode("0xFFFFFF").intValue())
			    	result = new Color(colorVal);
            }
    		catch ( NumberFormatException e )
    		{
    		}
        }
        else
        {
	       	try
    		{
				// Numeric text, such as " 3 " trimmed to 3, returns a Double; otherwise the
				// original string is kept.
				return parseNumber(value);
    		}
    		catch ( NumberFormatException e )
    		{
    		}
        }
		return result;
	}



	/**
	 * Cleanup the MXML escape sequences from the given string.
	 *
	 * The MXML escape sequences are
	 * "{{"
	 * "}}"
	 *
	 * @param toClean the string to clean of escape characters
	 */
	private static String cleanupBindingEscapes( String toClean )
	{
		// Literal text only; for bound values getBindingExpressionFromString cleans just the text
		// around the braces.
		toClean = StringUtils.cleanupEscapedChar( '{', toClean );
		toClean = StringUtils.cleanupEscapedChar( '}', toClean );
		return toClean;
	}



    /**
     * Turns text with unescaped braces into an ActionScript expression, or returns null when there
     * is no unescaped { with a matching }. A lone {a} gives (a). Mixed text is concatenated and
     * wrapped: Hello {name}! gives mx.binding.Binding.noUndefined(L + (name) + T), with L and T
     * the formatted literal parts. Blank text around braces is dropped, and an empty {} becomes
     * ('') with a warning.
     */
    private String getBindingExpressionFromString(String s)
	{
		if (s == null)
		    return null;

        int openBraceIdx = StringUtils.findNthUnescaped('{', 1, s);

        if (openBraceIdx == -1)
			return null;

        int closeBraceIdx = StringUtils.findClosingToken('{', '}', s, openBraceIdx);
        if (closeBraceIdx == -1)
			return null;

        StringBuffer buf = new StringBuffer();
        boolean isConcatenation = false;

        String lead = s.substring( 0, openBraceIdx );
        if (!lead.trim().equals(""))
		{
            isConcatenation = true;
            buf.append(StringUtils.formatString(cleanupBindingEscapes(lead)));
            buf.append(" + ");
        }

        while (openBraceIdx != -1)
		{
            buf.append("(");
			String contents = s.substring( openBraceIdx + 1,
				 closeBraceIdx );
			if (contents.trim().equals(""))
			{
				warning(new SAXParseException("Empty {} in binding expression.", locator));
				contents = "''";
			}
            buf.append(contents);
            buf.append( ")" );

            int lastClose = closeBraceIdx;

            // After each closing brace the next unescaped { is searched; if it has no closing }
            // the rest of the string is appended as a literal and scanning stops.
            openBraceIdx = StringUtils.findNextUnescaped( '{', closeBraceIdx, s );
            if (openBraceIdx != -1)
    		{
                isConcatenation = true;
                buf.append(" + ");

                closeBraceIdx = StringUtils.findClosingToken('{', '}', s, openBraceIdx);
                if (closeBraceIdx != -1)
        		{
                    buf.append(StringUtils.formatString(cleanupBindingEscapes(
						   s.substring( lastClose + 1, openBraceIdx ))));
                    buf.append(" + ");
                }
                else
        		{
					buf.append(StringUtils.formatString(
						s.substring( lastClose + 1 )));
                    openBraceIdx = -1;
                }
            }
            else
    		{
                String tail = s.substring( lastClose + 1 );
                if (!tail.trim().equals(""))
        		{
                    isConcatenation = true;
                    buf.append(" + ");
                    buf.append(StringUtils.formatString(cleanupBindingEscapes(tail)));
                }
            }
        }

        if (isConcatenation)
		{
			StringBuffer wrapper = new StringBuffer();
            wrapper.append("mx.binding.Binding.noUndefined(");
    		wrapper.append(buf.toString());
    		wrapper.append(")");
			return wrapper.toString();
		}
		else
		{
			return buf.toString();
		}
	}




    ////////////////////////////////
    //
    // Public API
    //
    ////////////////////////////////

	private MxmlManager manager;
	/**
	 * Set by each parseDocument call and passed on to the MxmlDocument.
	 */
	private String localUri;

    /**
     * Stage given to the constructor; the stage argument of parseDocument only goes to the
     * MxmlDocument.
     */
    private Stage stage;

    /**
     * Message sink of the creating thread, taken once in the constructor.
     */
    private MessageHandler messageHandler;

    /**
	 *  Public constructor
	 */
    public MxmlParser(MxmlManager manager, Stage stage, StyleSheet styleSheet)
    {
		// The repeater stack starts empty and the message handler is the one bound to the creating
		// thread.
		super();
		this.manager = manager;
        this.stage = stage;
        this.styleSheet = styleSheet;
		repeaterStack = new Stack();
        messageHandler = MessageHandler.getThreadLocalMessageHandler();
    }

    /**
     *  Parses the MXML source and returns an AST representation.
     *
     * @param path the path to the mxml source.
     * @param sourceCode the mxml source.
     * @param className
     * @param stage Global information about this movie.
     * @param localUri
     * @param mxmlLoader
     * @return an MxmlDocument which is the parsed representation of the
     * MXML file.
     * @throws IOException Thrown if the mxml source cannot be read
     */
    public MxmlDocument parseDocument(String path, String sourceCode,
            									String className, Stage stage, String localUri,
            									MxmlLoader mxmlLoader )
    throws IOException
    {
		// The path is used for messages and the document; the markup itself comes from sourceCode.
		docPath = path;
		this.localUri = localUri;
		try
		{
			// Creating the document can fail on a symbol conflict, which is reported against the
			// path and ends the call with null.
			doc = new MxmlDocument(path, className, localUri, stage, mxmlLoader);
		}
		catch (SymbolConflictException symbolConflictException)
		{
            messageHandler.error(0, 0, path,
			    "MXML document's symbol, " +
                symbolConflictException.getSymbolName() +
                ", conflicts with the symbol from " +
                symbolConflictException.getLocation());
            errorsExist = true;
            return null;
        }

        try
        {
      		SAXParser parser = createParser();
      		InputSource in = new InputSource(new StringReader(sourceCode));
			// Any recorded error yields null even though the parse finished.
			parser.parse(in,this);
			return errorsExist ? null : doc;
        }
        catch (ParserConfigurationException e)
        {
			if (Trace.error)
				e.printStackTrace();
            return null;
        }
        catch (SAXException e)
		{
			if (Trace.error) {
				if (e.getException() != null)
					e.getException().printStackTrace();
			}
			return null;
        }
    }





    /**
     * Reads the MXML as bytes from the file at path, so the SAX parser works out the encoding, and
     * maps each failure to one message with null as result; the stream is closed in the finally
     * block.
     */
    public MxmlDocument parseDocument(
		String path, Stage stage, String className, 
		String localUri, MxmlLoader mxmlLoader )
    throws IOException
    {
		docPath = path;
		this.localUri = localUri;

        File mxmlFile = new File(path);
        InputStream in = null;

        try
		{
			doc = new MxmlDocument(path, className, localUri, stage, mxmlLoader);
        }
        catch (SymbolConflictException symbolConflictException)
        {
            messageHandler.error(0, 0, path,
				"MXML document's symbol, " +
                symbolConflictException.getSymbolName() +
                ", conflicts with the symbol from " +
                symbolConflictException.getLocation());
            errorsExist = true;
            return null;
        }

        try
        {
            in = new BufferedInputStream(new FileInputStream(mxmlFile));
      		SAXParser parser = createParser();
            parser.parse(in, this);
            return errorsExist ? null : doc;
        }
        catch (ParserConfigurationException e)
        {
			if (Trace.error)
				e.printStackTrace();

            messageHandler.error(0, 0, path,
				"Error parsing MXML document: "+e.getMessage());
			errorsExist = true;
			return null;
        }
        catch (SAXException e)
        {
			if (Trace.error && e.getException() != null)
			{
				if (Trace.error) {
					e.getException().printStackTrace();
				}
			}

            //caught by fatal error, error already reported
            return null;
        }
		catch (UTFDataFormatException e)
		{
			if (Trace.error)
				e.printStackTrace();

            messageHandler.error(
				0, 0, path,
				"Error parsing MXML document: encoding is specified " +
				"as UTF-8 but the file is not UTF-8 encoded.");
			errorsExist = true;
			return null;
		}
        catch (FileNotFoundException e)
        {
			if (Trace.error)
				e.printStackTrace();

            messageHandler.error(
				0, 0, path,
				"Error reading MXML document: "+
				"check that the file exists and permissions are set correctly.");
			errorsExist = true;
			return null;
        }
        catch (IOException e)
        {
			if (Trace.error)
				e.printStackTrace();

            messageHandler.error(
				0, 0, path,
				"Error reading MXML document: "+e.getMessage());
			errorsExist = true;
			return null;
        }
        finally
        {
			if (in != null) {
                in.close();
            }
        }
    }




    /**
     * Non-validating, namespace-aware parser with cdataHandler installed as lexical handler so
     * CDATA sections are tracked; the parsers built for external files do not install it.
     */
    private SAXParser createParser() throws ParserConfigurationException, SAXException
	{
  		SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(false);
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        parser.setProperty("http://xml.org/sax/properties/lexical-handler", cdataHandler);
        return parser;
	}





    /**
     * Allowed-attribute sets for checkForExtraAttributes; TreeSets so the error message lists
     * names alphabetically.
     */
    private static final Set sourceAttr = new TreeSet();
    static {
    	sourceAttr.add(SOURCE);
	}

	private static final Set sourceIdAttr = new TreeSet();
	static {
		sourceIdAttr.add(SOURCE);
		sourceIdAttr.add(ID);
	}

	private static final Set bindingAttr = new TreeSet();
	static {
		bindingAttr.add("destination");
		bindingAttr.add(SOURCE);
	}

	private static final Set webServiceAttr, remoteObjAttr;
	private static final Set operationAttr, methodAttr, requestAttr;

	/**
	 * Service attribute sets share the handler, concurrency, protocol and cursor attributes;
	 * operation and method elements take those minus protocol, plus name.
	 */
	static
	{
		HashSet serviceCommon = new HashSet();
		serviceCommon.add("concurrency");
		serviceCommon.add("fault");
		serviceCommon.add("result");
		serviceCommon.add("protocol");
		serviceCommon.add("showBusyCursor");

		remoteObjAttr = new TreeSet();
		remoteObjAttr.add(ID);
		remoteObjAttr.add("source");
		remoteObjAttr.add("named");
		remoteObjAttr.add("type");
		remoteObjAttr.add("endpoint");
		remoteObjAttr.add("encoding");
		remoteObjAttr.add("responderClass");
		addAll(remoteObjAttr, serviceCommon);

		webServiceAttr = new TreeSet();
		webServiceAttr.add(ID);
		webServiceAttr.add("serviceName");
		webServiceAttr.add("service");
		webServiceAttr.add("port");
		webServiceAttr.add("wsdl");
		webServiceAttr.add("load");
		webServiceAttr.add("useProxy");
		addAll(webServiceAttr, serviceCommon);

		operationAttr = new TreeSet();
		operationAttr.add(NAME);
		operationAttr.add("resultFormat");
		addAll(operationAttr, serviceCommon);
		operationAttr.remove("protocol");

		methodAttr = new TreeSet();
		methodAttr.add(NAME);
		addAll(methodAttr, serviceCommon);
		methodAttr.remove("protocol");

		requestAttr = new TreeSet();
		requestAttr.add("format");
	}



	/**
	 * Combines the tag's useProxy with the configured use policy. Without the attribute, client
	 * and always mean use the proxy. With it, client follows the attribute, always forces the
	 * proxy and warns on false, and any other policy, such as never, disables it and warns on
	 * true.
	 */
	public boolean getUseProxy(String useProxyAttr, String configUseProxy)
	{
		boolean useProxy;
		if (useProxyAttr == null)
		{
			// respect an "always" config even when no local proxy is specified
			useProxy = "client".equals(configUseProxy) || "always".equals(configUseProxy);
		}
		else 
		{
			boolean attrUseProxy = parseBoolean(useProxyAttr);
			if ("client".equals(configUseProxy))
			{
				useProxy = attrUseProxy;
			}
			else if ("always".equals(configUseProxy))
			{
				useProxy = true;
				if (attrUseProxy == false)
				{
					warning(new SAXParseException(
						"Configuration file requires use of the proxy, proxy will be used", locator));
				}
			}
			else
			{
				useProxy = false;
				if (attrUseProxy)
				{
					warning(new SAXParseException(
						"Configuration file does not allow use of the proxy, proxy will not be used", locator));
				}
			}
		}

		return useProxy;
	}



	/**
	 * Maps concurrency names in any case: missing or multiple 0, single 1, last 2; anything else
	 * is reported and treated as 0.
	 */
	public int getConcurrencyVal(String str, String tag)
	{
		if (str == null || "multiple".equalsIgnoreCase(str)) {
			return 0; // multiple
		}
		if ("single".equalsIgnoreCase(str)) {
			return 1;
		}
        if ("last".equalsIgnoreCase(str)) {
            return 2;
        }
		error(new SAXParseException(
			"Unknown concurrency value for " + tag +
			"; valid values are multiple, single, and last", locator));
		return 0;
	}





	/**
	 * An explicit protocol must be http or https and only has an effect through the proxy,
	 * otherwise a warning is issued; it still sets the result. Without one the stage's
	 * secureRequest decides.
	 */
	private boolean useHttps(String protocol, String tag, boolean useProxy)
	{
		boolean useHttps = false;
		if (protocol != null)
		{
			if (!(protocol.equalsIgnoreCase("http")) && !(protocol.equalsIgnoreCase("https")))
			{
				error(new SAXParseException(
					"Unknown protocol for " + tag + ". Only http or https can be specified.", locator));
			}
			if (!useProxy)
			{
				warning(new SAXParseException(
					"The protocol attribute is ignored when not using the proxy.",
					locator));
			}
			useHttps = "https".equalsIgnoreCase( protocol );
		}
		else 
		{
			useHttps = stage.secureRequest;
		}
		return useHttps;
	}



	/**
	 * Picks the configured URL and its command-line parameter name for the service type and
	 * scheme. WebService and HTTPService use the proxy URLs; RemoteObject uses the tag's endpoint
	 * if given, else the gateway URL. A missing URL is an error unless the configuration allows
	 * overriding it.
	 */
	private String getProxyURL(String serviceType, boolean useHttps, String protocol, String endpoint)
	{
		String proxyUrl = null;
		String urlParam = null;

		boolean allowUrlOverride = false;
		boolean isHTTPService = false;

		if ("WebService".equalsIgnoreCase(serviceType))
		{
			allowUrlOverride = stage.wsAllowUrlOverride;
			if (useHttps)
			{
				proxyUrl = stage.wsProxyHttpsUrl;
				urlParam = "proxyHttpsURL";
			}
			else
			{
				proxyUrl = stage.wsProxyUrl;
				urlParam = "proxyURL";
			}
		}
		else if ("RemoteObject".equalsIgnoreCase(serviceType))
		{
			allowUrlOverride = stage.remoteAllowUrlOverride;
			if (useHttps)
			{
				proxyUrl = endpoint != null?endpoint:stage.gatewayHttpsUrl;
				urlParam = "gatewayHttpsUrl";
			}
			else
			{
				proxyUrl = endpoint != null?endpoint:stage.gatewayUrl;
				urlParam = "gatewayUrl";
			}
		}
		else if ("HTTPService".equalsIgnoreCase(serviceType))
		{
			isHTTPService = true;

			allowUrlOverride = stage.httpAllowUrlOverride;
			if (useHttps)
			{
				proxyUrl = stage.httpProxyHttpsUrl;
				urlParam = "proxyHttpsURL";
			}
			else
			{
				proxyUrl = stage.httpProxyUrl;
				urlParam = "proxyURL";
			}
		}
		else
		{
			error(new SAXParseException(
				"Unknown problem: " + serviceType + " not understood.", locator));
		}

		String configElem = "url";
		if (useHttps)
		{
			configElem = "https-url";
		}

		if (proxyUrl == null && !allowUrlOverride)
		{
			error(new SAXParseException(
				"No " + urlParam + " for " + serviceType + " specified.  You must " +
				"set " + configElem + " to a value for " + serviceType + 
				" in " + ServerUtil.getFlexConfig() + ", " +
				"set allow-url-override to true for " + serviceType + " in " +
				ServerUtil.getFlexConfig() + ", or "+
				"specify " + urlParam + " when using mxmlc.", 
				locator));
		}
		
		// Asking for a scheme other than the request's, while the configured URL is not already
		// absolute in that scheme, only warns; the URL is used as is.
		if ("https".equalsIgnoreCase(protocol) && !stage.secureRequest)
		{
			if (proxyUrl != null && !proxyUrl.regionMatches( true, 0, "https://", 0, 8))
			{
				warning(new SAXParseException(
					"Could not set protocol to https.  You must " +
					"set " + configElem + 
					" to a non-relative https value for " + serviceType +
					" in " + ServerUtil.getFlexConfig() + " or " +
					"set " + urlParam + 
					" to a non-relative https value when using mxmlc.", 
					locator));
			}
		}

		if ("http".equalsIgnoreCase(protocol) && stage.secureRequest)
		{
			if (proxyUrl != null && !proxyUrl.regionMatches( true, 0, "http://", 0, 7))
			{
				warning(new SAXParseException(
					"Could not set protocol to http.  You must " +
					"set " + configElem +
					" to a non-relative http value for " + serviceType + 
					" in " + ServerUtil.getFlexConfig() + " or " +
					"set " + urlParam + 
					" to a non-relative http value when using mxmlc.", 
					locator));
			}
		}
				
		// For the HTTPService the url itself is returned, without any actionscript.
		if (isHTTPService)
		{
			// HTTPService gets the bare URL, which may be null, as a property value.
			return proxyUrl;
		}

		// If the user is allowed to override the url, we write "(_root.proxyURL != undefined ? _root.proxyURL : ...)" in
		// actionscript.
		if (allowUrlOverride)
		{
			StringBuffer retval = new StringBuffer();
			retval.append("(_root.").append(urlParam).append(" != undefined ? _root.").
				append(urlParam).append(" : \"").append(proxyUrl).append("\")");
			return retval.toString();
		}
		
		// Otherwise write a string constant of the url.
		StringBuffer retval = new StringBuffer();
		retval.append("\"").append(proxyUrl).append( "\"" );
		return retval.toString();
	}



	/**
	 * Accepts the children of a WebService tag: each should be an MXML operation, parsed into an
	 * Operation added to the service, after which a RequestHandler takes its content. A wrong tag
	 * is reported but still parsed as an operation.
	 */
	class OperationHandler extends Handler
	{
		// <operation name="getCities" fault="doThis()" result="redoThis()" concurrency="single" resultFormat="xml"> ...
		Service service;
		public OperationHandler(Service service)
		{
			this.service = service;
		}


		void element(String uri, String localname, String qname, Attributes attributes) throws SAXParseException
		{
            if (!OPERATION.equals(localname) || !MXML_NAMESPACE.equals(uri))
			{
                error(new SAXParseException("Only MXML <" + OPERATION + "> tags are allowed inside <WebService> elements", locator));
            }

			checkForExtraAttributes(attributes, OPERATION, operationAttr);

			String name = attributes.getValue(NAME);
			if (name == null)
				error(new SAXParseException("Operation requires a name attribute", locator));

			String faultHandler = attributes.getValue("fault");
			String resultHandler = attributes.getValue("result");
			String concurrencyStr = attributes.getValue("concurrency");
			String resultFormat = attributes.getValue("resultFormat");
            String showBusyCursor = attributes.getValue("showBusyCursor");


			// resultFormat defaults to object; values other than xml or object are reported but
			// kept.
			if (resultFormat == null)
			{
				resultFormat = "object";
			}
			else if ( !"xml".equals(resultFormat) && !"object".equals(resultFormat) )
			{
				error(new SAXParseException("The value of resultFormat must be 'xml' or 'object'", locator));
			}

			// Concurrency falls back to the service's default when the operation gives none.
			int concurrency = (concurrencyStr != null ? getConcurrencyVal(concurrencyStr, "WebService") : service.defaultConcurrency);
            Operation op = new Operation(name, faultHandler, resultHandler, concurrency, resultFormat, locator.getLineNumber(), showBusyCursor);
			// addOperation returns false for a name already present; the duplicate's request is
			// still parsed.
			if (!service.addOperation(op))
			{
				error(new SAXParseException("Multiple definitions for operation '" + name + "' in <WebService>", locator));
			}
			// The request model id joins service and operation, such as ws.getCities.request.
			pushHandler(new RequestHandler(op, service.id + "." + name));
		}
	}


	/**
	 * Parses the request element of an operation into op.myRequest: xml or literal give an XML
	 * model serialized without wrapper; object, encoded or no format give an AnonymousObjectGraph.
	 * A second or wrong element is reported but still replaces the request.
	 */
	class RequestHandler extends Handler
	{
        // <request format="xml"> ...
		Operation op;
		String myID;
        boolean gotRequest = false;

        public RequestHandler(Operation op, String myID)
		{
			this.op = op;
			this.myID = myID;
		}

   		void element(String uri, String localname, String qname, Attributes attributes ) throws SAXParseException
		{
            if (gotRequest || !REQUEST.equals(localname) || !MXML_NAMESPACE.equals(uri))
				error(new SAXParseException("Only a single MXML " + REQUEST + " tag is allowed inside operation elements", locator));
            gotRequest = true;

   			boolean isLiteral = false;
            String format = attributes.getValue("format");
            if (format != null)
			{
                if (format.equalsIgnoreCase("xml") ||
					 format.equalsIgnoreCase("literal"))
				{
                    isLiteral = true;
                }
                else if (format.equalsIgnoreCase("object") ||
							 format.equalsIgnoreCase("encoded"))
				{
                    // empty
                }
                else
				{
                    error(new SAXParseException("Unknown format for WebService request.  Either 'xml' or 'object' expected.", locator));
                }
            }

            checkForExtraAttributes(attributes, REQUEST, requestAttr);
            Model requestModel;
			if (isLiteral)
			{
				requestModel = new XML(doc.stage.loader.findType("XMLNode"));
			}
			else
			{
				requestModel = new AnonymousObjectGraph();
			}

            requestModel.setXmlLineNumber(locator.getLineNumber());
            op.myRequest = requestModel;
            op.myRequest.id = myID + ".request";

			if (isLiteral)
			{
                pushHandler(new XMLHandler(null, (XML)requestModel));
			}
			else
			{
				pushHandler(new AnonymousObjectHandler(requestModel));
            }
		}

        void end() throws SAXParseException
		{
            super.end();
        }
	}



	////////////////////////////////
	//
	//  HTTP Services
	//
	//////////////////////////////

	private Model httpService(Attributes attributes, Type type)
    {
        // Builds an HTTPService model from its attributes, stores proxy use and URL as properties,
        // and then accepts one MXML request child whose content becomes an AnonymousObjectGraph
        // stored as the request property.
        final Model httpService = new Model(type);

        // Exactly one of url and serviceName is required; messages use the short class name, such
        // as HTTPService for mx.servicetags.HTTPService.
        if ( attributes.getValue("url") == null &&
				 attributes.getValue("serviceName") == null )
		{
            error( new SAXParseException(type.getClassName().substring(
					   type.getClassName().lastIndexOf(".") + 1 ) +
				" must have a url or serviceName attribute", locator ));
		}
		else if ( attributes.getValue("url") != null &&
				 attributes.getValue("serviceName") != null )
		{
			error(new SAXParseException(type.getClassName().substring(
					   type.getClassName().lastIndexOf(".") + 1 ) +
				" may not have both url and serviceName attributes", locator));
		}

        parseIdAttr(ID, attributes, httpService);
        parseAttrProperties(httpService, attributes);

        String proxyAttribute = attributes.getValue("useProxy");
        // Without a configuration the policy is client, so the tag's own useProxy decides.
        String configUseProxy = "client";
	    ProxyConfiguration hspc = (stage.config == null ? null : stage.config.getHttpServiceProxyConfiguration());
		if (hspc != null)
		{
			configUseProxy = hspc.getUsePolicy();
		}


		boolean useProxy = getUseProxy(proxyAttribute, configUseProxy);
		httpService.setProperty("useProxy", new Boolean(useProxy));


		String protocolAttr = attributes.getValue("protocol");
		boolean useHttps = useHttps(protocolAttr, "HTTPService", useProxy);
		String proxyURL = getProxyURL("HTTPService", useHttps, protocolAttr, null);


       	httpService.setProperty( "proxyURL", proxyURL );

		// When the URL may be overridden, the model also names the root parameter to read.
		if ( stage.httpAllowUrlOverride )
		{
			String urlParam = useHttps ? "proxyHttpsURL" : "proxyURL";
			httpService.setProperty( "proxyOverrideProperty", urlParam );
		}

		// Named services need the proxy. The message blames the attribute when one was given and
		// the policy is not never, otherwise the policy.
		if (!useProxy && attributes.getValue("serviceName") != null)
		{
			StringBuffer message = new StringBuffer("Named services require the HTTPService proxy");
			if (proxyAttribute != null && !"never".equals(configUseProxy))
			{
				message.append(" however, useProxy was set to false");
			}
			else
			{
				message.append(" however, the proxy-use-policy has been set to 'never' in the configuration file");
			}
			error(new SAXParseException(message.toString(), locator));
		}


		doc.facelessComponents.add(httpService);
        pushHandler(new Handler()
			{

                boolean requestFound = false;

   			void element(String uri, String localname, String qname, Attributes attributes ) throws SAXParseException
				{
  		        if (REQUEST.equals(localname) && MXML_NAMESPACE.equals(uri) && !requestFound)
  		        {
                    requestFound = true;

                    if (attributes.getLength() > 0)
						warning(new SAXParseException(
							"Attributes on the " + REQUEST + " tag will be ignored.", locator));

                    // The request property name is taken from the HTTPService type's request
                    // property.
                    Property requestProperty = type.getProperty(localname);
                    AnonymousObjectGraph requestModel = new AnonymousObjectGraph();
                    requestModel.setParent(httpService);
                    requestModel.id = requestProperty.getName();
                    httpService.setProperty(requestProperty.getName(), requestModel);

				    pushHandler(new AnonymousObjectHandler(requestModel));
				    return;
                }

                // Any other child, or a second request, is reported and skipped.
                error(new SAXParseException(
                        "Only a single MXML " + REQUEST + " tag is allowed inside HTTPService",
                        locator));
                pushHandler(new ErrorHandler());
                }
			});
		return httpService;
	}




	//////////////////////////////////////
	//
	//  Web Services
	//
	//////////////////////////////////////

	private Service webService(Attributes attributes, Type type)
	{
		// Builds a Service from WebService attributes, adds it to doc.services and hands its
		// children to OperationHandler; unlike HTTPService, the proxy URL is resolved only when
		// the proxy is used.
		checkForExtraAttributes(attributes, "WebService", webServiceAttr);

		Service service = new Service(type);
		service.setXmlLineNumber(locator.getLineNumber());
		parseIdAttr(ID, attributes, service);

		String proxyAttribute = attributes.getValue("useProxy");
		String configUseProxy = "client";
    	ProxyConfiguration wspc = (stage.config == null ? null : stage.config.getWebServiceProxyConfiguration());
		if (wspc != null)
		{
			configUseProxy = wspc.getUsePolicy();
		}
		service.useProxy = getUseProxy(proxyAttribute, configUseProxy);

		service.serviceName = attributes.getValue("serviceName");
        service.service = attributes.getValue("service");
        service.port = attributes.getValue("port");
        service.defaultConcurrency = getConcurrencyVal(attributes.getValue("concurrency"), "WebService");

		// Without serviceName a wsdl URL is required; with it, the proxy must be on and wsdl must
		// be absent.
		if (service.serviceName == null)
		{
			service.wsdlURL = attributes.getValue("wsdl");
			if (service.wsdlURL == null)
			{
				String message = "WebService must have either a serviceName or wsdl attribute";
				error(new SAXParseException(message, locator));
			}
		}
		else
		{
			if (!service.useProxy)
			{
				StringBuffer message = new StringBuffer("Named services require the WebService proxy");
				if (proxyAttribute != null && !"never".equals(configUseProxy))
				{
					message.append(" however, useProxy was set to false");
				}
				else
				{
					message.append(" however, the proxy-use-policy has been set to 'never' in the configuration file");
				}
				error(new SAXParseException(message.toString(), locator));
			}

			if (attributes.getValue("wsdl") != null)
			{
				error(new SAXParseException("WebService may not have both serviceName and wsdl attributes", locator));
			}
		}

		// fault, load and result handlers keep their script text with no target id or event name.
		String faultHandlerText = attributes.getValue("fault");
		if (faultHandlerText != null)
		{
            service.faultHandler = new EventHandler(null, null, faultHandlerText);
            service.faultHandler.setXmlLineNumber(locator.getLineNumber());
        }

		String loadHandlerText = attributes.getValue("load");
		if (loadHandlerText != null)
		{
            service.loadHandler = new EventHandler(null, null, loadHandlerText);
            service.loadHandler.setXmlLineNumber(locator.getLineNumber());
        }

		String resultHandlerText = attributes.getValue("result");
		if (resultHandlerText != null)
		{
            service.resultHandler = new EventHandler(null, null, resultHandlerText);
            service.resultHandler.setXmlLineNumber(locator.getLineNumber());
        }

	    String protocolAttr = attributes.getValue("protocol");
		boolean useHttps = useHttps(protocolAttr, "WebService", service.useProxy);
		if (service.useProxy)
		{
			service.proxyUrl = getProxyURL("WebService", useHttps, protocolAttr, null);
		}

		// A missing showBusyCursor is false.
		service.showBusyCursor = parseBoolean(attributes.getValue("showBusyCursor"));


		doc.services.add(service);
		pushHandler(new OperationHandler(service));
        return service;
	}

	//////////////////////////////
	//
	//  RemoteObject
	//
	/////////////////////////////

	private void remoteObject(Attributes attributes, Type type)
	{
		// Builds a RemoteObject, adds it to doc.remoteObjects and hands its children to
		// MethodHandler. Exactly one of source and named is expected; named pulls source and type
		// from the remote-objects configuration.
		checkForExtraAttributes(attributes, "RemoteObject", remoteObjAttr);

		RemoteObject rObject = new RemoteObject(type);
        rObject.setXmlLineNumber(locator.getLineNumber());
        RemoteObjectsConfiguration roc = (stage.config == null ? null : stage.config.getRemoteObjectsConfiguration());

		parseIdAttr(ID, attributes, rObject);
		rObject.source = attributes.getValue( "source" );

        String named = attributes.getValue( "named" );
        rObject.type = attributes.getValue( "type" );
        String endpointUrl = attributes.getValue( "endpoint" );
		String encoding  = attributes.getValue( "encoding" );
		if ( encoding != null )
		{
			// SOAP encoding aborts this tag, with an error and its whole subtree skipped; any
			// other encoding value only gets a deprecation warning.
			if ( "SOAP".equalsIgnoreCase( encoding ) )
			{
				error( new SAXParseException( "The SOAP encoding for RemoteObject is no longer supported. Please remove the encoding attribute in order to use AMF.", locator ));
				pushHandler(new ErrorHandler());
				return;
			}
			else
			{
				deprecated( new SAXParseException( "The encoding attribute is deprecated. 'AMF' is now the only supported encoding.", locator ) );
			}
		}
		String responderClass = attributes.getValue( "responderClass");
		if ( responderClass != null )
		{
			rObject.responderClass = responderClass.trim();
		}

		if ( rObject.source == null && named == null )
		{
			error( new SAXParseException( "RemoteObject must have either a source or named attribute", locator ) );
		}
		else if (rObject.source != null && named != null )
		{
			error( new SAXParseException( "RemoteObject may not have both source and named attributes", locator ) );
		}

        if ( named != null )
        {
        	ObjectConfiguration oc = (roc == null ? null : roc.getObject(named));
            if ( oc == null )
            {
				error( new SAXParseException( "Invalid value for 'named' - does not match any object name from the configuration file.", locator ) );
            }
            else
            {
                rObject.name = oc.name;
                rObject.source = oc.source;
                // A configured type replaces the tag's type, with a warning when the two differ
                // ignoring case.
                if ( oc.type != null )
                {
                    if ( rObject.type != null && !oc.type.equalsIgnoreCase( rObject.type ))
                    {
                        warning(new SAXParseException(
				                 "The type attribute will be ignored since " +
				                 "the named object has a different registered type.", locator)
                        );
                    }

                    rObject.type = oc.type;
                }
            }
        }
        // Now set up the servlet source, adding the context root
        if ( "servlet".equalsIgnoreCase( rObject.source ) )
        {
            rObject.source = stage.contextRoot;
        }

		rObject.defaultConcurrency = getConcurrencyVal(attributes.getValue("concurrency"), "RemoteObject");

		String faultHandlerText = attributes.getValue("fault");
		if (faultHandlerText != null)
		{
            rObject.faultHandler = new EventHandler( null, null, faultHandlerText );
            rObject.faultHandler.setXmlLineNumber(locator.getLineNumber());
        }

		String resultHandlerText = attributes.getValue("result");
		if (resultHandlerText != null)
		{
            rObject.resultHandler = new EventHandler( null, null, resultHandlerText );
            rObject.resultHandler.setXmlLineNumber(locator.getLineNumber());
        }

		String protocolAttr = attributes.getValue("protocol");
		// RemoteObject always counts as proxied here, so a protocol attribute never draws the
		// not-using-proxy warning.
		boolean useHttps = useHttps(protocolAttr, "RemoteObject", true);
    	// The endpoint attribute, when given, takes the place of the configured gateway URL.
    	rObject.endpointUrl = getProxyURL("RemoteObject", useHttps, protocolAttr, endpointUrl);

		rObject.showBusyCursor = parseBoolean(attributes.getValue("showBusyCursor"));


		doc.remoteObjects.add(rObject);
        pushHandler(new MethodHandler(rObject));
	}


	/**
	 * Same pattern as OperationHandler for RemoteObject: each child should be an MXML method,
	 * added to the remote object, with an ArgumentsHandler for its content; concurrency falls back
	 * to the object's default.
	 */
	class MethodHandler extends Handler
	{
       	RemoteObject rObject;
       	public MethodHandler(RemoteObject r)
		{
			rObject = r;
		}

   		void element(String uri, String localname, String qname, Attributes attributes ) throws SAXParseException
		{
            if (!METHOD.equals(localname) || !MXML_NAMESPACE.equals(uri))
			{
                error(new SAXParseException("Only MXML <" + METHOD + "> tags are allowed inside <RemoteObject> elements", locator));
            }

			checkForExtraAttributes(attributes, METHOD, methodAttr);

			String name = attributes.getValue(NAME);
			if (name == null)
				error(new SAXParseException("Method requires a name attribute", locator));

			String faultHandler = attributes.getValue("fault");
			String resultHandler = attributes.getValue("result");
			String concurrencyStr = attributes.getValue("concurrency");
            String showBusyCursor = attributes.getValue("showBusyCursor");

			int concurrency = (concurrencyStr != null ? getConcurrencyVal(concurrencyStr, "RemoteObject") : rObject.defaultConcurrency);
            Method method = new Method(name, faultHandler, resultHandler, concurrency, locator.getLineNumber(), showBusyCursor);
			if (!rObject.addMethod(method))
			{
				error(new SAXParseException("Multiple definitions for method '" + name + "' in <RemoteObject>", locator));
			}
			pushHandler(new ArgumentsHandler(method, rObject.id + "." + name));
		}

	}

	/**
	 * Parses the arguments element of a method into method.myRequest: literal="true" in any case
	 * gives an XML model without wrapper, anything else an AnonymousObjectGraph with an id such as
	 * ro.save.arguments.
	 */
	class ArgumentsHandler extends Handler
	{
        // <arguments literal="true"> ...
		Method method;
		String myID;
        boolean gotRequest = false;

        public ArgumentsHandler(Method method, String myID)
		{
			this.method = method;
			this.myID = myID;
		}

   		void element(String uri, String localname, String qname, Attributes attributes ) throws SAXParseException
		{
            if (gotRequest || !ARGUMENTS.equals(localname) || !MXML_NAMESPACE.equals(uri))
				error(new SAXParseException("Only a single MXML " + ARGUMENTS + " tag is allowed inside method elements", locator));
            gotRequest = true;

   			boolean isLiteral = false;
  			int i = attributes.getIndex("literal");
	        if (i != -1)
			{
 	        	String val = attributes.getValue(i);
 	            if (val.equalsIgnoreCase("true")) isLiteral = true;
	        }

			Model requestModel;
			if (isLiteral)
			{
				requestModel = new XML(doc.stage.loader.findType("XMLNode"));
			}
			else
			{
				requestModel = new AnonymousObjectGraph();
			}

            requestModel.setXmlLineNumber(locator.getLineNumber());
            method.myRequest = requestModel;
            method.myRequest.id = myID + ".arguments";

			if (isLiteral)
			{
                pushHandler(new XMLHandler(null, (XML)requestModel));
			}
			else
			{
				pushHandler(new AnonymousObjectHandler(requestModel));
            }
		}

        void end() throws SAXParseException
		{
            super.end();
        }
	}

	////////////////////////////////
	//
	// Validator Code.
	//
	////////////////////////////////

	private Validator validator(Attributes attributes, Type type)
	{
		// Builds a Validator keyed by its field attribute in doc.validators. It may not have an
		// id; a second validator for the same field is reported and replaces the first. The plain
		// Handler pushed last reports any child element.
		Validator validator = new Validator(type);
		validator.setXmlLineNumber(locator.getLineNumber());
		if (attributes.getValue(ID) != null)
		{
			error(new SAXParseException(
				"Id not allowed on Validator", locator ));
		}
		validator.field = attributes.getValue( "field" );
		if ( (validator.field == null) || (validator.field.equals("")) )
		{
			error(new SAXParseException(
				"Validator must have a field attribute", locator) );
		}
		validator.listener = attributes.getValue( "listener" );
		// Now set all the properties for this Validator.
		parseAttrProperties(validator, attributes);

		if ( doc.validators.containsKey(validator.field) )
		{
			error(new SAXParseException("Validator for '"+validator.field+"' already exists.", locator ));
		}
		doc.validators.put(validator.field, validator);

		// Validator can have no content
		pushHandler(new Handler());
		return validator;
	}

	////////////////////////////////
	//
	// Binding Code.
	//
	////////////////////////////////

	private BindingExpression binding(Attributes attributes)
	{
		// Handles a Binding tag: source becomes the expression, using braces as in attributes or
		// otherwise taken as written after escape cleanup, so a.b and {a.b} give a.b and (a.b);
		// destination serves as lvalue and property, and no destination model is set. The tag may
		// not have children.
		String source = attributes.getValue( SOURCE );
		if ( source == null || "".equals(source.trim()))
		{
        	error(new SAXParseException(
            "Binding must have a valid source", locator ));
		}

		String dest = attributes.getValue( "destination" );
		if ( dest == null || "".equals(dest.trim()))
		{
        	error(new SAXParseException(
            "Binding must have a valid destination", locator ));
		}
		checkForExtraAttributes(attributes, "Binding", bindingAttr);
		String bound = getBindingExpressionFromString(source);
		BindingExpression be = new BindingExpression((bound != null ? bound : cleanupBindingEscapes(source)));
		be.setDestLValue(dest);
		be.setDestProperty(dest);

		be.xmlLineNumber = locator.getLineNumber();
		doc.bindingExpressions.add(be);

		// Binding can have no content
		pushHandler(new Handler());

		return be;
	}


	///////////////////////////////
	//
	// Faceless Component Code.
	//
	///////////////////////////////

	private Primitive primitive(Attributes attributes, Type type, boolean nested )
    {
		// Handles String, Number and Boolean tags as Primitive models. Top-level ones get an id
		// and are listed as faceless components; the value comes from the tag text or from a
		// source file read when the tag starts.
		Primitive primitive = new Primitive( type );
		primitive.setXmlLineNumber(locator.getLineNumber());
		primitive.setInspectable( true );

		if ( !nested )
		{
			parseIdAttr(ID, attributes, primitive);
			doc.facelessComponents.add(primitive);
		}

	    String sourcePath = attributes.getValue("source");
	    checkForExtraAttributes(attributes, type.getClassName(), sourceIdAttr);

	    String sourceValue = null;
		if (sourcePath != null)
		{
			try
			{
				MxmlInputSource source = new MxmlInputSource(sourcePath);
				InputStream is = source.getInputStream();
				// File lines are rejoined with newline characters and the last one is removed, so
				// a file holding lines a and b yields a, newline, b.
				BufferedReader  br = new BufferedReader(new InputStreamReader(is));
				String s;
				StringBuffer buf = new StringBuffer();
				while ((s = br.readLine()) != null)
				{
					buf.append(s);
					buf.append("\n");
				}
				char[] sourceChars = new char[buf.length() - 1];
				buf.getChars(0, buf.length() - 1, sourceChars, 0);
				sourceValue = new String(sourceChars);
				is.close();
				doc.stage.includes.put(source.getPath(), source.getLastModified());
			}
			catch (Exception e)
			{
				// On failure a plain Handler is pushed so the tag's content is still consumed; it
				// reports any child element.
				error(new SAXParseException("Problem parsing external source, " + sourcePath, locator, e));
				pushHandler(new Handler());
				return null;
			}
  		}

		pushHandler( new PrimitiveHandler( sourceValue, primitive ));
		return primitive;
	}

	/**
	 * Collects the tag's text and, at its end, sets the primitive's value from that text or from
	 * the source file's text.
	 */
	class PrimitiveHandler extends Handler
	{
   		private boolean inCDATA = false;
   		private String sourceValue;
   		private StringBuffer buf = new StringBuffer();
   		private Primitive primitive;


   		public PrimitiveHandler( String sourceValue, Primitive primitive )
		{
   	  		this.sourceValue = sourceValue;
   	  		this.primitive = primitive;
		}


		void characters(char[] b, int off, int len) 
		{
			buf.append(b, off, len);
			inCDATA = inCDATA || cdataHandler.inCDATA;
		}

		/**
		 * Non-blank inline text together with a source is an error; blank inline text falls back
		 * to the source text, and with neither the value stays unset. CDATA text is never a
		 * binding. A bound value leaves the value null and makes the primitive its destination;
		 * other values are stored as strings, so Number 5 is stored as 5.0.
		 */
		void end() throws SAXParseException
		{
   			String text = buf.toString().trim();
			
			if (!"".equals(text))
			{
				if (sourceValue != null) 
				{
					error(new SAXParseException(
        	   				"Tag must be empty if source attribute specified", locator));
					return;
				}
			}
			else
			{
				text = sourceValue;
			}

			if (text != null) 
			{
				ensureTextSizeLimit(text);
				Object value = parseSimpleValue( primitive.getType(), text, inCDATA);
		
		        if (value instanceof BindingExpression)
		        {
			        BindingExpression bexpr = (BindingExpression)value;
			        bexpr.setDestination(primitive);
					primitive.setValue(null);
		        }
		        else if (value != null)
		        {
		            primitive.setValue( value.toString() );
		        }
			}
	    }
	}
	
	/**
	 * Builds a Model for a non-visual typed tag and pushes a FacelessHandler for its children.
	 * checkForId separates top-level objects, which get an id and are listed as faceless
	 * components, from nested values, where an id is an error. Object-typed models are marked
	 * inspectable.
	 */
	private Model facelessComponent(Attributes attributes, Type type, boolean checkForId, boolean allowTextContent )
    {
    	Model model = new Model(type);
    	model.setXmlLineNumber(locator.getLineNumber());
    	if (type == BuiltinLoader.ObjectType) model.setInspectable(true);

		String id = attributes.getValue(ID);
		if ( checkForId )
		{
			parseIdAttr(ID, attributes, model);
			doc.facelessComponents.add(model);
		}
		else if (id != null)
		{
			error(new SAXParseException(
				"Nested object properties cannot have IDs", locator ));
		}

		parseAttrProperties(model, attributes);
		pushHandler( new FacelessHandler( model, allowTextContent ));

        return model;
    }

	/**
	 * Parses the content of a faceless model: child elements must be properties of its type, or
	 * any name on a dynamic type, and a text body goes to parseTextForProperty when text is
	 * allowed.
	 */
	private class FacelessHandler extends Handler
    {
        private Model model;
        private StringBuffer charBuf;
        private boolean hasChars;
        private boolean hasTags;
        private final boolean allowTextContent;
        private boolean hadCDATA;
		private boolean allowMultipleElements = true;

        FacelessHandler( Model model, boolean allowTextContent )
		{
   			this.model = model;
			this.allowTextContent = allowTextContent;
			charBuf = new StringBuffer();
			hasChars = false;
			hasTags = false;
			hadCDATA = false;
		}

   		void characters(char[] b, int off, int len) throws SAXParseException
		{
			charBuf.append(b, off, len);
			if (charBuf.toString().trim().length() > 0)
				hasChars = true;
			hadCDATA = hadCDATA || cdataHandler.inCDATA;
   		}

   		void element(String uri, String localname, String qname, Attributes attributes) throws SAXParseException
		{
			if (hasTags && !allowMultipleElements)
			{
				error(new SAXParseException("Type specified for " + model.id + ", " + "addtional elements are not allowed", locator));
			}
			hasTags = true;

			if ( hasChars )
			{
				error(new SAXParseException(
					model.getType().getClassName() +
						" should be either a simple value or a nested object.  " +
						"Mixed content is not allowed.",
					locator));
			}

			if (model.getType().getProperty(localname) == null &&
				!model.getType().isDynamic())
			{
				error(new SAXParseException(
				"Don't know how to parse element " +
					formatElement(uri, localname), locator));
				pushHandler(new ErrorHandler());
			}
			else
			{
				parseFacelessProperty(model, localname, attributes);
			}
		}

   		/**
   		 * Whitespace-only content is ignored. Text plus child tags is reported, and text is
   		 * refused when allowTextContent is false, as for objects nested in a property element.
   		 */
   		void end() throws SAXParseException
		{
			if (!hasChars) return;

			if (hasTags)
			{
				error(new SAXParseException(model.getType().getClassName() +
					" should be either a simple value or nested object",
					locator));
				return;
			}

			if (!allowTextContent)
			{
				error(new SAXParseException(
					"Cannot place text or binding expressions inside a class specification",
					locator));
				return;
			}

			parseTextForProperty(model, charBuf.toString().trim(), hadCDATA);
		}
	}



	/**
	 * Parses a property element of a model. Its content is one typed child element or text; text
	 * becomes a binding or a literal converted by the property type. On a dynamic type an unknown
	 * name becomes an Object property whose type is narrowed to the child element's class.
	 */
	private void parseFacelessProperty(
		final Model parentModel, final String propertyName, Attributes attributes)
    {
		boolean allowTypeOverwrite = false;
		Property property = parentModel.getType().getProperty(propertyName);
		if (property == null)
		{
            if (!parentModel.getType().isDynamic())
			{
                error( new SAXParseException(
					"Don't know how to parse property "
                    + propertyName, locator ));
                pushHandler(new ErrorHandler());
                return;
            }
			property = new Property(
				propertyName, BuiltinLoader.ObjectType.getClassName(), null );
			property.setOwner(parentModel.getType());
			allowTypeOverwrite = true;
        }

		// Reported when the property was set already, for example by an attribute; parsing
		// continues.
		if (parentModel.hasProperty(propertyName))
		{
			error(new SAXParseException(
				"Property " + propertyName + " was already assigned", locator));
		}

        // Property elements take no attributes; their subtree is skipped.
        if (attributes.getLength() != 0)
		{
            error(new SAXParseException(
                "Property elements may not have attributes", locator));
			pushHandler(new ErrorHandler());
			return;
        }

        final Property parentProperty = property;
		final boolean parentPropertyAllowTypeOverwrite = allowTypeOverwrite;

		pushHandler(new Handler()
			{
				StringBuffer text = new StringBuffer();
				boolean hadCDATA;
				boolean haveElement;

				void characters(char[] b, int off, int len)
				{
					text.append( b, off, len );
                    hadCDATA |= cdataHandler.inCDATA;
				}

		  		void element(String uri, String localname, String qname, Attributes attributes)
                	throws SAXParseException
	    		{
					// Only the first child element is used; later ones are reported and skipped.
					if (haveElement)
					{
						error(new SAXParseException(
							"Property may only contain one value ", locator));
						pushHandler( new ErrorHandler() );
						return;
					}
					haveElement = true;

					Type type = getElementType(uri, localname, true);
                    if (type != null)
                    {
                        // The child's class must fit the property's declared type, so a Button in
                        // a Number property is refused.
                        if (!type.isAssignableTo(parentProperty.getTypeName()))
                        {
                            error(new SAXParseException(type.getClassName() +
                                " is not assignable to " + parentProperty.getTypeName(), locator));
                            pushHandler(new ErrorHandler());
                            return;
                        }

	                    if (parentPropertyAllowTypeOverwrite)
	                        parentProperty.setTypeName(type.getClassName());


						// A String, Number or Boolean child is parsed as the property's simple
						// value, with bindings refused.
						if (isPrimitiveType(type))
						{
							simplePropertyValue(parentModel, parentProperty, false);
						}
						else 
						{
							Model propModel;
							if (type == BuiltinLoader.ArrayType)
							{
                                propModel = arrayPropertyValue(parentModel, parentProperty, false);
							}
	                        else if (type.isAssignableTo("XMLNode"))
	                        {
	                            propModel = xmlProperty(parentModel, parentProperty);
	                        }
                            else
	                		{
                                // Other types become a nested faceless component owned by the
                                // parent model and indexed by the property name.
                                propModel = facelessComponent( attributes, type,
                                    parentProperty.getName() == null, false );
                                propModel.setParent(parentModel);
                                propModel.setParentIndex(parentProperty.getName());
                            }
                            // The nested model is assigned now, before its content is parsed, so
                            // end only handles the text case.
                            assignProperty(parentModel, parentProperty, propModel);
                        }
                    }
					else
					{
                        error(new SAXParseException(
                        	"Unknown element in property \"" + propertyName + "\"", locator ));
                        pushHandler(new ErrorHandler());
                    }
				}

    			void end()
				{
					String text = this.text.toString().trim();
					// Text beside a child element is mixed content.
					if (text.length() != 0 && haveElement)
					{
						error(new SAXParseException(
							"Property declarations may not contain mixed content", locator ));
					    return;
					}
					if ( !haveElement )
					{
						String bindingExpression = getBindingExpressionFromString(text);
						if (bindingExpression != null && !hadCDATA )
						{
                            BindingExpression bexpr = new BindingExpression(bindingExpression);
                            bexpr.xmlLineNumber = locator.getLineNumber();
                            doc.addBindingExpression(bexpr);

				           	String name = parentProperty.getName();
                            bexpr.setDestination(parentModel);
                            bexpr.setDestLValue(name);
                            bexpr.setDestProperty(name);
                            assignProperty(parentModel, parentProperty, bexpr);
                        }
                        else
				    	{
                            // Without a child, Object properties take the converted text (3 gives
                            // 3.0, true a Boolean, #FF0000 a Color), simple typed properties their
                            // parsed value, and other types an error.
                            if (parentProperty.getType() == BuiltinLoader.ObjectType)
                            {
				    	        assignProperty(parentModel, parentProperty, getPrimitiveEquivalent(text, true));
                            }
                            else if ( isPrimitiveType(parentProperty.getType()) )
                            {
								boolean collapse = 
									parentProperty.getAttribute("CollapseWhiteSpace") != null;
                                assignProperty( parentModel, 
									parentProperty, 
									parseSimpleValue( parentProperty.getType(), parentProperty.getName(),
																text, hadCDATA, collapse ));
                            }
                            else
                            {
					            error( new SAXParseException(
								"Expected object definition or binding " +
				                "expression inside " + parentModel.getType().getClassName(),
								locator ));

                            }
                        }
					}
					// otherwise the property was assigned when its element was parsed
				}
			});
    }

    /**
     * Dispatches a property element below parseObject by the property's type ID: simple types
     * allow bindings, arrays and objects get their own handlers, and any other type is reported
     * and its subtree skipped.
     */
    private void basicProperty(Property property, Model model)
	throws SAXParseException
	{
    	Type propertyType = property.getType();
        switch (propertyType.getTypeID())
    	{
        case AsType.kNumberType:
    	case AsType.kStringType:
    	case AsType.kBooleanType:
    	case BuiltinLoader.COLOR:
    	    simplePropertyValue( model, property, true );
    	    break;
    	case AsType.kArrayType:
       		arrayPropertyValue( model, property, true );
    	    break;
    	case AsType.kObjectType:
      	    objectPropertyValue( model, property );
    	    break;
        case BuiltinLoader.XML:
            // The XML path is not expected here. The assertion flags it, and parsing still
            // goes on through xmlProperty.
            Assert.testAssertion(false, "basicProperty is being used to parse XML unexpectedly");
            xmlProperty( model, property );
            break;
		default:
			error( new SAXParseException(
				"Don't know how to parse property '" + property.getName() + "' of type " +
 					propertyType.getClassName(),
				locator ));
			pushHandler( new ErrorHandler() );
			break;
		}

	}



    /**
     * An object-typed property, given either as a nested object element or as a binding expression.
     */
    private void objectPropertyValue(final Model owner, final Property property)
    {
    	// The value model has the property's type whatever type the child tag names; a known tag
    	// only triggers parseObject for its attributes and children. At the end, collected text
    	// must form a binding, and with no text the value model is assigned.
    	final Model value = new Model( property.getType(), owner );
    	value.setParentIndex( property.getName() );

        pushHandler(new Handler()
			{
				StringBuffer text = new StringBuffer();
		  		void element(String uri, String localname, String qname, Attributes attributes)
                	throws SAXParseException
	    		{
    				Type t = getElementType(uri, localname, true);
                    if ( t == null )
	        		{
                        super.element(uri, localname, qname, attributes);
                    }
                    else
	    		    {
                        parseObject(attributes, value);
                        return;
                    }
 				}

   				void characters(char[] b, int off, int len)
            	{
					text.append(b, off, len);
				}

    			void end()
            	{
            		if (text.length() > 0) {
            		    Object simpleVal = parseSimpleValue( property.getType(), text.toString());
            		    String name = property.getName();
            		    if ( simpleVal instanceof BindingExpression ) {
                            BindingExpression bexpr = (BindingExpression) simpleVal;
                            bexpr.setDestination(owner);
                            bexpr.setDestLValue(name);
                            bexpr.setDestProperty(name);
                            assignProperty(owner, property, simpleVal);

                        } else {
                            error(new SAXParseException("Simple values not allowed in this context.", locator));
                            return;

                        }
                    } else {
                        assignProperty( owner, property, value );
                    }
                }
			});
	}

	/**
	 * Parses the text of a simple property element when it ends. A binding targets the model and
	 * property when allowBinding, else it is reported; either way the result, which may be null
	 * after a parse error, is assigned.
	 */
	private void simplePropertyValue( final Model model, final Property property, boolean allowBinding )
    {
    	pushHandler(new Handler()
			{
				StringBuffer text = new StringBuffer();
                boolean inCDATA = false;
				void characters(char[] b, int off, int len)
				{
					text.append(b, off, len);
					inCDATA = inCDATA || cdataHandler.inCDATA;
				}
				void end()
                {
			        boolean collapse = property.getAttribute("CollapseWhiteSpace") != null;
	                String name = property.getName();
					Object value = parseSimpleValue( property.getType(), 
						name, text.toString(), inCDATA, collapse );
                    if (value instanceof BindingExpression)
	                {
                        if (allowBinding)
			            {
		                    BindingExpression bexpr = (BindingExpression)value;
			            	bexpr.setDestination(model);
				            bexpr.setDestProperty( name );
                            bexpr.setDestLValue( name );
                        }
                        else
		        		{
                            error(new SAXParseException(
								"Cannot place binding expression inside a class specification", locator ));
                        }
			        }
		            assignProperty(model, property, value);
    			}
			});
    }

	/**
	 * Stores the value under the property's name after checks. Setting the same object again is
	 * allowed; any other second value is reported and dropped. A read-only property is reported,
	 * though still set, unless the type declares an event of that name; deprecated properties warn
	 * when the stage asks for deprecation warnings.
	 */
	private void assignProperty(Model model, Property property, Object value)
    {
    	String name = property.getName();
    	if (model.hasProperty(name) && model.getProperty(name) != value)
		{
            error(new SAXParseException(
            	"Property " + name + " was already assigned", locator));
            return;
        }

		if ( property.isReadOnly() )
		{
			Type modelType = model.getType();
			if (!modelType.hasEvent( property.getName() ))
			{
				error(new SAXParseException("Property " + name + " is read-only", locator ));
			}
		}

        if ( stage.showDeprecationWarnings && property.isDeprecated() )
        {
			String msg = "Property " + model.getType().getClassName() + "." +
										name + " is deprecated.";
			String suggestion = property.getDeprecatedSuggestion();
			if (suggestion != null)
			{
				msg += "  Please use " + suggestion + ".";
			}

			deprecated( new SAXParseException( msg, locator ));
        }

		model.setProperty(name, value);
    }

	/**
	 *  Parse simple properties in a basic model.
	 */
	private void parseObject(Attributes attributes, final Model model)
    {
    	// Applies a tag's attributes to an existing model and parses its children as property
    	// elements through basicProperty; unknown children are reported and skipped.
    	model.setXmlLineNumber(locator.getLineNumber());
		parseAttrProperties(model, attributes);
        pushHandler(new Handler()
			{
			    
				void element(String uri, String localname, String qname, Attributes attributes)
						throws SAXParseException
				{
				    Property property;
				    if ( (property = model.getType().getProperty(localname)) != null )
	                {
					    basicProperty(property, model);
					}
                    else
                    {
					    error(new SAXParseException(
					        "Don't know how to parse element " +
			               	formatElement(uri, localname), locator));
					   	pushHandler( new ErrorHandler() );
					}
				}
			});
    }


    /**
     * Serializes an XML-typed property's content inside a wrapper element named after the
     * property, assigns the XML model at once, and refuses a binding as its whole content.
     */
    private XML xmlProperty(Model model, Property property)
        throws SAXParseException
	{
		XML xmlObj = new XML(doc.stage.loader.findType("XMLNode"));
		xmlObj.setXmlLineNumber(locator.getLineNumber());
        XMLHandler xmlHandler = new XMLHandler(new QName(property.getName()), xmlObj);
        xmlHandler.allowTopLevelBinding = false;
        pushHandler(xmlHandler);
		xmlObj.setParent(model);
        xmlObj.setParentIndex(property.getName());
        assignProperty( model, property, xmlObj );
        return xmlObj;
	}

	/**
	 * A top-level Array tag: an unlinked array that takes an id and is listed as a faceless
	 * component; bindings in its text are allowed.
	 */
	private Array arrayAsStandalone(Attributes attributes)
	{
		Array array = arrayPropertyValue(null, null, true);
        parseIdAttr(ID, attributes, array);
        doc.facelessComponents.add(array);
        return array;
	}

  /*
   * An array property.  Array properties can take the form:
   *
     <propertyName>
        <Array>
        ...
		</Array>
     </propertyName>
     or:
     <arrayPropertyName>
		<arrayProperty>...</arrayProperty>
        <arrayProperty>...</arrayProperty>
     <arrayPropertyName>
   */

	/**
	 * @param model is the parent model of the array.  If the model is null,
	 * 	then the Array is unlinked.
	 */
	private Array arrayPropertyValue(final Model model, final Property property, boolean allowBinding )
	{
    	// Creates the array linked to model, or unlinked for a null model, and parses its entries:
    	// simple-typed tags become simple entries, Array tags nested arrays, and Object types
    	// faceless entries. The array is assigned to the property at the end unless its text was a
    	// binding, which then targets the owner model or the array itself.
    	final Array array = new Array( model );
    	if ( property != null )
	    	array.setParentIndex( property.getName() );

    	pushHandler(new Handler()
			{
				StringBuffer text = new StringBuffer();

				void characters( char[] b, int off, int len )
         		{
        			text.append( b, off, len );
         		}

				void element(String uri, String localname, String qname, Attributes attributes)
					throws SAXParseException
	    		{
                    Type type = getElementType(uri, localname, true);
                    if ( type != null )
	        		{
		        	    switch (type.getTypeID())
		    		    {
		        		case AsType.kNumberType:
		        		case AsType.kStringType:
		        		case AsType.kBooleanType:
		        		case BuiltinLoader.COLOR:
                            simpleEntry( array, type );
        		    	    return;

		        		case AsType.kArrayType:
						    arrayEntry( array );
						    return;

		        		case AsType.kObjectType:
     		        		objectEntry( array, type, attributes );
		        		    return;

		    		    default: // error
		    		    }
					}

            		error( new SAXParseException(
						"Don't know how to parse array element of type " +
							formatElement( uri, localname ), locator ));
                	pushHandler( new ErrorHandler() );
				}

    			void end()
            	{ 
					// Only whitespace or a binding may stand beside the entries; other text is an
					// error.
					if (text.toString().trim().length() != 0)
					{
                    	String shouldBeBinding = getBindingExpressionFromString(text.toString().trim());
                    	if (shouldBeBinding != null)
					    {
                            if (!allowBinding)
							{
            					error(new SAXParseException(
									"Cannot place text or binding expressions inside a class specification", locator ));
								return;
                            }
					    	BindingExpression be = new BindingExpression(shouldBeBinding);
                        	if (model != null)
           			    	    be.setDestination( model );
                        	else 
							    be.setDestination( array );
							if ( property != null )
							{
								be.setDestLValue( property.getName() );
                                be.setDestProperty( property.getName() );
							}
							be.xmlLineNumber = locator.getLineNumber();
					    	doc.bindingExpressions.add(be); 
					    }
						else
					    {    // error - shouldn't have text content here!
	                        error(new SAXParseException("Text content not allowed inside an array", locator));
							return;
                    	}
					}
					else 
					{
						if ( property != null )
						{
							assignProperty(model, property, array);
						}
    				}
				}
			});
		return array;
	}

	/**
	 * The nested array's index is the owner's size before adding, so the first nested array is
	 * entry 0.
	 */
	private void arrayEntry( Array owner )
	{
		Array array = arrayPropertyValue(owner, null, true);
		array.setParentIndex( owner.size() );    // set the parent's index
		owner.addEntry(array);
	}


	/**
	 * Entries are faceless components that may not carry ids, indexed as in arrayEntry.
	 */
	private void objectEntry( final Array array, Type entryType, Attributes attributes )
    {
    	Model entry = facelessComponent( attributes, entryType, false, true );
		entry.setParentIndex( array.size() );
		array.addEntry( entry );
		entry.setParent( array );
	}



	/**
	 * Parses one simple entry with its tag's type, so Number holding 2 appends 2.0. A binding is
	 * appended as the entry and targets the array at the next index.
	 */
	private void simpleEntry( final Array array, final Type type )
	{
		final StringBuffer text = new StringBuffer();
    	pushHandler(new Handler() {
			boolean inCDATA = false;
			void characters(char[] b, int off, int len) {
				text.append(b, off, len);
				inCDATA = inCDATA || cdataHandler.inCDATA;
			}

			void end() {
				Type parseType = type != null ? type : BuiltinLoader.StringType;
				Object value = parseSimpleValue( parseType, text.toString(), inCDATA );
				if ( value instanceof BindingExpression ) {
                    BindingExpression bexpr = (BindingExpression)value;
                    bexpr.setDestination( array );
                    bexpr.setDestProperty( array.size() );
					bexpr.setDestLValue( Integer.toString( array.size() ));
                } else
				if ( type == null ) {
					value = getPrimitiveEquivalent( value.toString(), false );
				}
				array.addEntry(value);
			}
		});
    }


	// Repeaters enclosing the element being parsed.
	private Stack repeaterStack;


    /**
     * True only while parseExternalXml runs, so startDocument and endDocument of the external file
     * leave the handler stack alone.
     */
    private boolean inXml = false;

    /**
     * Parses an external file with this object as handler, so its elements reach whichever handler
     * is current; the finally block resets inXml even when the parse throws.
     */
    private void parseExternalXml( SAXParser parser, MxmlInputSource source )
			throws SAXException, IOException
	{
	    try
		{
	        inXml = true;
	    	parser.parse(source.getInputSource(), this);
		}
		finally
		{
	        inXml = false;
		}
	}
}
