/*
 * Tests the profiler tools on traces built by hand in the byte layout a player sends: the movie,
 * its debug data, then function enters, exits and durations. Before each test, movie() encodes a
 * movie with functions B, m and n and keeps its SWF and SWD bytes. offsets() reads them back with
 * MovieMetaData to find the code offsets of the constructor and m, which trace() writes into its
 * call records. The tests give such snapshots to Main, CallTest and TimeTest, a written heap file
 * to Dump, and a socket connection to the web application; one test swaps in a compiled movie.
 */
package macromedia.tools.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import macromedia.swf.Action;
import macromedia.swf.Header;
import macromedia.swf.TagEncoder;
import macromedia.swf.actions.DefineFunction;
import macromedia.swf.debug.DebugModule;
import macromedia.swf.debug.LineRecord;
import macromedia.swf.tags.DoAction;
import macromedia.swf.tags.ShowFrame;
import macromedia.swf.types.ActionList;
import macromedia.swf.types.Rect;
import macromedia.util.FileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the profiler's jobs on snapshots of a movie with the class a.B (constructor B calling m,
 * then m again; n never runs), written the way a player reports them.
 */
public class ProfilerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * URL under which the movie is reported in traces and in the heap dump.
     */
    private static final String URL = "http://localhost/app/app.swf";
    /**
     * The current movie; movie() sets it, and one test replaces it with compiler output.
     */
    private byte[] swf, swd;
    /** Records written after the movie and before the calls. */
    private byte[] top = new byte[0];
    /**
     * Set by offsets() and written by trace() into the enter and duration records.
     */
    private int offB, offM;

    @Before
    public void movie() throws IOException
    {
        DebugModule module = new DebugModule();
        module.name = "a.B: file:/src/a/B.as";
        module.text = "class a.B {\nfunction B() { m(); }\nfunction m() {}\nfunction n() {}\n}\n";
        ActionList list = new ActionList();
        String[] names = {"B", "m", "n"};
        for (int i = 0; i < names.length; i++)
        {
            DefineFunction f = new DefineFunction(0x9B);
            f.name = names[i];
            f.params = new String[0];
            f.actionList = new ActionList();
            f.actionList.append(new Action(7));
            // Each function follows a LineRecord for its own line, and each has no parameters and
            // a single action.
            list.append(new LineRecord(i + 2, module));
            list.append(f);
        }
        TagEncoder e = new TagEncoder();
        Header h = new Header();
        h.version = 7;
        h.size = new Rect(100, 100);
        h.rate = 12;
        e.header(h);
        e.doAction(new DoAction(list));
        e.showFrame(new ShowFrame());
        e.finish();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        e.writeTo(b);
        swf = b.toByteArray();
        b = new ByteArrayOutputStream();
        e.writeDebugTo(b);
        swd = b.toByteArray();
        // n, the list's last action, has its size: 3 + "n" + 2 + 2 + its one action
        assertEquals(new Integer(10), offsets("a.B").functionSizes.get(new Integer(offM + 10)));
    }

    /** Finds the offsets of the constructor and of m of the class in the movie. */
    private MovieMetaData offsets(String cls)
    {
        MovieMetaData md = new MovieMetaData(swf, swd);
        // Resets both offsets first, so a class lacking a constructor or m fails the assertion
        // below instead of keeping earlier values.
        offB = offM = 0;
        for (Iterator i = md.functionNames.iterator(); i.hasNext();)
        {
            Map.Entry en = (Map.Entry) i.next();
            // The constructor is named by the class name followed by '.[constructor]'.
            if ((cls + ".[constructor]").equals(en.getValue()))
                offB = ((Integer) en.getKey()).intValue();
            else if ((cls + ".m").equals(en.getValue()))
                offM = ((Integer) en.getKey()).intValue();
        }
        assertTrue(offB != 0 && offM != 0);
        return md;
    }

    private static void ui32(OutputStream out, long v) throws IOException
    {
        // Uses the profiler's own byte conversion, so what is written matches what it reads.
        out.write(ProtocolHandler.toBytes(v));
    }

    private static void string(OutputStream out, String s) throws IOException
    {
        // UTF-8 bytes followed by a zero terminator.
        out.write(s.getBytes("UTF-8"));
        out.write(0);
    }

    /** One trace-data packet: the movie, new B() calling m(), then m() alone. */
    private byte[] trace(String url) throws IOException
    {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Code 45 carries the SWF and 44 the SWD, each as code, URL, length and bytes. Code 37
        // follows with the URL, then whatever bytes top holds.
        t.write(45); string(t, url); ui32(t, swf.length); t.write(swf);
        t.write(44); string(t, url); ui32(t, swd.length); t.write(swd);
        t.write(37); string(t, url);
        t.write(top);
        // Offset and duration pairs, with -1 for an exit: enter B for 5, enter m for 3, exit,
        // exit, then enter m for 2 and exit. So m runs twice for 3 + 2 = 5.
        int[] calls = {offB, 5, offM, 3, -1, -1, offM, 2, -1};
        for (int i = 0; i < calls.length; i++)
        {
            if (calls[i] == -1)
            {
                t.write(38);                        // function exit
                continue;
            }
            t.write(32); ui32(t, calls[i]);         // function enter, 4-byte offset
            // calls[++i] consumes the duration, so the loop steps past it.
            t.write(16); ui32(t, calls[i]); ui32(t, calls[++i]);  // action duration
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // The packet is the body length, then 27, then the body.
        ui32(packet, t.size());
        ui32(packet, 27);
        t.writeTo(packet);
        return packet.toByteArray();
    }

    private File snapshot(File dir, long time, String url) throws IOException
    {
        // The time becomes part of the name, e.g. flashprof_1000.dat.
        File f = new File(dir, "flashprof_" + time + ".dat");
        OutputStream out = new FileOutputStream(f);
        out.write(trace(url));
        out.close();
        return f;
    }

    private File file(String name, byte[] content) throws IOException
    {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
        return f;
    }

    /** Runs a main class in a child JVM in the temp folder; returns what it printed. */
    private String java(String mainClass, String[] args) throws Exception
    {
        String[] cmd = {new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                        System.getProperty("java.class.path"), mainClass};
        String[] all = new String[cmd.length + args.length];
        System.arraycopy(cmd, 0, all, 0, cmd.length);
        System.arraycopy(args, 0, all, cmd.length, args.length);
        // stderr is merged into stdout so a failing exit shows all output. The stream is read to
        // its end before waitFor.
        Process p = new ProcessBuilder(all).directory(tmp.getRoot()).redirectErrorStream(true).start();
        String out = new String(FileUtils.readBytes(p.getInputStream()), "UTF-8");
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /**
     * Swaps System.out to capture what the main method prints, and restores it even when main
     * throws.
     */
    private static String run(String[] args, boolean timeTest) throws Throwable
    {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        try
        {
            if (timeTest)
                TimeTest.main(args);
            else
                CallTest.main(args);
        }
        finally
        {
            System.setOut(old);
        }
        return b.toString();
    }

    @Test
    public void mainWritesTheCoverageReport() throws Throwable
    {
        // One snapshot under URL, one under an internal path that Main deletes, and one over https
        // that Main skips because of the 'https' argument.
        File dir = tmp.newFolder("snapshots");
        snapshot(dir, 1000, URL);
        File internal = snapshot(dir, 2000, "http://localhost/flex-internal/x.swf");
        snapshot(dir, 3000, "https://localhost/skip/y.swf");
        // Empty sources: no movie defines functions of a.E, so the report marks it not used.
        file("src/a/B.as", new byte[0]);
        file("src/a/E.as", new byte[0]);
        File tincan = file("tincan.swf", swf);
        // a.C as asc -g compiles it: unnamed functions stored as members in the __Packages.a.C init actions
        file("src/a/C.as", "class a.C {\nfunction C() { m(); }\nfunction m() {}\nfunction n() {}\nfunction o() {}\n}\n".getBytes("UTF-8"));
        file("main.as", "var c = new a.C();\nc.m();\n".getBytes("UTF-8"));
        // Compiles main.as with src as the class path and -g, leaving main.as.swf and main.as.swd
        // in tmp.
        java("macromedia.asc.Main", new String[] {"-aspath", new File(tmp.getRoot(), "src").getPath(), "-g", "main.as"});
        swf = FileUtils.readBytes(new FileInputStream(new File(tmp.getRoot(), "main.as.swf")));
        swd = FileUtils.readBytes(new FileInputStream(new File(tmp.getRoot(), "main.as.swd")));
        // offB and offM now point into the compiled a.C movie.
        MovieMetaData md = offsets("a.C");
        // the main script's entry, its ConstantPool, and the constructor each have their list's module
        int entry = 0;
        // Takes the largest offset of any action with code 0x88 as the main script's entry.
        for (Iterator i = md.actions.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry en = (Map.Entry) i.next();
            if (en.getValue().equals(new Integer(0x88)))
                entry = Math.max(entry, ((Integer) en.getKey()).intValue());
        }
        assertEquals("main.as", md.getDebugModule(entry).name);
        assertTrue(md.getDebugModule(offB).name.startsWith("a.C: "));
        // trace() now uses the compiled movie and a.C's offsets, so this snapshot brings a.C into
        // the report.
        snapshot(dir, 1500, "http://localhost/app/c.swf");
        File report = new File(tmp.getRoot(), "report.html");

        // Arguments: the snapshot folder, the tincan movie, the source root, the prefix 'a.', the
        // word 'https' and the report path.
        Main.main(new String[] {dir.getPath(), tincan.getPath(), new File(tmp.getRoot(), "src").getPath(),
                                "a.", "https", report.getPath()});

        String html = new String(java.nio.file.Files.readAllBytes(report.toPath()), "UTF-8");
        assertFalse("flex-internal traces are deleted", internal.exists());
        assertTrue(html.contains("Skipping https://localhost/skip/y.swf"));
        assertTrue(html.contains("Processing " + URL));
        assertTrue(html.contains("Class: a.B (2/3)"));
        assertTrue(html.contains("&nbsp;&nbsp;n</td><td class='CodeSample' width='50%'>No"));
        assertTrue(html.contains("&nbsp;&nbsp;m</td><td class='CodeSample' width='50%'>Yes"));
        assertTrue(html.contains("Class: a.C (2/4)"));
        assertTrue(html.contains("&nbsp;&nbsp;o</td><td class='CodeSample' width='50%'>No"));
        assertTrue(html.contains("&nbsp;&nbsp;[constructor]</td><td class='CodeSample' width='50%'>Yes"));
        assertTrue(html.contains("Class: a.E</h3>") && html.contains("Not Used!!!"));
        // 57.14% is 4 of 7 functions: 2 of a.B's 3 plus 2 of a.C's 4.
        assertTrue(html.contains("Overall Code Coverage Percentage: 57.14%"));
    }

    /** mxmlc -debug puts the classes into init actions with no class name: their modules name them. */
    @Test
    public void namesTheMethodsOfAnMxmlApplicationsClasses() throws Exception
    {
        // Cart has a constructor and two methods, whose names the test expects to recover.
        file("shop/Cart.as", ("class shop.Cart {\nvar items:Array;\nfunction Cart() { items = []; }\n"
                              + "function addItem(x:Object):Void { items.push(x); }\nfunction count():Number { return items.length; }\n}\n").getBytes("UTF-8"));
        file("App.mxml", ("<mx:Application xmlns:mx=\"http://www.macromedia.com/2003/mxml\">\n"
                          + "<mx:Script>var cart:shop.Cart = new shop.Cart(); function buy():Void { cart.addItem(1); }</mx:Script>\n"
                          + "</mx:Application>\n").getBytes("UTF-8"));
        // The webroot is the project's webapp folder, resolved against this process's working
        // directory.
        java("flex.tools.Mxmlc", new String[] {"-webroot", new File("src/main/webapp").getAbsolutePath(), "-debug", "App.mxml"});
        MovieMetaData md = new MovieMetaData(FileUtils.readBytes(new FileInputStream(new File(tmp.getRoot(), "App.swf"))),
                                             FileUtils.readBytes(new FileInputStream(new File(tmp.getRoot(), "App.swd"))));
        // In the string form each name appears after '=', as key=name.
        String names = md.functionNames.toString();
        assertTrue(names, names.contains("=shop.Cart.[constructor]") && names.contains("=shop.Cart.addItem")
                   && names.contains("=shop.Cart.count"));
    }

    @Test
    public void callTestAndTimeTestPrintTheirChecks() throws Throwable
    {
        File dir = tmp.newFolder("snapshots");
        snapshot(dir, 1000, URL);
        File tincan = file("tincan.swf", swf);
        // The last line has no CC: prefix, unlike the two method lines.
        File log = file("calls.log", "CC:a.B.m\nCC:a.B.[constructor]\nother\n".getBytes("UTF-8"));

        // m ran twice but the log names it once; the constructor count agrees
        assertEquals("a.B.m: 2 (correct=1)", run(new String[] {dir.getPath(), tincan.getPath(), log.getPath()}, false).trim());
        // total and self times add up
        assertEquals("", run(new String[] {dir.getPath(), tincan.getPath()}, true));
    }

    /**
     * A top-level action duration, outside any call, and a call of n made while profiling was off
     * leave the rest of the trace and the time checks as they are.
     */
    @Test
    public void topLevelTimeAndUnprofiledCallsAreRead() throws Throwable
    {
        // n begins 10 bytes after m, as checked in movie().
        int offN = offM + 10;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(16); ui32(b, offB); ui32(b, 1);     // action duration at top level
        b.write(48);                                // profiling off
        b.write(32); ui32(b, offN); b.write(38);    // n entered and left
        b.write(47);                                // profiling on
        // trace() writes top right after the code-37 record and before the calls.
        top = b.toByteArray();
        File dir = tmp.newFolder("snapshots");
        snapshot(dir, 1000, URL);
        File tincan = file("tincan.swf", swf);
        File log = file("calls.log", "CC:a.B.m\nCC:a.B.[constructor]\n".getBytes("UTF-8"));

        assertEquals("a.B.m: 2 (correct=1)", run(new String[] {dir.getPath(), tincan.getPath(), log.getPath()}, false).trim());
        assertEquals("", run(new String[] {dir.getPath(), tincan.getPath()}, true));
    }

    /** A snapshot whose last command was cut short is read up to that command. */
    @Test(timeout = 20000)
    public void aCutShortLastCommandEndsTheRead() throws Throwable
    {
        File dir = tmp.newFolder("snapshots");
        // Appends to a full snapshot a header of 100 and 5 followed by only three body bytes.
        OutputStream out = new FileOutputStream(snapshot(dir, 1000, URL), true);
        ui32(out, 100);
        ui32(out, 5);
        out.write(new byte[3]);
        out.close();
        File log = file("calls.log", "CC:a.B.m\n".getBytes("UTF-8"));
        // The count matches the full trace, so the cut record adds nothing.
        assertEquals("a.B.m: 2 (correct=1)", run(new String[] {dir.getPath(), file("tincan.swf", swf).getPath(), log.getPath()}, false).trim());
    }

    @Test
    public void dumpPrintsTheHeapReportWithTheSwdOfSwdMap() throws Exception
    {
        // The SWD lives under local/, and swd.map maps the URL's folder to that path with the
        // colon escaped and slashes forward.
        file("local/app.swd", swd);
        file("swd.map", ("http\\://localhost/app/=" + new File(tmp.getRoot(), "local").getPath().replace('\\', '/') + "/\n").getBytes("UTF-8"));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Per object, five ints then a zero. The fourth int follows the type table order (0
        // Object, 1 Array) and the fifth is the size, so Object totals 20 + 10 = 30 of 40, which
        // is 75%.
        int[][] objects = {{1, offM, 0, 0, 20}, {2, offM, 0, 0, 10}, {3, -1, -1, 1, 10}};
        d.writeInt(objects.length);
        for (int i = 0; i < objects.length; i++)
        {
            for (int j = 0; j < 5; j++)
                d.writeInt(objects[i][j]);
            d.writeInt(0);
        }
        // The type-name table, then one movie of URL and SWF bytes, then a false flag.
        d.writeInt(2);
        d.writeUTF("Object");
        d.writeUTF("Array");
        d.writeInt(1);
        d.writeUTF(URL);
        d.writeInt(swf.length);
        d.write(swf);
        d.writeBoolean(false);
        file("heap.dump", b.toByteArray());

        String out = java(Dump.class.getName(), new String[] {"-tl", "heap.dump"});
        assertTrue(out, out.contains("Substituting"));
        assertTrue(out, out.contains("Object -- (2) 30 - 75%\n\tfile:/src/a/B.as:3 -- (2) 30"));
        assertTrue(out, out.contains("Array -- (1) 10 - 25%\n\tglobalordeleted:native -- (1) 10"));
    }

    @Test
    public void thePlayersConnectionIsRecordedAndServed() throws Exception
    {
        // Opens port 0 to learn a free port number, then closes it so the application can bind it.
        ServerSocket free = new ServerSocket(0);
        final int port = free.getLocalPort();
        free.close();
        file("profiler/tincan.swf", swf);
        final Map params = new HashMap();
        params.put("profiler.Application.snapshotDir", "profiler/snapshots");
        params.put("profiler.Application.actionscriptlib_tincan", "profiler/tincan.swf");
        params.put("profiler.Application.port", "" + port);
        final Map attributes = new HashMap();
        // A dynamic proxy implements ServletContext: getRealPath returns tmp, getInitParameter
        // reads params, and setAttribute and every other method use the attributes map.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {ServletContext.class}, new InvocationHandler() {
                public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] a)
                {
                    if (m.getName().equals("getRealPath"))
                        return tmp.getRoot().getPath() + File.separator;
                    if (m.getName().equals("getInitParameter"))
                        return params.get(a[0]);
                    if (m.getName().equals("setAttribute"))
                        return attributes.put(a[0], a[1]);
                    return attributes.get(a[0]);
                }
            });
        WebApplication web = new WebApplication();
        web.contextInitialized(new ServletContextEvent(context));
        // contextInitialized stored the Application under this attribute name.
        Application app = (Application) attributes.get("profiler.Application");

        // the player: it is told to profile, sends its trace, asks for breakpoints and ends
        Socket player = new Socket("127.0.0.1", port);
        player.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(player.getInputStream());
        byte[] command = new byte[16];
        // Reads 16 bytes and checks bytes 4 to 7 as 24 and bytes 12 to 15 as 0x40.
        in.readFully(command);
        assertEquals(24, ProtocolHandler.toUI32(command[4], command[5], command[6], command[7]));
        assertEquals(0x40, ProtocolHandler.toUI32(command[12], command[13], command[14], command[15]));
        OutputStream out = player.getOutputStream();
        out.write(trace(URL));
        // After the trace, a header of 0 and 15, which is answered with the next command.
        ui32(out, 0);
        ui32(out, 15);
        in.readFully(command);
        assertEquals(19, command[4]);       // remove all breakpoints
        assertEquals(15, command[12]);      // continue
        // Then 0 and 2, and the connection is closed.
        ui32(out, 0);
        ui32(out, 2);
        player.close();

        WebService service = new WebService();
        service.init(app);
        Timestamp[] ts = service.getTimestamp();
        assertEquals(1, ts.length);
        assertEquals(URL, ts[0].url);
        SummaryProfile summary = service.getSnapshot(ts[0]);
        // m's record is keyed by URL and offset, with 2 calls and a duration of 3 + 2 = 5.
        Method m = (Method) summary.records.get(new Offset(URL, offM));
        assertEquals("a.B.m", m.name);
        assertEquals(2, m.calls);
        assertEquals(5, m.duration);
        // B's own time is its 5, with m as its one child.
        MethodProfile b = service.getMethodProfile(ts[0], summary.getCallId(URL, offB));
        assertEquals(5, b.selfTime);
        assertEquals(1, b.children.size());
        web.contextDestroyed(new ServletContextEvent(context));

        try
        {
            // init with null must throw; reaching the next line fails the test.
            service.init(null);
            assertTrue(false);
        }
        catch (Exception ex)
        {
            assertTrue(ex.getMessage().endsWith("is not available..."));
        }
    }
}
