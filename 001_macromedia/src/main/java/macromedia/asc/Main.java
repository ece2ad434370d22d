/*
 * Command-line driver that scans arguments in order, compiling each source file and linking it
 * into a single-frame SWF movie, or with -b wrapping an already-built action file directly.
 * startMovie writes the header and fixed tags, link or writeSwf add the decoded action tags, and
 * finishMovie closes the frame and writes the .swf and optional .swd files. Frame rate, size and
 * version live in static fields shared by every step.
 */
package macromedia.asc;

import flex.compiler.ASClassLoader;
import flex.compiler.CompilerPackageManager;
import flex.compiler.ConsoleOutputHandler;
import flex.compiler.MessageHandler;
import flex.compiler.NamespaceResolver;
import flex.services.ServiceFactory;
import flex.services.logging.Logger;
import flex.services.logging.LoggerService;
import flex.util.PathResolver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import macromedia.swf.ActionDecoder;
import macromedia.swf.DebugDecoder;
import macromedia.swf.Header;
import macromedia.swf.SwfDecoder;
import macromedia.swf.TagEncoder;
import macromedia.swf.debug.DebugTable;
import macromedia.swf.tags.DebugID;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.DoAction;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.tags.EnableDebugger;
import macromedia.swf.tags.ExportAssets;
import macromedia.swf.tags.ScriptLimits;
import macromedia.swf.tags.ShowFrame;
import macromedia.swf.types.FlashUUID;
import macromedia.swf.types.Rect;
import macromedia.util.FileUtils;
import macromedia.util.StringUtils;

public class Main
{
	/**
	 * Defaults that -fps and -size overwrite; version also selects header compression and the SWF
	 * version given to the decoders.
	 */
	static int frameRate	= 12;
	static int width		= 550;
	static int height		= 400;
	static int version		= 7;

	private static String DEFAULT_LOGLEVEL = "info";

	public static void main(String[] args) throws IOException, CodeGenException
	{
		String[] asPath = {};
		String topLevel = null;
		String encoding = null;
		AsActionsContainerInfo actionsScope = new AsActionsContainerInfo();

		Logger logger = LoggerService.createDefaultLogger();
		logger.setLogLevel(DEFAULT_LOGLEVEL);
		ServiceFactory.setLogger(logger);

		// Options take effect in argument order, so -fps, -size, -aspath, -encoding and -g only
		// affect source files named after them.
		for (int i = 0; i < args.length; ++i)
		{
			if (args[i].equalsIgnoreCase("-fps") && args.length > i+1)
				frameRate = Integer.parseInt(args[++i]);
			else if (args[i].equalsIgnoreCase("-size") && args.length > i+2) {
				width = Integer.parseInt(args[++i]);
				height = Integer.parseInt(args[++i]);
			} else if (args[i].equals("-aspath") && args.length > i+1) {
				// parse a library path
				asPath = StringUtils.split(args[++i], File.pathSeparator);
				// read toplevel
				try {
					// Only the first path entry is searched for toplevel.as; an unreadable file
					// leaves topLevel null instead of aborting.
					topLevel = FileUtils.readFile(asPath[0]+File.separator+"toplevel.as", null);
				} catch (IOException e) {
					topLevel = null;
				}
			} else if (args[i].equals("-encoding") && args.length > i+1) {
				encoding = args[++i];
			} else if (args[i].equalsIgnoreCase("-b"))
			{
				// -b writes the next argument's bytes as a movie and returns, so any later
				// arguments are ignored.
				if (args.length == i + 1) {
					System.out.println("ERROR: must specify the abj input file: -b [file.abj]");
					return;
				}
				byte[] ba = new byte[(int)(new File(args[i+1])).length()];
				DataInputStream in = new DataInputStream(new FileInputStream(args[i+1]));
				try {
					in.readFully(ba);
					// Sizes are given in pixels and multiplied by 20 into twips, the SWF unit, so
					// 550 x 400 becomes 11000 x 8000.
					writeSwf(ba, null, args[i+1], width * 20, height * 20);
					return;
				} finally {
					in.close();
				}
			} else if (args[i].equalsIgnoreCase("-g")) {
				actionsScope.setDebugOn(true);
			} else { 
				// Any other argument is a source file; a fresh package manager and class loader
				// are built for it, resolving paths from its directory.
				File sourceFile = FileUtils.getCanonicalFile(new File(args[i]));
				PathResolver.setThreadLocalPathResolver(new PathResolver(sourceFile.getParent()));	
				CompilerPackageManager pm = new CompilerPackageManager(version, topLevel, 0);
				pm.setEncoding(encoding);
				MessageHandler.setThreadLocalMessageHandler(new ConsoleOutputHandler());
				ASClassLoader fcl = new ASClassLoader(asPath, false, encoding);
				fcl.pm = pm;
				fcl.debug = false;
				fcl.setParent(pm);
				fcl.setNamespaceResolver(new NamespaceResolver());
				pm.addLoader(fcl);

				pm.findType("String");

				actionsScope.setModuleName(args[i]);
				TestActionScriptCompiler ascomp = new TestActionScriptCompiler(version, actionsScope,
									1, 1, 2, pm, encoding);
				// A failed compile or reported errors end the process with status 1, so later
				// files are never compiled.
				if (ascomp.compileFile(args[i],true) && !ascomp.errorsExist())
				{
					link(actionsScope.isDebugOn(),args[i],  width * 20, height * 20, ascomp, pm);
				}
				else 
                		 	System.exit(1);
			}
		}

	}
	
