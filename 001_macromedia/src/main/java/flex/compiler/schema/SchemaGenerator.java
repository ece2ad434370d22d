package flex.compiler.schema;

import flex.compiler.ConsoleOutputHandler;
import flex.compiler.MessageHandler;
import flex.compiler.MxmlManager;
import flex.compiler.NamespaceResolver;
import flex.compiler.Stage;
import flex.compiler.linker.Loader;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.Type;
import flex.tools.CmdLineOptions;
import flex.util.QName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import macromedia.util.StringUtils;

/**
 * Generate xml schema (*.xsd) for flex
 */
public class SchemaGenerator
{	
	private Loader loader;
	private NamespaceResolver namespaces;
	static final String mx = "http://www.macromedia.com/2003/mxml";
	
	private HashMap uri2prefix = new HashMap();
	private int namespaceNum = 0; 
	private TreeMap schemaTypes = new TreeMap();
	private TreeMap schemaElements = new TreeMap();
	
	private String changeFilePath = null;
	private String preamble = "";
	
	/**
	 * the current namespace for elements and classes.  used
	 * to track previous context over lines.  we start out the
	 * processing in the mx namespace.
	 */ 
	private String currentNamespace = mx;
	
	/**
	 * The namespace of the elements and namespaces being processed at the moment.
	 */
	public String targetNamespace = mx;
	
	private HashMap derivedClassChildren = new HashMap();

    public Loader getLoader()
    {
        return loader;
    }
    
    public NamespaceResolver getNamespaceResolver ()
    {
    	return namespaces;
    }
    
	/** return the SchemaType for the ActionScript class className.
     *  return null if className not found
     */
    public SchemaType getSchemaType(String className)
    {
    	SchemaType stype = (SchemaType)schemaTypes.get(className);
    	if (stype == null)
    	{
    		try
    		{
	    		stype = new SchemaType(this, className);
    		}
    	    catch (Exception e)
    	    {
    	    	System.err.println(e.getMessage());
    	    	return null;
    	    }
	    	schemaTypes.put(className, stype);
	    	stype.loadReferences();
    	}
	    return stype;
    }

	/** create a token for localname in the uri namespace */
    public String translate(String uri, String localname)
    {
    	String prefix = StringUtils.replaceAll(uri,"[^A-Za-z0-9]","_");
    	return prefix + "." + localname;
    }

    /** return the schema element, or null if not found */
	public SchemaElement getSchemaElement(Type type)
	{
		Component c = type.getLoader().getComponent(type);
        if (c != null)
        {
            return getSchemaElement(c.getUri(), c.getLocalName());
        }
        else
        {
            QName qname = new QName(targetNamespace, type.getClassName());
            SchemaElement element = (SchemaElement)schemaElements.get(qname);
            if (element == null)
            {
                try
                {
                    element = new SchemaElement(this, qname, type);
                    schemaElements.put (element.qname, element); 
                }
                catch (Exception e)
                {
                    System.err.println("Unable to create schema element for " + qname);
                    e.printStackTrace();
                    return null;
                }
            }
            
            return element;
        }
	}
	
    /** return the schema element, or null if not found */
    public SchemaElement getSchemaElement(String uri, String localname)
    {
    	// Find a qname that is represented for this element.
    	QName qname = new QName(uri, localname);
    			
    	if (!uri.equals(targetNamespace))
    	{
    	    if (NamespaceResolver.isPackageURI(uri))
    	    {
    	        String className = namespaces.getClassName(uri, localname);
    	        qname = new QName(targetNamespace, className);
    	    }
    	    else
    	    {
    	        qname = new QName(targetNamespace, translate (uri, localname)); 
    	    }
    	}
    	
    	
    	SchemaElement element = (SchemaElement)schemaElements.get(qname);
    	if (element != null)
    	{
    		return element;
    	}
    	
		try
		{
            Component c = getLoader().findComponent(uri,localname);
            if (c != null)
            {
        		element = new SchemaElement(this, qname, c);
                schemaElements.put (element.qname, element); 
        		return element;
            }
            else
            {
                throw new SchemaException("Unable to find component " + uri + ":" + localname);
            }
		}
		catch (Exception e)
		{
			System.err.println("Unable to create schema element for " + qname);
			e.printStackTrace();
			return null;
		}
    }
    
