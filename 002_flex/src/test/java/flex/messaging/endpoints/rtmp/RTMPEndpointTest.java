/*
 * Drives a broker end to end over its RTMP endpoint. Each test writes a services configuration
 * into a temporary folder, starts a broker from it and waits until the loopback port accepts
 * connections. It then talks to the broker through Player, which frames AMF0/AMF3 commands in
 * chunk streams over a plain socket, or through Tunnel, which carries the same chunks in HTTP POST
 * requests. The items destination is backed by ItemAssembler over the static STORE map, which
 * writeConfig reseeds, so fills, updates and pushed changes can be checked against it. The broker
 * field is shared with tearDown, which stops whatever broker a test leaves running.
 */
package flex.messaging.endpoints.rtmp;

import com.ibm.websphere.naming.WsnInitialContextFactory;

import flex.data.assemblers.AbstractAssembler;
import flex.data.messages.DataMessage;
import flex.data.messages.SequencedMessage;
import flex.messaging.BrokerStart;
import flex.messaging.MessageBroker;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.Amf0Output;
import flex.messaging.io.tcchunk.TCChunkFlowControlListener;
import flex.messaging.io.tcchunk.TCChunkInputStream;
import flex.messaging.io.tcchunk.TCChunkOutputStream;
import flex.messaging.io.tcchunk.TCCommand;
import flex.messaging.io.tcchunk.TCMessage;
import flex.messaging.io.tcchunk.TCMessageQueue;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;

import macromedia.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.remote.JMXPrincipal;
import javax.naming.Context;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * A client playing a player's part over the project's chunk streams and AMF classes, against a
 * broker started with an RTMP endpoint on a loopback port.
 */
public class RTMPEndpointTest
{
    /**
     * Shared by the assembler and the tests and keyed by Integer id; as a TreeMap, its values come
     * back in id order for fill. writeConfig clears it and puts item 1, named "ann", back before
     * every start.
     */
    static final Map STORE = new TreeMap();

    /**
     * Bean that the assembler stores and the tests read back from fill and push replies; id is the
     * identity property named in the destination's metadata.
     */
    public static class Item
    {
        private int id;
        private String name;
        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    /**
     * Works only on STORE: fill returns every stored item, getItem looks up the "id" entry of the
     * identity map, and updateItem stores the new version.
     */
    public static class ItemAssembler extends AbstractAssembler
    {
        public Collection fill(List params) { return new ArrayList(STORE.values()); }
        public Object getItem(Map id) { return STORE.get(id.get("id")); }
        /**
         * prev and changes are ignored and the stored value is replaced whole, so a rename shows
         * in STORE as soon as the update reply arrives.
         */
        public void updateItem(Object newVersion, Object prev, List changes) { STORE.put(new Integer(((Item)newVersion).getId()), newVersion); }
    }

    /** A player: handshake and commands over a socket with the project's chunk streams. */
    static class Player implements TCChunkFlowControlListener
    {
        final Socket socket;
        final TCChunkOutputStream out = new TCChunkOutputStream();
        final TCChunkInputStream in = new TCChunkInputStream();
        /**
         * Messages queued here become bytes on out, and they reach the socket only when flush
         * runs.
         */
        final TCMessageQueue queue = new TCMessageQueue(out);
        final List received = new ArrayList();

        Player(int port) throws IOException
        {
            // The ten-second read timeout makes a silent server fail the test instead of hanging
            // it.
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(10000);
            out.setClientMode();
            queue.setBlocked(false);
            queue.setEnabled(true);
            // Registers this player for callbacks from the input stream and from its
            // acknowledgement context, so flow-control events reach onAck.
            in.setCallbacks(this, this);
            in.getAckContext().setCallbacks(this, this);
        }

        public void onAck(Object context, int event, Object arg1, Object arg2)
        {
            // Passes each flow-control event from the input side on to the output stream, with a
            // new action request each time.
            out.handleFlowControlEvent(event, arg1, arg2, new RTMPActionRequest());
        }