	public static void writeSwf(byte[] data, byte[] debugData, String filename,
									 int width, int height)
			throws IOException
	{
		TagEncoder s = startMovie(width, height, debugData);

		DoAction da = new DoAction();
		DebugTable debug = null;
		// Debug data, when present, is first read into a DebugTable that the action decoder then
		// uses.
		if (debugData != null) {
			DebugDecoder dd = new DebugDecoder(debugData);
			debug = new DebugTable();
			dd.readTags(debug);
		}
		da.actionList = new ActionDecoder(new SwfDecoder(data, version), debug).decode(data.length);
		da.visit(s);

		finishMovie(s, filename, debug);
	}
	
    private static void finishMovie(TagEncoder s, String filename, DebugTable debug) throws IOException
    {
        // ShowFrame closes the movie's only frame before the encoder is finished and written.
        new ShowFrame().visit(s);
        s.finish();
        // The extension is appended to the given name, so foo.as yields foo.as.swf and foo.as.swd.
        FileOutputStream out = new FileOutputStream(filename + ".swf");
        try {
            s.writeTo(out);
        } finally {
            out.close();
        }
        // The .swd file is written only when a debug table was built.
        if (debug != null) {
            out = new FileOutputStream(filename + ".swd");
            try {
                s.writeDebugTo(out);
            } finally {
                out.close();
            }
        }
    }

    private static TagEncoder startMovie(int width, int height, byte[] debugData)
    {
        Header header = new Header();
		header.rate = frameRate;
		header.compressed = Header.useCompression(version);
		header.size = new Rect(width, height);
		header.version = version;

        TagEncoder s = new TagEncoder();
        s.header(header);

        // With debug data, a DebugID holding a fresh UUID and an EnableDebugger tag follow the
        // header.
        if (debugData != null) {
            new DebugID(new FlashUUID()).visit(s);
            new EnableDebugger("").visit(s);
        }
        
        new ScriptLimits(65535,65535).visit(s);
        return s;
    }

	public static void link(boolean debugOn, String fileName,  int width, int height,ActionScriptCompiler ascomp,AsPackageManager pm)
			throws IOException
	{
		// Debug data is fetched only with debugOn, and startMovie adds debugger tags only when it
		// is non-null.
		byte[] data = ascomp.getAsBytes();
		byte[] debugData = debugOn ? ascomp.getDebugData(0) : null;
		TagEncoder s = startMovie(width, height, debugData);

		// Generate code for classes we know about.
        pm.initializeGeneration(debugOn);
		ArrayList classes = new ArrayList();
		pm.getAS2ClassInfo(classes);
		ExportAssets exports = new ExportAssets();
		// As CompilerPackageManager does: each class's bytes and line
		// records first, then the module records, which the class records point to by id.
		ArrayList classBytes = new ArrayList(), classDebug = new ArrayList();
		// Every class's bytes and debug data are gathered before concludeGeneration, and index n
		// stays aligned with the classes list.
		for (int n = 0; n < classes.size(); n++) {
			classBytes.add(pm.getClassBytecode((String)classes.get(n)));
			classDebug.add(debugOn ? pm.getClassDebugData(0) : null);
		}
		byte[] swdData = pm.concludeGeneration(debugOn ? 1 : 0);
		DebugDecoder cdd = swdData != null ? new DebugDecoder(swdData) : null;
		if (cdd != null)
			cdd.readTags(new DebugTable());
		Iterator i = classes.iterator();
		for (int n = 0; i.hasNext(); n++)
		{
			String classname = (String)i.next();
			byte[] cb = (byte[])classBytes.get(n);
			DebugTable table = null;
			if (cdd != null) {
				table = new DebugTable();
				// The decoder that already read the module records is pointed at this class's
				// records; without debug output every table stays null.
				cdd.setTagData((byte[])classDebug.get(n));
				cdd.readTags(table);
			}
			// Each class becomes an empty sprite named __Packages.<class> carrying its code in a
			// DoInitAction, so class a.B gives __Packages.a.B.
			DefineSprite sprite = new DefineSprite("__Packages." + classname);
			DoInitAction init = new DoInitAction(sprite);
			init.actionList = new ActionDecoder(new SwfDecoder(cb, version), table).decode(cb.length);
			
			// The exports list drives the three emitting passes below.
			exports.exports.add(init.sprite);
		}
		
		DoAction da = new DoAction();
		DebugTable debug = null;
		if (debugData != null) {
			DebugDecoder dd = new DebugDecoder(debugData);
			debug = new DebugTable();
			dd.readTags(debug);
		}
		da.actionList = new ActionDecoder(new SwfDecoder(data, version), debug).decode(data.length);
		
		Iterator j = exports.exports.iterator();
		while (j.hasNext()) {
			DefineSprite sprite = (DefineSprite)j.next();
			sprite.visit(s);
		}
		
		// All the empty sprites must be defined before
		// they're exported.
		
		if (!exports.exports.isEmpty()) {
			// ExportAssets is written only when at least one class exists.
			exports.visit(s);
		}
		
		// Defer all init actions until after all the linkage
		// has been set up.
		j = exports.exports.iterator();
		while (j.hasNext()) {
			DefineSprite sprite = (DefineSprite)j.next();
			// Each class's init action is reached through its sprite's initAction.
			sprite.initAction.visit(s);			
		}
		
		// The main script's DoAction follows every class initializer, then the frame is closed and
		// the files written.
		da.visit(s);
		finishMovie(s, fileName, debug);
	}
}
