/*
 * Runs a rule script over SWF files from the command line. The script comes from a rules file (-f)
 * or an inline expression (-e), and the remaining arguments are collected as string values and
 * passed to it. The VM's global dictionary gets a "swf" function that decodes a file through
 * TagDecoder and SwfWalker into a container the script can inspect. The script's result sets the
 * process exit code, and parse or runtime errors are printed with file and line before exiting
 * with 1.
 */
package macromedia.tools.swfchk;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import macromedia.swf.TagDecoder;
import macromedia.tools.swfchk.rgs.Atom;
import macromedia.tools.swfchk.rgs.AtomContainer;
import macromedia.tools.swfchk.rgs.Kaboom;
import macromedia.tools.swfchk.rgs.NullValue;
import macromedia.tools.swfchk.rgs.Parser;
import macromedia.tools.swfchk.rgs.StringValue;
import macromedia.tools.swfchk.rgs.VM;

public class SwfChk
    extends Parser
{
    public static class SwfHandler extends Atom implements Atom.Call
    {
        public SwfHandler() {
        }
        /**
         * A non-Value argument raises a Kaboom at the script's current position. A missing,
         * unreadable or non-regular file only prints a message and returns NullValue, so the
         * script can test for it and go on.
         */
        public Atom call( VM vm, Atom arg ) {
	    if ( !(arg instanceof Value) )
		throw new Kaboom( "swf requires a string value", vm.getCurrentFile(), vm.getCurrentLine() );
	    File file = new File( ((Value)arg).stringValue() );
	    if ( !file.exists() || !file.canRead() || !file.isFile() ) {
		System.err.println( "can't access " + file.getName() );
		return new NullValue();
	    }

	    InputStream swfIn = null;
	    InputStream swdIn = null;
	    // Created before the try so that a decoding failure still returns the container, which
	    // then may hold only the empty sub-containers the walker adds in its constructor.
	    AtomContainer dict = new AtomContainer();
	    try {

		swfIn = new BufferedInputStream( new FileInputStream( file ) );
		TagDecoder decoder = new TagDecoder( swfIn, swdIn );
		decoder.parse( new SwfWalker( file, dict ) );
	    }
	    catch ( Exception e ) {
		System.err.println( vm.getCurrentFile() + ":" + vm.getCurrentLine() +
				    ": error reading swf " + file.getName() + ": " + e.getMessage() );
	    }
	    return dict;
	}
    }

    public static void main( String[] args ) throws IOException {
	AtomContainer argValues = new AtomContainer();

	if ( args.length == 0 ) {
	    System.err.println( "Usage: java swfchk.SwfChk ([-f rulesfile] | [-e rules]) file1.swf file2.swf ..." );
	    System.exit( 1 );
	}

	int index = 0;
	String expr = null;
	String path = null;
	boolean opts = true;
	// Only the first -f or -e is taken as an option, because opts turns false after it and any
	// later "-f" or "-e" is treated as an ordinary argument. For example, "a.swf -e X b.swf" gives
	// the expression X and the arguments [a.swf, b.swf].
	while ( index < args.length ) {
	    if ( opts && args[index].equals( "-f" ) ) {
		if ( index + 1 == args.length ) {
		    System.err.println( "-f requires a filename" );
		    System.exit( 1 );
		}
		path = args[ index + 1 ];
		index += 2;
		opts = false;
	    }
	    else if ( opts && args[index].equals( "-e" ) ) {
		if ( index + 1 == args.length ) {
		    System.err.println( "-e requires a command" );
		    System.exit( 1 );
		}
		expr = args[ index +1 ];
		index += 2;
		opts = false;
	    }
	    else {
		argValues.add( new StringValue( args[index], false ) );
		index++;
	    }
	}

	if ( opts ) {
	    System.err.println( "no -f < file> or -e <expr> options specified" );
	    System.exit( 1 );
	}

	VM vm = new VM();
	// Registered before the script runs, so scripts can reach it as a global name.
	vm.getDict().put ( "swf", new SwfHandler() );

	Parser parser = new Parser();
	try {
	    AtomContainer code = null;
	    if ( null != path )
		code = parser.parseFile( path );
	    else if ( null != expr )
		code = parser.parse( expr );

	    // Any Value result becomes the exit code, so a returned container exits with its entry
	    // count.
	    Atom ret = vm.call( code, argValues, true );
	    if ( ret instanceof Atom.Value )
		System.exit( ((Atom.Value)ret).integerValue() );
	    else
		System.exit( 0 );
	}
	catch ( Kaboom e ) {
	    String filename = e.getFilename();
	    int line = e.getLine();
	    if ( filename == null ) {
		filename = vm.getCurrentFile();
		line = vm.getCurrentLine();
	    }
	    // A negative line means no known position; otherwise the zero-based line is printed
	    // one-based.
	    if ( line < 0 )
		System.err.println( filename + ": " + e.getMessage() );
	    else
		System.err.println( filename + ":" + (1+line) + ": " + e.getMessage() );
	    System.exit(1);
	}
	catch ( Exception e ) {
	    if ( null == path )
		System.err.println( "fatal error: " + e.getMessage() );
	    else
		System.err.println( "fatal error using " + path + ": " + e.getMessage() );
	    System.exit(1);
	}
    }
}
