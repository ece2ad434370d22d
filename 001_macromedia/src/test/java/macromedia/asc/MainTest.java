/*
 * Writes ActionScript sources into a temporary folder and runs the compiler's command-line entry
 * points on them in a child JVM, then reads back the movie and debug files they produce. One test
 * links an interface and two classes of package p into a movie and checks the classes' line
 * records in the SWD, the exported package names and each class's init actions. The other checks
 * the error reports and that a failed compile leaves no output file. run keeps the child's
 * combined output in a field, which the assertions print when they fail.
 */
package macromedia.asc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import macromedia.swf.DebugDecoder;
import macromedia.swf.TagDecoder;
import macromedia.swf.TagHandler;
import macromedia.swf.actions.ConstantPool;
import macromedia.swf.debug.DebugTable;
import macromedia.swf.debug.LineRecord;
import macromedia.swf.tags.DefineTag;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.tags.ExportAssets;
import macromedia.swf.types.ActionList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test sets this before calling write or run, since both resolve their files against it.
     */
    private File dir;
    private String output;

    private File write(String name, String text) throws Exception
    {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** Runs a main class in a child JVM in the temp folder; returns its exit status. */
    private int run(String mainClass, String file) throws Exception
    {
        // The source path is the project's system-classes folder followed by the temporary folder,
        // joined by the platform's path separator, so imports such as p.Square find the files
        // written there; the first part is relative, so the working directory must be the project
        // root.
        String aspath = new File("src/main/webapp/WEB-INF/flex/system_classes").getAbsolutePath() + File.pathSeparator + dir;
        // The child uses the running JVM's own java binary and class path; classes whose names end
        // in "Main" get -g, and all others get -verbose.
        ProcessBuilder pb = new ProcessBuilder(new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), mainClass, "-aspath", aspath,
            mainClass.endsWith("Main") ? "-g" : "-verbose", file });
        // Merging stderr into stdout lets a single read loop drain all output; an error pipe that
        // is never read could fill up and stall the child.
        pb.directory(dir).redirectErrorStream(true);
        Process p = pb.start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The output is read to its end before waitFor, because waiting first could block forever
        // once the child fills the pipe.
        for (int c; (c = in.read()) != -1;)
            b.write(c);
        output = b.toString();
        return p.waitFor();
    }

    /**
     * Lists each action's hex code, with the strings of any constant pool after it, so a test can
     * look for a name such as "KIND" in the pool.
     */
    private static String codes(ActionList list)
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.size(); i++)
        {
            b.append(' ').append(Integer.toHexString(list.getAction(i).code));
            if (list.getAction(i) instanceof ConstantPool)
                b.append(Arrays.asList(((ConstantPool)list.getAction(i)).pool));
        }
        return b.toString();
    }

    @Test
    public void classesAreLinkedIntoTheMovie() throws Exception
    {
        dir = tmp.getRoot();
        write("p/Shape.as", "interface p.Shape\n{\n\tfunction area():Number;\n}\n");
        write("p/Base.as", "class p.Base\n{\n\tstatic var count:Number = 0;\n\tprivate var _name:String;\n\tfunction Base(name:String) { _name = name; }\n"
            + "\tfunction get name():String { return _name; }\n\tfunction set name(value:String):Void { _name = value; }\n}\n");
        write("p/Square.as", "import p.*;\nclass p.Square extends Base implements Shape\n{\n\tvar side:Number;\n"
            + "\tstatic var KIND:String = \"sq\";\n\tstatic function make(n:Number):Square { return new Square(n); }\n"
            + "\tfunction Square(side:Number) { super(\"sq\"); this.side = side; }\n\tfunction area():Number { return side * side; }\n"
            + "\tfunction kind(n:Number):String\n\t{\n\t\tvar s:String = Square.KIND + Base.count;\n\t\tfor (var i:Number = 0; i < n; i++)\n"
            + "\t\t\tswitch (i % 2) { case 0: s += \"a\"; break; default: s += \"b\"; }\n\t\treturn s;\n\t}\n}\n");
        write("main.as", "import p.Square;\nvar sq:Square = Square.make(3);\ntrace(sq.area() + sq.name);\n");
        assertEquals(output, 0, run("macromedia.asc.Main", "main.as"));
        // Each entry is the module name up to and including its first colon, followed by the line
        // number, for example "p.Square:6"; a name with no colon gives an empty prefix, because
        // indexOf returns -1.
        final List lines = new ArrayList();    // the classes' line records are in the SWD
        new DebugDecoder(new FileInputStream(new File(dir, "main.as.swd"))).readSwd(new DebugTable()
        {
            public void offset(int offset, LineRecord lr)
            {
                lines.add(lr.module.name.substring(0, lr.module.name.indexOf(':') + 1) + lr.lineno);
            }
        });
        assertTrue(lines.toString(), lines.contains("p.Square:6") && lines.contains("p.Base:4"));

        final List exports = new ArrayList();
        final Map inits = new HashMap();
        new TagDecoder(new FileInputStream(new File(dir, "main.as.swf"))).parse(new TagHandler()
        {
            public void exportAssets(ExportAssets tag)
            {
                for (int i = 0; i < tag.exports.size(); i++)
                    exports.add(((DefineTag)tag.exports.get(i)).name);
            }

            public void doInitAction(DoInitAction tag)
            {
                inits.put(tag.sprite.name, codes(tag.actionList));
            }
        });
        // The expected list has one export per class or interface, each under a "__Packages."
        // prefix, in the order Base, Shape, Square.
        assertEquals("[__Packages.p.Base, __Packages.p.Shape, __Packages.p.Square]", exports.toString());
        String square = (String)inits.get("__Packages.p.Square");
        assertTrue(square, square.indexOf(" 69") > 0 && square.indexOf(" 2c") > 0);      // extends, implements
        assertTrue(square, square.indexOf("KIND") > 0 && square.indexOf("this.Square") < 0 && square.indexOf("this.Base") < 0);
        assertTrue((String)inits.get("__Packages.p.Base"), ((String)inits.get("__Packages.p.Base")).indexOf(" 52") > 0); // addProperty
    }

    @Test
    public void errorsAreReportedAndNothingIsWritten() throws Exception
    {
        dir = tmp.getRoot();
        write("ok.as", "var n:Number = 1;\ntrace(n + 1);\n");
        assertEquals(output, 0, run("macromedia.asc.TestActionScriptCompiler", "ok.as"));
        assertTrue(output, output.indexOf("Created ") >= 0 && new File(dir, "ok.as.abj").length() > 0);

        write("syntax.as", "var a = 1;\nvar b = (a + ;\n");
        // The exit status of this run is not checked; only the report line, the failure notice and
        // the missing .abj file are.
        run("macromedia.asc.TestActionScriptCompiler", "syntax.as");
        assertTrue(output, output.indexOf("syntax.as:2: [1004] Unexpected ';' encountered.") >= 0);
        assertTrue(output, output.indexOf("Compilation failed.") >= 0);
        assertFalse(new File(dir, "syntax.as.abj").exists());

        write("type.as", "var s:String = 5;\n");
        // Main is expected to exit with status 1 on a type error and to write no .swf.
        assertEquals(output, 1, run("macromedia.asc.Main", "type.as"));
        assertTrue(output, output.indexOf("Type mismatch") >= 0);
        assertFalse(new File(dir, "type.as.swf").exists());
    }
}
