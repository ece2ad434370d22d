package flex.compiler;

import flex.compiler.parser.MxmlComponent;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.Type;
import flex.services.ServiceFactory;
import flex.util.PathResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import macromedia.util.Assert;
import macromedia.util.FileUtils;
import macromedia.util.Trace;

/**
 * This is the actual class that runs the compilation.
 *
 * It's responsible for taking an MXML document and producing output.
 * It's also responsible for outputting errors.
 */
public class MxmlCompiler
{
    /**
     * Open a file containing MXML and return its Component
     */
    public MxmlComponent openDocument(String v, Stage s)
    {
        // Convert to canonical file name
        v = FileUtils.canonicalPath(v);

        // The calling thread must already have a path resolver set. The app path is changed even
        // when the file name is rejected below.
        PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
        pathResolver.setAppPath(new File(v).getParent());

        // Class name is the file name without path or extension
        String className = v.substring(v.lastIndexOf(File.separator) + 1,
                                       v.lastIndexOf('.'));

        if (!Identifier.isValid(className))
        {
            MessageHandler.getThreadLocalMessageHandler().error(0, 0, v,
                "'" + className +
                "' is not a valid MXML document filename.");
            return null;
        }

        s.className = className;

        // Create document component using class name.
        // This also checks whether the document's class name
        // conflicts with another class already in the system.
        MxmlComponent component = null;
        // Also returns null when no type is found for the class name; an error is reported only
        // for a collision.
        Type t = s.loader.loadType(className);
        if(t != null)
        {
            if(t.getLoader() instanceof MxmlLoader)
                component = (MxmlComponent)t.getLoader().getComponent(t);
            else
            {
                String message  = "MXML class " + className +
                                    " collides with " + t.getLocation();
                MessageHandler messageHandler = MessageHandler.getThreadLocalMessageHandler();
                // Falls back to the logger when this thread has no message handler.
                if(messageHandler != null)
                    messageHandler.error(0, 0,v, message);
                else
                    ServiceFactory.getLogger().logError("Mxml Compiler: "+message);
            }
        }
                
        return component;
    }

    /**
     * Link document; collect parts into one assembly tree rooted at Component
     */
    public boolean link(flex.compiler.reflect.Component c, Stage s)
    {
        // Place initial set of class includes from loader into the stage object.
        s.includes.putAll(s.loader.m_includesMap);

        // Link document
        ArrayList components = new ArrayList();
        components.add(c);

        boolean linkresult;

        // The linker takes an array; here it holds only the document root.
        flex.compiler.reflect.Component [] v = new flex.compiler.reflect.Component[components.size()];
        components.toArray(v);

        MessageHandler handler = MessageHandler.getThreadLocalMessageHandler();

        // The root must be a MovieClip, and a UIObject root must also extend mx.core.Application.
        if (v[0] != null)
        {
            Type t = v[0].getType();
            if (t != null)
            {
                // Application should be a MovieClip
                if (!t.isAssignableTo("MovieClip"))
                {
                    handler.error(0, 0, t.getLocation(),
                                  "The root component of the application must be of type MovieClip");
                    return false;
                }

                // UIObjects must extend Application
                if (t.isAssignableTo("mx.core.UIObject") && !t.isAssignableTo("mx.core.Application")) 
                {
                    handler.error(0, 0, t.getLocation(),
                                  "The application root component of type mx.core.UIObject must extend mx.core.Application");
                    return false;
                }
            }
        }
        
		Linker linker = new Linker();
		linkresult = linker.export(v, s, Linker.ExportMovie);

        // Warnings alone also skip exporting custom components, yet a true link result is still
        // returned.
        if(!linkresult || handler.errorsExist() || handler.warningsExist())
            return linkresult;

        // Export all customComponents.
        // The list is collected first, before any component is exported.
        Collection tempCollection = new HashSet();
        for (Iterator iter = s.customComponents.values().iterator(); iter.hasNext();)
        {
            Component component = (Component) iter.next();

            if(skipSwoExport(s, component))
                continue;

            tempCollection.add(component);
        }
        for (Iterator iter = tempCollection.iterator(); iter.hasNext();)
        {
            Component component = (Component) iter.next();
            component.export();
        }

        return linkresult;
    }

	/*
	 * Decides whether exporting the swo/swf of a component is skipped.
	 *
	 * The export is done only if the type and sprite of the component are
	 * the ones found in the current compilation output.
	 *
	 * @param s stage
	 * @param c Component to check
	 */
	boolean skipSwoExport(Stage s, Component c)
	{
        // A component is exported only when its type, and its sprite if it has one, are the very
        // objects found in the output and neither is needed externally.
        if(c.getType() == null)
            return true;

		if(s.output.needsExternal(c.getType().getName()) == true)
			return true;

		Definition d = s.output.find(c.getType().getName());
		if(d == null)
			return true;

		if(d != c.getType())
			return true;

		if(c.getSprite() == null) // class only case
			return false; // do export

		if(s.output.needsExternal(c.getSpriteName()) == true)
			return true;

		d = s.output.find(c.getSpriteName());
		if(d == null)
			return true;

		if(d != c.getSprite())
			return true;

		return false; // do export
	}

    /**
     * Compile document; generate SWF file
     */
    public boolean compile(String v, String outv, Stage s) throws IOException
    {
        // With no outv, "app/Main.mxml" gives "app/Main.swf" and "app/Main.swd". With outv
        // "out/x.swf" or "out/x", the swd is "out/x.swd".
        String swfout = outv;
        String dbgout = outv;

        if (outv == null)
        {

            swfout = v.substring(0, v.lastIndexOf('.')) + ".swf";
            dbgout = v.substring(0, v.lastIndexOf('.')) + ".swd";
        }
        else
         {
	        swfout = outv;

	        if (outv.lastIndexOf('.') != -1)
            {
                outv = outv.substring(0, outv.lastIndexOf('.'));
		    }
            dbgout= outv+".swd";
         }

        // The SWF file is created or truncated before compiling, so a failed compile leaves it
        // behind.
        FileOutputStream fou = new FileOutputStream(swfout);
        FileOutputStream dout = null;
        try
        {
            if (s.needSwd())
                dout = new FileOutputStream(dbgout);

            OutputHandler handler = new ConsoleOutputHandler(dout, fou);

            // The previous handler is restored in finally, so the caller's handler is back in
            // place even when compiling throws.
            MessageHandler oldMH = MessageHandler.setThreadLocalMessageHandler(handler);
            try
            {
                MxmlComponent c = openDocument(v, s);

                boolean success = false;
                if(c != null)
                    success = link(c, s);

                // success and reported errors must disagree
                if(success == handler.errorsExist())
                {
                    Assert.testAssertion(false,"success " + success + " errorsExist " + handler.errorsExist());
                }

                return success;
            }
            catch (Exception e)
            {
                // Exceptions are reported as errors and end in a false result.
                handler.error(0, 0, "", e.getMessage());
                if (Trace.error)
                    e.printStackTrace();
            }
            finally
            {
                MessageHandler.setThreadLocalMessageHandler(oldMH);
            }
        }
        finally
        {
            if (dout != null)
                dout.close();
            fou.close();
        }

        return false;
    }
}
