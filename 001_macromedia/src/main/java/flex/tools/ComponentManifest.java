/*
 * Builds a map from component ids to class names in a ManifestBuilder and can write it out. As a
 * SAX handler it reads a rules file whose component, load, undefine and import elements add
 * entries, scan for them, remove them or merge them in. load walks directories and dispatches
 * .swc, .mxml and .as files. Each SWC's catalog.xml is parsed with this same handler, so its
 * elements feed the same builder. main applies its options in order against one instance, so -o
 * writes only what earlier options built.
 */
package flex.tools;

import flex.compiler.swc.ManifestBuilder;
import flex.compiler.swc.ManifestLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import macromedia.util.FileUtils;
import macromedia.util.StringUtils;

import org.apache.xerces.impl.xpath.regex.REUtil;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  This class builds a component manifest map.
 */
class ComponentManifest extends DefaultHandler
{	
	/**
	 * startElement compares interned local names against these with ==, which works because string
	 * literals are interned.
	 */
	final static String RULES = "rules";
	final static String COMPONENT = "component";
	final static String LOAD = "load";
	final static String UNDEFINE = "undefine";
	final static String IMPORT = "import";
	
	ManifestBuilder builder = new ManifestBuilder();
		
	/**
	 * Replaces each ${name} with the system property of that name, e.g. "${home}/lib" with home=/x
	 * gives "/x/lib"; a missing property prints an error and drops the reference, a $ not followed
	 * by { is kept, and an unclosed "${abc" is copied through as text.
	 */
	public String replaceVars( String input )
	{
		if( input.indexOf( "${") == -1 )
			return input;
		
		StringBuffer buf = new StringBuffer();
		boolean dollar = false;		
		for( int c = 0; c < input.length(); )
		{
			char current = input.charAt( c );
			if( current == '$' )
			{
				dollar = true;
				c++;
			}
			else if( dollar && current == '{' )
			{
				int end = input.indexOf( '}', c + 1 );
				if( end != -1 )
				{
					String v = input.substring( c + 1, end );
					String val = System.getProperty( v );
					if( val == null )
						System.err.println( "Error: no property named "+ v+" was found!" );
					else
						buf.append( val );
				}
				else
				{
					// unterminated reference: keep the rest as literal text
					buf.append( "${" ).append( input.substring( c + 1 ) );
					end = input.length() - 1;
				}
				// Moves past the closing brace, or past the end when none was found, which ends
				// the loop.
				c = end + 1;
				dollar = false;
			}
			else
			{
				if( dollar ) // there was a dollar followed by something that wasn't '{', add the $ to the output
				{
					dollar = false;
					buf.append('$');
				}
				buf.append( current );
				c++;
			}
		}
		return buf.toString();
	}
	
	public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
	{
		// Interning lets the branches below use identity comparison; localName is filled in
		// because both parsers created here are namespace aware.
		localName = localName.intern();

		if( localName == COMPONENT )
		{
			String id = attributes.getValue("id");
			String className = attributes.getValue("class");
			builder.add(id, className);
		}
		else if( localName == LOAD )
		{
			String match = attributes.getValue( "match" );
			String omit = attributes.getValue( "omit" );
			String recurse = attributes.getValue( "recurse" );
			String path = attributes.getValue( "path" );
			String pkg = attributes.getValue( "package" );
			if( pkg == null )
				pkg = "";
				
			path = replaceVars( path );
			
			// Recursion stays on unless recurse is given as false in any letter case; a missing
			// package attribute means the default package.
			boolean doRecurse = recurse == null || !recurse.equalsIgnoreCase("false");
			load( path, pkg, doRecurse, match, omit );
		}
		else if( localName == UNDEFINE )
		{
			String id = attributes.getValue("id");
			builder.remove(id);
		}
		else if( localName == IMPORT )
		{
			String importStr = attributes.getValue("file");
			importStr = replaceVars( importStr );
			
			File importFile = new File( importStr );
			
			// A missing import file is ignored silently, while a file that fails to parse aborts
			// the whole parse through the SAXException.
			if( !importFile.exists() )
				return;
							
			try
			{
				ManifestLoader l = new ManifestLoader( new FileInputStream( importFile ), importStr );
				
				l.parse();
				Iterator it = l.map.keySet().iterator();
				
				while( it.hasNext() )
				{
					String component = (String) it.next();
					String classname = (String) l.map.get( component );
					
					builder.add( component, classname );
				}				
			}
			catch( Exception e )
			{
				throw new SAXException( e );
			}
		}
	}
	