    public String getPrefix(String uri)
    {
    	if (uri == null) uri = "null";
    	
    	String prefix = (String)uri2prefix.get(uri);
    	if (prefix == null)
    	{
    		prefix = "N" + (++namespaceNum);
    		uri2prefix.put(uri, prefix);
    	}
    	return prefix;
    } 
    
    public SchemaGenerator(Loader loader, NamespaceResolver namespaces, String changeFilePath)
    {
        this.loader = loader;
        this.namespaces = namespaces;
        this.changeFilePath = changeFilePath;
    }
    
	public void generateSchema(String targetNamespace, PrintWriter out)
	{
	    this.targetNamespace = targetNamespace;
	    uri2prefix.put(mx, "mx");

	    Iterator localnameIt = namespaces.getLocalNameIterator(targetNamespace);
	    while (localnameIt.hasNext())
	    {
	        String localname = (String) localnameIt.next();
	        getSchemaElement (targetNamespace, localname);
	    }
	    
		parseChangeRules();

		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		out.println("<!-- DO NOT EDIT BY HAND! generated by " + this.getClass().getName() + " on " + new Date() + " -->");
		out.println("<schema");
		out.println("  targetNamespace='" + this.targetNamespace + "'");
		out.println("  xmlns:mx='" + mx + "'");
    	out.println("  xmlns='http://www.w3.org/2001/XMLSchema'");
    	out.println("  elementFormDefault='qualified'");
    	out.println("  attributeFormDefault='unqualified'"); 
    	out.println(">");
    	
    	if (preamble != null && preamble.length() > 0)
    	{
    		out.println(preamble);
    	}

    	
    	Iterator qnameIt = schemaElements.keySet().iterator();
    	while (qnameIt.hasNext())
    	{
    		QName qname = (QName)qnameIt.next();
    		SchemaElement element = (SchemaElement)schemaElements.get(qname);
    		if (!element.getUri().equals(targetNamespace))
    		    continue;
    		String formatted = element.format();
    		out.print(formatted);
    	}

    	Iterator typeIt = schemaTypes.keySet().iterator();
		while (typeIt.hasNext())
		{
			String className = (String)typeIt.next();
			SchemaType stype = (SchemaType)schemaTypes.get(className);
            if (!stype.getUri().equals(targetNamespace))
                continue;
			out.print(stype.format());
		}
		
		out.println("</schema>");
	}
	
	/**
	 * processRule takes a change instruction and the match
	 * element from the xsd and modifies the internal
	 * data structures to implement the change rule 
	 */
	private void processRule(String command, String match, String text)
	{
		try{
    	    if (command.equalsIgnoreCase("namespace"))
    	    {
    	    	currentNamespace = match;
    	    }
    	    else if (command.equalsIgnoreCase("replaceElement"))
			{
				SchemaElement element = getSchemaElement(currentNamespace, match);
				if (element == null)
					throw new Exception();
				
				element.replaceWith(text);
			}
			else if (command.equalsIgnoreCase("omitElement"))
			{
				SchemaElement element = getSchemaElement(currentNamespace, match);
				if (element == null)
					throw new Exception();
				
				element.omit();
			}
			else if (command.equalsIgnoreCase("replaceType"))
			{
				SchemaType type = getSchemaType(match);
				if (type == null)
					throw new Exception();
				
				type.replaceType(text);
			}
			else if (command.equalsIgnoreCase("replaceGroup"))
			{
				SchemaType type = getSchemaType(match);
				if (type == null)
					throw new Exception();
				
				type.replaceGroup(text);
			}
			else if (command.equalsIgnoreCase("replaceAttributeGroup"))
			{
				SchemaType type = getSchemaType(match);
				if (type == null)
					throw new Exception();
				
				type.replaceAttributeGroup(text);
			}
			else if (command.equalsIgnoreCase("omitType"))
			{
				SchemaType type = getSchemaType(match);
				if (type == null)
					throw new Exception();
				
				type.omit();
			}
			else if (command.equalsIgnoreCase("addTypeChild"))
			{
				SchemaType type = getSchemaType(match);
				if (type == null)
					throw new Exception();
				
				type.addChild(text);
			}
			else if (command.equalsIgnoreCase("addDerivedTypeChild")) // add a child to a type for all class children
			{
				String children = "";
				if (derivedClassChildren.containsKey(match))
				{
					children = (String)derivedClassChildren.get(match);
				}
				children = children + text;
				derivedClassChildren.put(match, children);
			}
			else if (command.equalsIgnoreCase("addInterfaceTypeChild"))
			{
				SchemaType type = getSchemaType(match);
				if (type == null)
					throw new Exception();
				
				type.addInterfaceChild(text);
			}
			else if (command.equalsIgnoreCase("addTypeAttribute"))
			{
				SchemaType type = getSchemaType(match);
				if (type == null)
					throw new Exception();
				
				type.addAttribute(text);
			}
			else if (command.equalsIgnoreCase("addInterfaceTypeAttribute"))
			{
				SchemaType type = getSchemaType(match);
				if (type == null)
					throw new Exception();
				
				type.addInterfaceAttribute(text);
			}
			else if (command.equalsIgnoreCase("omitProperty"))
			{
	    		int dot = match.lastIndexOf(".");
				String propname = match.substring(dot + 1);
				match = match.substring(0, dot);
				
				SchemaType type = getSchemaType(match);
				if (type == null)
					throw new Exception();
				type.omitProperty(propname);
			}
			else if (command.equalsIgnoreCase("showProperty"))
			{
	    		int dot = match.lastIndexOf(".");
				String propname = match.substring(dot + 1);
				match = match.substring(0, dot);
				
				SchemaType type = getSchemaType(match);
				if (type == null)
					throw new Exception();
				type.showProperty(propname);
			}
			else if (command.equalsIgnoreCase("preamble"))
			{
				preamble = preamble + text;
			}
			else
			{
				throw new Exception();
			}
		}
		catch (Exception e)
		{
			System.err.println("error, unable to " + command + " " + match);
			e.printStackTrace();
		}
	}
	
