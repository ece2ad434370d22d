/*
 * Writes two small ActionScript classes under a temporary src folder, runs AsDoc on them in a
 * child JVM and checks the XML it writes under doc. Shape mixes documented, undocumented and
 * @private members. Circle extends it, so Shape's page names Circle as a subclass and Circle's
 * page lists Shape's members with links back. The test also checks relative links from
 * makePrototypeFileLink and that a class that fails to parse ends the run with exit status 1.
 */
package macromedia.tools.asdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import macromedia.util.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AsDocTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 to tmp/src/name, creating its folders first.
     */
    private void source(String name, String text) throws IOException
    {
        File f = new File(tmp.getRoot(), "src/" + name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Uses this JVM's binary and class path, with tmp as the working directory so the relative src
     * and doc paths resolve there. The child's output goes to this console, and the exit status is
     * returned.
     */
    private int asDoc(String class1, String class2) throws Exception
    {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                                  System.getProperty("java.class.path"), AsDoc.class.getName(), "src", "doc",
                                  class1, class2).directory(tmp.getRoot()).inheritIO().start().waitFor();
    }

    @Test
    public void writesTheXmlOfTwoDocumentedClasses() throws Exception
    {
        source("a/Shape.as", "/**\n * A shape. It can be drawn.\n * @author Ann\n */\nclass a.Shape {\n"
               + "    /** The colour. */\n    var color:Number;\n    var hidden:Number;\n"
               + "    /**\n     * Draws the shape.\n     * @param scale How much 'bigger'.\n     * @return Whether it drew.\n     */\n"
               + "    function draw(scale:Number):Boolean { return true; }\n"
               + "    /** @private */\n    function secret():Void {}\n}\n");
        source("b/Circle.as", "import a.Shape;\n/** A round shape. */\nclass b.Circle extends a.Shape {\n"
               + "    /** Makes a circle. @param r The radius. */\n    function Circle(r:Number) {}\n"
               + "    /** The area. */\n    function get area():Number { return 0; }\n}\n");
        File out = new File(tmp.getRoot(), "doc");

        // Exit status 0 means both classes were processed.
        assertEquals(0, asDoc("a.Shape", "b.Circle"));

        String shape = FileUtils.readFile(new File(out, "a/Shape.xml"), "UTF-8");
        assertTrue(shape, shape.contains("<object type=\"class\" name=\"Shape\" package=\"a\""));
        assertTrue(shape, shape.contains("author=\"Ann\""));
        assertTrue(shape, shape.contains("<description>A shape. It can be drawn.</description>"));
        assertTrue(shape, shape.contains("<subclass name=\"b.Circle\" href=\"../b/Circle.html\""));
        assertTrue(shape, shape.contains("<method name=\"draw\" accessLevel=\"public\" >"));
        assertTrue(shape, shape.contains("<return type=\"Boolean\" >"));
        assertTrue(shape, shape.contains("<param name=\"scale\" type=\"Number\">"));
        // Apostrophes in a param description come out escaped as &apos;.
        assertTrue(shape, shape.contains("<description>How much &apos;bigger&apos;.</description>"));
        assertTrue(shape, shape.contains("<field name=\"color\" type=\"Number\""));
        assertTrue("undocumented and private members are left out", shape.indexOf("hidden") < 0 && shape.indexOf("secret") < 0);

        String circle = FileUtils.readFile(new File(out, "b/Circle.xml"), "UTF-8");
        assertTrue(circle, circle.contains("<prototype name=\"a.Shape\" href=\"../a/Shape.html\""));
        assertTrue(circle, circle.contains("<constructor name=\"Circle\" accessLevel=\"public\">"));
        assertTrue(circle, circle.contains("<field name=\"area\" type=\"Number\" accessLevel=\"public\" readWrite=\"Read-Only\">"));
        assertTrue(circle, circle.contains("<class name=\"a.Shape\" href=\"../a/Shape.html\" >"));
        assertTrue(circle, circle.contains("<method name=\"draw\" href=\"../a/Shape.html#draw\" />"));
        // From a/b/C.as the link climbs two folders to c/D.html. Inside one folder it is just the
        // file name.
        assertEquals("../../c/D.html", AsDoc.makePrototypeFileLink("a/b/C.as", "c/D.as"));
        assertEquals("C2.html", AsDoc.makePrototypeFileLink("a/C1.as", "a/C2.as"));

        // a class that does not parse stops the run
        source("a/Bad.as", "class a.Bad {\n    function f( {}\n}\n");
        assertEquals(1, asDoc("a.Shape", "a.Bad"));
    }
}