	/**
	 * Handles a path list, a directory or a single file; a list like "a;b" loads each part in
	 * turn, and a directory is walked entry by entry so that every file passes through the filters
	 * below.
	 */
	private void load( String path, String packageName, boolean recurse, String match, String omit )
	{
		// look for more than one path
		if( path.indexOf( ';' ) != -1 )
		{
			String[] roots = StringUtils.split( path, ";" );

			for( int r = 0; r < roots.length; r++ )
			{
				load( roots[r], packageName, recurse, match, omit );
			}

			return;
		}
		
		File f = new File( path );

		if (f.isDirectory())
		{
			File[] dir = f.listFiles();
			 
			for( int d = 0; d < dir.length; d++ )
			{
				if( dir[d].isDirectory() )
				{
					if( recurse )
					{
						// Subdirectories extend the package name, so starting from package "" the
						// directory mx gives "mx" and mx/controls gives "mx.controls".
						String pkg = packageName + ( packageName.length() > 0 ? "." : "" ) + dir[d].getName(); 
						load( dir[d].getPath(), pkg, recurse, match, omit );														
					}
				}
				else
					load( dir[d].getPath(), packageName, recurse, match, omit );
			}
	
			return;
		}
		
		if( match != null && match.length() > 0 ) // if there is a match pattern and the path doesn't match, skip it.
		{
			if( !REUtil.matches( match, path ) )
				return;
		}
		
		if( omit != null && omit.length() > 0 ) // if there is a omit pattern and the path matches, skip it.
		{
			if( REUtil.matches( omit, path ) )
				return;
		}
		
		// Files with other extensions, and files filtered out above, add nothing; match and omit
		// are tested against each file's full path, not the directory given.
		if( path.endsWith( ".swc" ) )
		{
			swcFile( f );
		}
		else if( path.endsWith( ".mxml" ) )
		{
			mxmlFile( f, packageName );
		}
		else if( path.endsWith( ".as" ) )
		{
			asFile( f, packageName );
		}
	}

	public void swcFile( File f )
	{
		try
		{			
			// Only catalog.xml is read from the archive, and its elements go through startElement
			// as if they were rules.
			ZipFile swc = new ZipFile( f );
			ZipEntry catEntry = swc.getEntry( "catalog.xml" );
			
			InputStream in = new BufferedInputStream( FileUtils.readStream( swc.getInputStream( catEntry ) ) );
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse( in, this );
			swc.close();
		}
		catch( Exception e )
		{
			System.err.println("Error reading SWC:" + e.getMessage() );
		}
	}
	
	public void mxmlFile( File f, String pkg )
	{	 
		// For Button.mxml in package mx.controls this adds id Button with class
		// mx.controls.Button.
		String component  = f.getName();
		int ext = component.lastIndexOf(".mxml"); // chop off the .mxml to get the component name
		
		if( ext != -1 )
			component = component.substring( 0, ext );
		
		String className = pkg.length() > 0 ? pkg + "." + component : component;
		builder.add(component, className);
	}
	
	public void asFile( File f, String pkg )
	{	 
		String component  = f.getName();
		int ext = component.lastIndexOf(".as"); // chop off the .as to get the component name
		
		if( ext != -1 )
			component = component.substring( 0, ext );
		
		// The class name is built as in mxmlFile, but it is added only if the file text contains
		// it, e.g. mx.controls.Button.
		String className = pkg.length() > 0 ? pkg + "." + component : component;
		
		try
		{
			String text = FileUtils.readFile( f, null );
						
			if(text.indexOf(className) != -1) //if the .as file doesn't mention it's class name it probably isn't a public class so skip it.
				builder.add( component, className );
		}
		catch( IOException e )
		{
			System.err.println("Error reading AS file " + f.getName() + ": " + e.getMessage());
		}
	}
	
	public void rules( String filename )
	{
		File f = new File( filename );
		try
		{
			InputStream in = new BufferedInputStream( new FileInputStream( f ) );
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse( in, this );
		}
		catch( Exception e )
		{
			System.err.println("Error reading rules file " + filename + ": " + e.getMessage() );
		}
	}

	public static void main( String[] args ) throws Exception
	{
		ComponentManifest cm = new ComponentManifest();

		// Options are consumed left to right, and each one advances i past its arguments; a
		// missing argument or an unknown option exits with status 1.
		for( int i = 0; i < args.length; )
		{
			if( "-r".equals( args[i] ) )
			{
				if( i+1 >= args.length )
				{
					System.err.println("-r requires a filename" );
					System.exit(1);
				}
				cm.rules( args[i+1] );
				i = i+2;
			}
			else if( "-l".equals( args[i] ) )
			{
				if( i+1 >= args.length )
				{
					System.err.println("-l requires a path" );
					System.exit(1);
				}
				cm.load( args[i+1], "", true, null, null );
				i = i+2;
			}
			else if( "-c".equals( args[i] ) )
			{
				if( i+2 >= args.length )
				{
					System.err.println("-c requires a component name and a class name" );
					System.exit(1);
				}
				cm.builder.add( args[i+1], args[i+2] );
				i = i+3;
			}
			else if( "-o".equals( args[i] ) )
			{
				if( i+1 >= args.length )
				{
					System.err.println("-o requires an output filename" );
					System.exit(1);
				}
				cm.builder.write( new File(args[i+1]) );
				i = i+2;
			}
			else
			{
				System.err.println("Usage: tools.ComponentManifest [-r <rulesfile>][-l <loadpath>][-c component class][-o outputfile]");
				System.exit(1);
			}
		}
		
		System.exit(0);
	}
}
