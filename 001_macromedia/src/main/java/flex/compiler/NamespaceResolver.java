package flex.compiler;

import flex.compiler.swc.ManifestLoader;
import flex.services.ServiceFactory;
import flex.util.QName;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import macromedia.util.Assert;
import macromedia.util.Trace;

/**
 * Manages  bi-directional mappings of qualified Flex XML namespaced elements 
 * and ActionScript classes.
 *
 * References can be added manually and or via the loading a component namespace
 * manifest.  The manifest file uses the following format:
 
 <pre>
 &lt;namespace&gt;
    &lt;manifest uri="http://www.macromedia.com/2003/mxml"/&gt;

        &lt;!-- controls --&gt;
            &lt;component id="ComboBox" class="mx.controls.ComboBox" /&gt;
            &lt;component id="List" class="mx.controls.ListBase" /&gt;
        &lt;/manifest&gt;
 &lt;/namespace&gt;
 </pre>
 */

public class NamespaceResolver 
{
	/**
	 * Creates an empty resolver with no bindings and no registered namespaces.
	 */
	public NamespaceResolver()
	{		
	}
	
	/**
	 * Copies all bindings and registered namespaces from feed, so later binds here do not touch
	 * feed.
	 */
	public NamespaceResolver( NamespaceResolver feed )
	{
		for ( Iterator it = feed.getQNameIterator() ; it.hasNext(); )
		{		
			QName qname     = (QName)it.next();
			
			String className= feed.getClassName( qname );
			Assert.testAssertion( className != null );
			String component = feed.getComponent( qname );
			bind( qname, component, className );
		}
		
		// Make sure all namespaces with no bindings still work.
		registeredNamespaces.addAll(feed.registeredNamespaces);
				
	}

    /**
     * Update the qname->class and class->qname maps based on the "component"
     * tags in the provided manifest.
     *
     * @param uri the namespace to bind to ie "http://www.macromedia.com/2003/mxml"
     * @param inputStream the manifest contents; closed by this method
     * @return whether the manifest was parsed successfully
     */
    public boolean loadManifest( String uri, InputStream inputStream, String context) throws IOException
    {
            boolean success = false;
            try
            {
            	ManifestLoader manifestLoader = new ManifestLoader(inputStream, context);
            	manifestLoader.parse();

            	for (Iterator itr=manifestLoader.map.keySet().iterator(); itr.hasNext(); )
                {
                    String component = (String)itr.next();
                    String classname = (String)manifestLoader.map.get( component );
                    bind( uri, component, classname );
                }

                success = true;
            }
            catch( Exception e )
            {
                if(Trace.error) e.printStackTrace();
                ServiceFactory.getLogger().logError( "Namespace Resolver: " + e.getMessage() );                
            }
            finally
            {
                inputStream.close();
            }

            // Register the namespace even if it is empty.
            registeredNamespaces.add(uri);
                        
            return success;
    }

	public void bind( String uri, String component, String classname )
	{
        // Only the text after the last dot becomes the local name; "a.b.Button" binds as "Button",
        // while the full text is kept as the component.
        int dot = component.lastIndexOf('.');
        String localname = component;
        if (dot != -1)
        {
            localname = component.substring(dot + 1);
        }
        
        bind( new QName(uri, localname), component, classname );
    }    
	
	/**
	 * A later bind for the same qname or class replaces the earlier one; class2qname keeps only
	 * the last qname bound to a class.
	 */
	public void bind( QName qname, String component, String classname )
	{
        Assert.testAssertion( classname != null );
		qname2class.put( qname, classname );
        qname2component.put( qname, component );
		class2qname.put( classname, qname );
	}

    public String getComponent( QName qname )
    {
        if ( qname2component.containsKey( qname ) )
        {
            return (String)qname2component.get( qname );
        }

        // Fall back to the class name
        return getClassName(qname);
    }
	                
	public String getClassName( String uri, String localname )
	{
		return getClassName( new QName(uri, localname));
	}        
	
	public String getClassName( QName qname )
	{
        if ( qname2class.containsKey( qname ) )
        {
            return (String)qname2class.get( qname );
        }

        String uri = qname.getNamespaceURI();
        // A registered namespace never falls back to package lookup, even if its URI looks like a
        // package.
        if (isRegisteredNamespace(uri))         
        {
            return null;
        }
		
		if ( !isPackageURI( uri ) )
		{
			return null;
		}
	    	
        String pkg = "";
        
        if (uri.endsWith(".*"))
        {
            pkg = uri.substring(0, uri.length() - 2);
        }
		
	    // "*" gives an empty package, and the added dot then yields ".Button"; the length check
	    // below only sees that non-empty result.
	    if (pkg.lastIndexOf('.') != pkg.length() - 1)
        {
            pkg += ".";
        }
        
	    String className = pkg.length() > 0 ? 
            pkg + qname.getLocalPart() : qname.getLocalPart();
	    
        return className;
	    
	}
	
	public QName getQName( String className )
	{
        if ( class2qname.containsKey( className ) )
        {
            return (QName)class2qname.get( className );
	    }
        
		// A class with no binding maps to its package namespace: "mx.controls.Button" gives
		// ("mx.controls.*", "Button"), and "Button" gives ("*", "Button").
		int dot = className.lastIndexOf('.');
		String pkg = "*";
		String localname = className;
		
		if (dot != -1)
		{
    		pkg = className.substring(0, dot) + ".*";
            localname = className.substring(dot + 1);
		}
		
		return new QName(pkg, localname);
	}
	
	public String getUri( String className )
	{    
		return getQName( className ).getNamespaceURI();
	}
	
	
	public String getLocalName( String className )
	{
		return getQName( className ).getLocalPart();
	}
	
	
	/**
	 * @return whether the passed in uri is a package
	 * namespace (i.e. "*" or "mx.controls.*" -> true)
	 */
	public static boolean isPackageURI(String uri)
	{
		// The length check excludes ".*" alone, which has no package name.
		return (uri.equals("*") || uri.endsWith(".*") && uri.length() > 2);
	}
	
	
	public Iterator getClassNameIterator()
	{
		return class2qname.keySet().iterator();
	}
	
	public Iterator getQNameIterator()
	{
		return qname2class.keySet().iterator();
	}
	
	/**
	 * Returns only namespaces that have at least one binding; registered empty namespaces are not
	 * listed.
	 */
	public Iterator getNamespaceIterator()
	{
		HashSet namespaces = new HashSet();
		for ( Iterator it = getQNameIterator(); it.hasNext(); )
		{
			QName qname = (QName)it.next();
			String u = qname.getNamespaceURI();
			namespaces.add( u );
		}
		return namespaces.iterator();
	}

    /**
     * @param uri String containing the namespace's identifier
     * @return boolean indicating whether the namespace has been registered.
     */
    public boolean isRegisteredNamespace(String uri)
    {
        return registeredNamespaces.contains(uri);
    }
    
	public Iterator getLocalNameIterator(String uri)
	{
		HashSet localnames = new HashSet();
		for ( Iterator it = getQNameIterator(); it.hasNext(); )
		{
			QName qname = (QName)it.next();
			if (uri.equals(qname.getNamespaceURI()))
			{
				localnames.add( qname.getLocalPart() );
			}
		}
		return localnames.iterator();
	}    
	
	private HashMap qname2class = new HashMap();	
	private HashMap class2qname = new HashMap();
	private HashMap qname2component = new HashMap();
    private HashSet registeredNamespaces = new HashSet();
	
	
}