        void flush() throws IOException
        {
            // The output stream is drained into 8 KB buffers. The inner loop fills one buffer
            // message by message until nothing more is written or it is full, and the outer loop
            // repeats until a pass produces no bytes.
            ByteBuffer b = ByteBuffer.allocate(8192);
            boolean[] didWrite = new boolean[1];
            do
            {
                b.clear();
                do
                    out.writeMessage(didWrite, b);
                while (didWrite[0] && b.hasRemaining());
                // Goes through write() so that Tunnel can collect the bytes instead of sending
                // them; the last, empty pass writes zero bytes.
                write(b.array(), b.position());
            }
            while (b.position() > 0);
        }

        void write(byte[] bytes, int length) throws IOException
        {
            socket.getOutputStream().write(bytes, 0, length);
        }

        /** The next bytes from the server, or null at its end. */
        byte[] receive() throws IOException
        {
            byte[] buf = new byte[8192];
            // One read returns whatever has arrived, so a message may span several calls; read()
            // keeps feeding the chunk stream until a whole command comes out.
            int n = socket.getInputStream().read(buf);
            return n < 0 ? null : Arrays.copyOf(buf, n);
        }

        /** Sends a command (AMF0 values, the last one in AMF3) and returns the reply read. */
        TCCommand call(Object[] values) throws IOException
        {
            // The reply is simply the next command message that read returns; transaction numbers
            // are not matched.
            queueCommand(values);
            flush();
            TCMessage reply = read();
            TCCommand command = new TCCommand(reply);
            command.readMessage(new ActionContext());
            return command;
        }

        void queueCommand(Object[] values) throws IOException
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Amf0Output amf = new Amf0Output(bytes);
            for (int i = 0; i < values.length; i++)
            {
                // Only a final value that is a Message is written in AMF3 mode. For {"send", 2,
                // null, msg}, the first three values go out as plain AMF0 and msg alone as AMF3.
                amf.setAvmPlus(i == values.length - 1 && values[i] instanceof Message);
                amf.writeObject(values[i]);
            }
            TCMessage m = new TCMessage();
            // 20 is the id that read() picks out as a command message, and the tests expect the
            // server's replies under it too.
            m.setMsgID(20);
            m.write(bytes.toByteArray());
            queue.queueMessage(m);
        }

        /** The next command message, or null when the server closes the connection. */
        TCMessage read() throws IOException
        {
            boolean[] remaining = new boolean[1];
            // The empty first buffer means the first pass only drains messages already decoded
            // from earlier bytes.
            ByteBuffer data = ByteBuffer.allocate(0);
            while (true)
            {
                TCMessage m;
                while ((m = in.readMessage(remaining, data)) != null)
                {
                    // Messages with any other id are skipped, so control traffic never reaches
                    // callers.
                    if (m.getMsgID() == 20)
                        return m;
                }
                // Before blocking for more bytes, any acknowledgement due for what has been read
                // is queued and sent with the rest of the pending output.
                in.triggerAck();
                flush();
                byte[] bytes = receive();
                if (bytes == null)
                    return null;
                data = ByteBuffer.wrap(bytes);
            }
        }
    }

    /** A player through an RTMPT tunnel: open, then send and idle requests that carry the chunks. */
    static class Tunnel extends Player
    {
        /**
         * Holds the bytes flush would have written to the socket until the next receive posts them
         * as a send body.
         */
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        /**
         * Session id taken from the open response and placed in every later URI.
         */
        final String id;
        /**
         * Request counter placed after the id. It starts at 0 for the first send or idle after
         * open and grows by one per request.
         */
        int seq;

        Tunnel(int port) throws IOException
        {
            // super opens the socket, and every tunnel request, open included, travels over that
            // one HTTP connection.
            super(port);
            // The open response body is the session id in ASCII; trim removes surrounding
            // whitespace.
            id = new String(post("/open/1", new byte[] {0}), "US-ASCII").trim();
        }

        void write(byte[] bytes, int length)
        {
            pending.write(bytes, 0, length);
        }

