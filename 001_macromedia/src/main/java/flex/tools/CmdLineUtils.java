/*
 * Redirects System.out and System.err. Both public entry points build a pair of buffered streams
 * and pass them to setIOStreams(OutputStream, OutputStream), which wraps each in an autoflushing
 * PrintStream and installs it. resetIOStreams points them back at the process's standard
 * descriptors, and setIOStreams(String) sends them to two files named after its argument.
 */
package flex.tools;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import macromedia.util.Trace;

public class CmdLineUtils
{
	public static void resetIOStreams()
	{
		FileOutputStream fdout = new FileOutputStream(FileDescriptor.out);
		FileOutputStream fderr = new FileOutputStream(FileDescriptor.err);
		
		BufferedOutputStream bosout = new BufferedOutputStream(fdout, 1024);
		BufferedOutputStream boserr = new BufferedOutputStream(fderr, 1024);
		
		setIOStreams(bosout, boserr);
	}
	
	public static void setIOStreams(String file)
	{
		try
		{
			// For "build" this writes build.out and build.err; if either cannot be opened, the
			// current streams are kept.
			BufferedOutputStream bosout = new BufferedOutputStream( new FileOutputStream(file + ".out") );
			BufferedOutputStream boserr = new BufferedOutputStream( new FileOutputStream(file + ".err") );
	
			setIOStreams(bosout, boserr);
		}
		catch (IOException e)
		{
			if (Trace.error) e.printStackTrace();
		}
	}
		
	public static void setIOStreams(OutputStream osout, OutputStream oserr)
	{
		PrintStream psout = new PrintStream(osout, true);
		PrintStream pserr = new PrintStream(oserr, true);
	
		System.setOut(psout);
		System.setErr(pserr);		
	}	
}