	static String newline = System.getProperty("line.separator"); // 0D 0A on wintel

	private void parseChangeRules()
	{
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(changeFilePath));
			
			String command = null;
			String match = null;
			String text = "";
			boolean done = false;
			
			for ( ; ; )
			{
				boolean run = false;

				String line = reader.readLine();
				if ( line == null )
				{
					done = true;
					line = "";
				}
				
				if (line.startsWith("%"))
				{
					run = true;
				}
				
				if (run || done)
				{
					if (command != null)
					{
						processRule(command, match, text);
					}
					
					command = null;
					text = "";
					match = null;
				}
				
				if (run)
				{
					int delim = line.indexOf(' ');
					if (delim != -1)
					{
						command = line.substring(1,delim);
						match = line.substring(delim + 1);
						match = match.trim();
					}
					else
					{
						command = line.substring(1);
						match = "";
					}
				}
				else
				{
					text = text + line + newline;
				}
				
				if (done)
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
			System.err.println("exception during read of change rules file: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	public String getDerivedChildrenForClass(String className)
	{
		String children = "";

		// walk up the inheritance tree
		for (Type t = loader.findType(className); t != null; t = t.getSuperType())
		{
			// check for derived type children at this level
			String derived = (String)derivedClassChildren.get(t.getClassName());
			if (derived != null)
			{
				children = children + derived;
			}
		}
		
		return children;
	}
	
	public static void main (String [] args) throws IOException
    {
    	// Override CmdLineOptions by requesting "-patch" as an extra arg to get it saved into
        // CmdLineOptions.savedCustomArgs.
        Set customArgs = new HashSet();
        customArgs.add("-patch");
        
        CmdLineOptions options = new CmdLineOptions (args, null, customArgs, 0, 0);
        
        String changesFileName;
        
        changesFileName = (String)options.savedCustomArgs.get("-patch");
        if (changesFileName == null)
        {
        	changesFileName = "schema-changes.txt";
        }
        
        MessageHandler handler = new ConsoleOutputHandler();
        handler.ignoreBadClasses ();

        // If any of the classes-to-compile choke the compiler, just ignore for now...
        MessageHandler.setThreadLocalMessageHandler (handler);
        Stage stage = options.stage;
        MxmlManager manager = options.setupManager (stage, new File (options.webroot, "checkinTest" + File.separator + "checkinTest.mxml"));
        manager.initStage (stage, options.webroot);

        SchemaGenerator sg = new SchemaGenerator(stage.loader, stage.namespaces, changesFileName);
        
        
        // create xsd for all definitions we find in this uri:
        String uri = mx;

        String xsd = "mxml.xsd";
        if ( options.outputFileName != null )
        	xsd = options.outputFileName;
        
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(xsd), "UTF-8"));
        sg.generateSchema(uri,out);
        out.flush();
        out.close();

        System.exit(0);
    }
}