        /** The RTMP bytes of the next send (or idle, when there is nothing to send) response. */
        byte[] receive() throws IOException
        {
            byte[] body = pending.toByteArray();
            pending.reset();
            // With pending bytes this posts a send that carries them, otherwise an idle with a
            // one-byte body. The first such call after open is "/send/<id>/0" or "/idle/<id>/0",
            // and seq then becomes 1.
            byte[] response = post((body.length > 0 ? "/send/" : "/idle/") + id + "/" + seq++, body.length > 0 ? body : new byte[] {0});
            return Arrays.copyOfRange(response, 1, response.length); // after the poll-delay status byte
        }

        /** Posts a request and returns the response body. */
        byte[] post(String uri, byte[] body) throws IOException
        {
            // Each request is answered before the next is sent, so the response read here belongs
            // to this request.
            socket.getOutputStream().write(request(uri, body));
            return response();
        }

        /**
         * Builds the raw HTTP/1.1 POST with only Content-Type and Content-Length. It is static so
         * that a test can join two requests into one write.
         */
        static byte[] request(String uri, byte[] body) throws IOException
        {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            request.write(("POST " + uri + " HTTP/1.1\r\nContent-Type: application/x-fcs\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("US-ASCII"));
            request.write(body);
            return request.toByteArray();
        }

        /** The body of the next response. */
        byte[] response() throws IOException
        {
            // DataInputStream adds no buffering, so reading stops exactly at the end of this body
            // and the next response stays unread in the socket.
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = -1;
            StringBuffer line = new StringBuffer();
            for (int c; (c = in.read()) >= 0;)
            {
                // A line ends only at \n; any \r left before it is removed by trim.
                if (c != '\n')
                {
                    line.append((char)c);
                    continue;
                }
                String header = line.toString().trim();
                line.setLength(0);
                if (header.length() == 0)
                    break;
                // The header name is matched regardless of case; 15 is the length of
                // "content-length:".
                if (header.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(header.substring(15).trim());
            }
            byte[] response = new byte[length];
            in.readFully(response);
            return response;
        }
    }

    /**
     * Each test gets its own folder for services-config.xml and login.config.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    MessageBroker broker;
    /**
     * Inserted inside the items destination's properties by writeConfig, so a test sets it before
     * start.
     */
    String destinationProperties = "";

    @After
    public void tearDown()
    {
        // Tests that stop their broker themselves either set the field to null or start another
        // broker in its place.
        if (broker != null)
            broker.stop();
    }

    int start(String serverClass, String properties) throws Exception
    {
        // Writes the configuration, starts the broker from it, then waits for the endpoint to
        // accept connections.
        int port = writeConfig(serverClass, properties);
        broker = BrokerStart.start(new File(tmp.getRoot(), "services-config.xml").getPath());
        return await(port);
    }

    /** Writes services-config.xml, the items destination on an RTMP channel at a free loopback port, and returns the port. */
    int writeConfig(String serverClass, String properties) throws IOException
    {
        // Reseeding here gives each started broker the same single item, id 1 named "ann".
        STORE.clear();
        Item item = new Item();
        item.setId(1);
        item.setName("ann");
        STORE.put(new Integer(1), item);
        // Binding to port 0 lets the system choose a free port. The probe is closed again at once
        // so that the broker can bind the port.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        File config = new File(tmp.getRoot(), "services-config.xml");
        FileWriter w = new FileWriter(config);
        // serverClass picks the RTMP server implementation, and properties goes inside the
        // channel's properties next to the bind address. The login-config-entry "Broker" matches
        // the entry that loginConfig writes.
        w.write("<services-config><services><service id='data-service' class='flex.data.DataService'>"
            + "<adapters><adapter-definition id='java' class='flex.data.adapters.JavaAdapter' default='true'/></adapters>"
            + "<default-channels><channel ref='my-rtmp'/></default-channels>"
            + "<destination id='items'><properties><source>" + ItemAssembler.class.getName() + "</source><scope>application</scope>"
            + "<metadata><identity property='id'/></metadata>" + destinationProperties + "</properties></destination></service></services>"
            + "<channels><channel-definition id='my-rtmp'><endpoint uri='rtmp://127.0.0.1:" + port + "' class='flex.messaging.endpoints.RTMPEndpoint'/>"
            + "<properties><bind-address>127.0.0.1</bind-address><server-class>" + serverClass + "</server-class>" + properties + "</properties>"
            + "</channel-definition></channels><security><login-config-entry>Broker</login-config-entry></security></services-config>");
        w.close();
        return port;
    }

    static int await(int port) throws InterruptedException
    {
        // Polls up to 100 times, 50 ms apart, for about five seconds. The port is returned even if
        // it never accepted, so any failure shows at the first real connect.
        for (int i = 0; i < 100; i++)
        {
            try
            {
                new Socket("127.0.0.1", port).close();
                break;
            }
            catch (IOException e)
            {
                Thread.sleep(50);
            }
        }
        return port;
    }

    /** Binds the port once it is free, within five seconds. */
    static void awaitFree(int port) throws Exception
    {
        // Tries the bind 101 times, i from 0 to 100, with a 50 ms sleep between tries, and the
        // last BindException is rethrown.
        for (int i = 0; ; i++)
        {
            try
            {
                // Binds on the same loopback address that the channel's bind-address names.
                new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1")).close();
                return;
            }
            catch (BindException e)
            {
                if (i == 100)
                    throw e;
                Thread.sleep(50);
            }
        }
    }

    static DataMessage message(int op, Object body)
    {
        DataMessage m = new DataMessage();
        m.setDestination("items");
        m.setOperation(op);
        m.setBody(body);
        // The id depends only on op ("m1" for op 1), so messages with the same operation share an
        // id.
        m.setMessageId("m" + op);
        return m;
    }

    /** The reply to a connect, with "user:password" credentials (Base64, as a player sends them) when given. */
    static TCCommand connectAs(Player p, String credentials) throws IOException
    {
        ASObject cmd = new ASObject();
        // objectEncoding 3 asks for AMF3 on this connection.
        cmd.put("objectEncoding", new Integer(3));
        // The arguments are the command name, transaction number 1, the command object, a flag and
        // the client id; the sixth slot holds the credentials.
        Object[] args = {"connect", new Integer(1), cmd, Boolean.TRUE, "client-1", credentials};
        if (credentials != null)
            args[5] = Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8"));
        // Without credentials the sixth argument is left out rather than sent as null.
        return p.call(credentials == null ? Arrays.copyOf(args, 5) : args);
    }

    static Player connect(Player p) throws IOException
    {
        // Connects without credentials. The reply must be a success that also carries a
        // serverConfig map.
        TCCommand reply = connectAs(p, null);
        assertEquals("_result", reply.getMethodName());
        assertEquals("NetConnection.Connect.Success", ((Map)reply.getArg(0)).get("code"));
        assertTrue(((Map)reply.getArg(0)).get("serverConfig") instanceof Map); // the services the client asked for
        return p;
    }

    /** A batch that renames item 1. */
    static DataMessage rename(String name)
    {
        Item item = new Item();
        item.setId(1);
        item.setName(name);
        // The operation 3 body holds the changed property names, the previous version from STORE
        // and the new version, and the identity map names id 1.
        DataMessage update = message(3, new Object[] {new String[] {"name"}, STORE.get(new Integer(1)), item});
        Map id = new ASObject();
        id.put("id", new Integer(1));
        update.setIdentity(id);
        // Sent as the only element of an operation 5 message, whose reply body the update test
        // reads as an array of results.
        return message(5, new Object[] {update});
    }

    void connectFillUpdate(String serverClass, boolean tunneled) throws Exception
    {
        // In the shared scenario a watcher fills, a second client fills and renames item 1, and
        // the watcher must then receive the pushed change.
        int port = start(serverClass, "");
        Player watcher = connect(tunneled ? new Tunnel(port) : new Player(port));
        DataMessage watch = message(1, new Object[0]);
        // The watcher's fill gets its own client id, distinct from the second player's fill.
        watch.setClientId("watcher");
        assertTrue(watcher.call(new Object[] {"send", new Integer(2), null, watch}).getArg(0) instanceof SequencedMessage);

        Player p = connect(tunneled ? new Tunnel(port) : new Player(port));
        TCCommand reply = p.call(new Object[] {"send", new Integer(2), null, message(1, new Object[0])});
        assertEquals("_result", reply.getMethodName());
        SequencedMessage fill = (SequencedMessage)reply.getArg(0);
        // The fill body is an array of items; after the reseed it holds item 1 only.
        assertEquals("ann", ((Item)((Object[])fill.getBody())[0]).getName());

        reply = p.call(new Object[] {"send", new Integer(3), null, rename("anna")});
        // If the reply is an ErrorMessage, its text becomes the assertion message.
        assertFalse(String.valueOf(reply.getArg(0)), reply.getArg(0) instanceof ErrorMessage);
        assertEquals("anna", ((Item)STORE.get(new Integer(1))).getName());
        // The watcher has not read since its fill, so the push is waiting in its socket. When
        // tunneled, the idle request that its read posts fetches it.
        TCCommand pushed = new TCCommand(watcher.read());
        pushed.readMessage(new ActionContext());
        assertEquals("receive", pushed.getMethodName()); // the change pushed to the other client of the fill
        assertEquals(3, ((DataMessage)pushed.getArg(0)).getOperation());
        if (tunneled)
        {
            Tunnel t = (Tunnel)p;
            assertEquals(1, t.post("/idle/" + t.id + "/" + t.seq++, new byte[] {0}).length); // nothing to send: the status byte only
            // After close the server ends the HTTP connection, so the next read sees end of
            // stream.
            t.post("/close/" + t.id + "/" + t.seq++, new byte[] {0});
            assertEquals(-1, t.socket.getInputStream().read());
        }
        p.socket.close();
    }

    @Test
    public void nioServer() throws Exception
    {
        connectFillUpdate(NIORTMPServer.class.getName(), false);
    }

    @Test
    public void legacyServer() throws Exception
    {
        connectFillUpdate(LegacyRTMPServer.class.getName(), false);
    }

    @Test
    public void rtmptTunnel() throws Exception
    {
        connectFillUpdate(NIORTMPServer.class.getName(), true);
        // The first broker is stopped here because start overwrites the broker field that tearDown
        // uses.
        broker.stop();
        connectFillUpdate(LegacyRTMPServer.class.getName(), true);
    }

    /** A send with a following request in the same packet, and a send to a tunnel already closed. */
    @Test
    public void rtmptPipelinedSendAndSendToClosedTunnel() throws Exception
    {
        int port = start(NIORTMPServer.class.getName(), "");
        Tunnel t = (Tunnel)connect(new Tunnel(port));
        // flush leaves the command bytes in pending instead of sending them, so the test can build
        // the send request itself.
        t.queueCommand(new Object[] {"send", new Integer(2), null, message(1, new Object[0])});
        t.flush();
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        // Both requests go out in one write, so the idle request arrives right behind the send
        // body.
        both.write(Tunnel.request("/send/" + t.id + "/" + t.seq++, t.pending.toByteArray()));
        both.write(Tunnel.request("/idle/" + t.id + "/" + t.seq++, new byte[] {0}));
        t.socket.getOutputStream().write(both.toByteArray());
        t.response();
        t.response(); // the idle after the send body is answered too

        // Closes the session; a fresh connection then posts to the closed id.
        t.post("/close/" + t.id + "/" + t.seq++, new byte[] {0});
        Tunnel late = new Tunnel(port);
        assertArrayEquals(new byte[] {0}, late.post("/send/" + t.id + "/1", new byte[] {3})); // the close response
        assertEquals(-1, late.socket.getInputStream().read());
    }

    /** The broker started by its README command, in a JVM of its own on the module's run-time class path and the assembler's folder. */
    @Test
    public void rtmptTunnelToBrokerStartMain() throws Exception
    {
        // Only the configuration is written here. The broker runs in a child JVM, so the broker
        // field stays null and tearDown has nothing to stop.
        int port = writeConfig(NIORTMPServer.class.getName(), "");
        // The class path ends with the test classes so that the child can load ItemAssembler named
        // in the configuration.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            "target/classes" + File.pathSeparator + System.getProperty("runtime.classpath") + File.pathSeparator + "target/test-classes",
            BrokerStart.class.getName(), new File(tmp.getRoot(), "services-config.xml").getPath()).redirectError(Redirect.INHERIT).start();
        try
        {
            Tunnel t = (Tunnel)connect(new Tunnel(await(port)));
            assertEquals(1, t.post("/idle/" + t.id + "/" + t.seq++, new byte[] {0}).length);
        }
        finally
        {
            // Closing the child's standard input ends it, and its output must then end with the
            // stop line.
            p.getOutputStream().close();
        }
        // Reads the child's output to end of stream, which returns only once the child closes it.
        String out = new String(FileUtils.readBytes(p.getInputStream()));
        assertTrue(out, out.endsWith("Broker stopped." + System.getProperty("line.separator")));
    }

    @Test
    public void webSphereServersOnWorkManager() throws Exception
    {
        // Sets the JNDI initial context factory for the work manager lookup; it is cleared in
        // finally so that later tests see the default.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, WsnInitialContextFactory.class.getName());
        try
        {
            String[] servers = {WebSphereNIORTMPServer.class.getName(), WebSphereLegacyRTMPServer.class.getName()};
            for (int i = 0; i < servers.length; i++)
            {
                // The work manager's JNDI name goes inside the channel's properties.
                int port = start(servers[i], "<websphere-workmanager-jndi-name>wm/rtmp</websphere-workmanager-jndi-name>");
                connect(new Player(port)).socket.close();
                broker.stop();
                // null keeps tearDown from stopping the same broker a second time.
                broker = null;
                awaitFree(port); // the stopped server lets go of its port
            }
        }
        finally
        {
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        }
    }

    @Test
    public void badHandshakeOrCommandClosesOnlyThatConnection() throws Exception
    {
        int port = start(NIORTMPServer.class.getName(), "");
        // This socket opens with four arbitrary bytes, and the server must close it, which shows
        // here as end of stream.
        Socket bad = new Socket("127.0.0.1", port);
        bad.setSoTimeout(10000);
        bad.getOutputStream().write(new byte[] {0, 1, 2, 3});
        assertEquals(-1, bad.getInputStream().read());

        // A normal player still connects afterwards, so the server kept running.
        Player p = connect(new Player(port));
        TCMessage m = new TCMessage();
        m.setMsgID(20);
        m.write(new byte[] {2, 0, 4, 's', 'e', 'n', 'd', 0, 0x40, 20, 0, 0, 0, 0, 0, 0, (byte)0x99}); // "send", 5, then no AMF value
        p.queue.queueMessage(m);
        p.flush();
        TCCommand reply = new TCCommand(p.read());
        reply.readMessage(new ActionContext());
        assertEquals("_error", reply.getMethodName());
        // The fault code must be "10307".
        assertEquals("10307", ((ErrorMessage)reply.getArg(0)).faultCode);

        m = new TCMessage();
        m.setMsgID(20);
        m.write(new byte[] {2, 0, 9, 'x'}); // a command name running past the end
        p.queue.queueMessage(m);
        p.flush();
        // The malformed command name ends the connection, and read returns null at end of stream.
        assertNull(p.read());

        // A fresh connection still succeeds after the bad command.
        connect(new Player(port)).socket.close();
    }

    /** The deployer's login module, as the tests' login configuration names it: user "ed", password "pw", role "editor". */
    public static class EditorLoginModule implements LoginModule
    {
        Subject subject;
        CallbackHandler handler;

        public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options)
        {
            this.subject = subject;
            this.handler = handler;
        }

        /**
         * Asks the handler for name and password and accepts only "ed" with "pw". A handler
         * failure becomes a LoginException and a wrong pair a FailedLoginException.
         */
        public boolean login() throws LoginException
        {
            NameCallback name = new NameCallback("user");
            PasswordCallback password = new PasswordCallback("password", false);
            try
            {
                handler.handle(new Callback[] {name, password});
            }
            catch (Exception e)
            {
                throw new LoginException(e.toString());
            }
            // getPassword returns a char array, which is turned into a String for the comparison.
            if (!"ed".equals(name.getName()) || !"pw".equals(new String(password.getPassword())))
                throw new FailedLoginException();
            return true;
        }

        public boolean commit()
        {
            // Adds a principal named "editor", the role that both constraint tests list.
            return subject.getPrincipals().add(new JMXPrincipal("editor"));
        }

        /**
         * Keeps no state of its own, so abort and logout have nothing to undo.
         */
        public boolean abort() { return true; }
        public boolean logout() { return true; }
    }

    /** Writes the login configuration file with the entry "Broker" and gives it to the JVM. */
    void loginConfig() throws IOException
    {
        File file = tmp.newFile("login.config");
        FileWriter w = new FileWriter(file);
        // The entry name "Broker" is the login-config-entry in services-config.xml.
        w.write("Broker { " + EditorLoginModule.class.getName() + " required; };");
        w.close();
        System.setProperty("java.security.auth.login.config", file.getPath());
        // refresh makes the Configuration that is already loaded read the new file.
        Configuration.getConfiguration().refresh();
    }

    @Test
    public void updateConstraintAllowsOnlyEditor() throws Exception
    {
        loginConfig();
        // Set before start so that writeConfig places the constraint inside the items destination.
        destinationProperties = "<server><update-security-constraint><roles><role>editor</role></roles></update-security-constraint></server>";
        int port = start(NIORTMPServer.class.getName(), "");
        // null connects without credentials, "ed:wrong" fails login, and "ed:pw" logs in with the
        // editor principal.
        String[] users = {null, "ed:wrong", "ed:pw"};
        for (int i = 0; i < users.length; i++)
        {
            Player p = new Player(port);
            assertEquals("_result", connectAs(p, users[i]).getMethodName());
            // Fills succeed for all three users, and only the update is checked against the role.
            assertTrue(p.call(new Object[] {"send", new Integer(2), null, message(1, new Object[0])}).getArg(0) instanceof SequencedMessage);
            // rename uses the user string as the new name, so a successful update stores "ed:pw".
            Message reply = (Message)p.call(new Object[] {"send", new Integer(3), null, rename(users[i])}).getArg(0);
            Object result = ((Object[])reply.getBody())[0]; // the update's result in the batch reply
            // The first two users get fault code "10061" and STORE keeps "ann"; the third gets no
            // error and the name changes.
            assertEquals(i < 2 ? "10061" : null, result instanceof ErrorMessage ? ((ErrorMessage)result).faultCode : null);
            assertEquals(i < 2 ? "ann" : "ed:pw", ((Item)STORE.get(new Integer(1))).getName());
            p.socket.close();
        }
    }

    @Test
    public void channelConstraintRefusesConnectWithoutLogin() throws Exception
    {
        loginConfig();
        // The constraint goes into the channel's properties, so it is checked at connect.
        int port = start(NIORTMPServer.class.getName(), "<security-constraint><roles><role>editor</role></roles></security-constraint>");
        String[] users = {null, "ed:wrong", "ed:pw"};
        for (int i = 0; i < users.length; i++)
        {
            Player p = new Player(port);
            TCCommand reply = connectAs(p, users[i]);
            // Every connect gets a reply; only its code tells rejection from success.
            assertEquals(i < 2 ? "NetConnection.Connect.Rejected" : "NetConnection.Connect.Success", ((Map)reply.getArg(0)).get("code"));
            p.socket.close();
        }
    }
}
