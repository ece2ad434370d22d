/*
 * Tests the file store of a durable data destination d, whose messages are kept under
 * message_store/d in the temporary folder. Messages are put in the store by pushing them through
 * the service, and clients subscribe from a PushSession that records what it is sent. One test
 * pushes, stops and restarts the broker, then checks that live messages are replayed once per
 * client and timed-out ones deleted, and that consolidation packs the live messages into one file.
 * The other writes a batch directly, deletes one message and checks that stray empty files hide
 * nothing.
 */
package flex.messaging.durability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import flex.messaging.BrokerStart;
import flex.messaging.BrokerStartTest;
import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.MessageBroker;
import flex.messaging.MessageDestination;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.MessageService;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileStoreManagerTest
{
    /**
     * A session that reports push support and collects pushed messages in a list instead of
     * delivering them. Its id is fixed to s1.
     */
    static class PushSession extends FlexSession
    {
        final List pushed = new ArrayList();
        public String getId() { return "s1"; }
        public boolean isPushSupported() { return true; }
        public void push(Message m) { pushed.add(m); }
    }

    /** A message that times out 1 ms after its timestamp. */
    static class ShortLivedMessage extends AsyncMessage
    {
        ShortLivedMessage() { timeToLive = 1; }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    MessageBroker broker;
    MessageService service;

    @After
    public void tearDown()
    {
        broker.stop();
        FlexContext.clearThreadLocalObjects();
    }

    void start(File config)
    {
        broker = BrokerStart.start(config.getPath());
        // The cast works only if the data service is a MessageService.
        service = (MessageService)broker.getServiceByType("flex.data.DataService");
    }

    StoreManager store()
    {
        return ((MessageDestination)service.getDestination("d")).getStoreManager();
    }

    /**
     * The body is set to the id, so a replayed message can be recognised by its body.
     */
    void push(AsyncMessage m, String id)
    {
        m.setMessageId(id);
        m.setDestination("d");
        m.setBody(id);
        service.pushMessageToClients(service.getDestination("d"), Collections.EMPTY_SET, m, false);
    }

    /**
     * Installs a new PushSession on the thread before subscribing.
     * SubscriptionManager.registerMessageClient binds a new MessageClient to the current
     * FlexSession, so replayed messages land in this session's list.
     */
    List subscribe(String clientId)
    {
        PushSession session = new PushSession();
        FlexContext.setThreadLocalSession(session);
        CommandMessage command = new CommandMessage();
        command.setOperation(CommandMessage.SUBSCRIBE_OPERATION);
        command.setDestination("d");
        command.setClientId(clientId);
        command.setHeader("DSEndpoint", "local");
        BrokerStartTest.send(broker, command);
        return session.pushed;
    }

    /** A services configuration with one durable data destination, d. */
    private File durableConfig() throws Exception
    {
        File config = tmp.newFile("services-config.xml");
        FileWriter w = new FileWriter(config);
        w.write("<services-config><services><service id='ds' class='flex.data.DataService'>"
            + "<adapters><adapter-definition id='java' class='flex.data.adapters.JavaAdapter'/></adapters>"
            + "<destination id='d'><properties><source>java.lang.Object</source><metadata><identity property='id'/></metadata>"
            + "<server><durable>true</durable></server></properties></destination>"
            + "</service></services></services-config>");
        w.close();
        return config;
    }

    @Test
    public void storedMessagesComeBackAfterRestartAndTimedOutOnesAreRemoved() throws Exception
    {
        File config = durableConfig();
        start(config);
        push(new AsyncMessage(), "m1");
        push(new ShortLivedMessage(), "m2");
        File dir = new File(tmp.getRoot(), "message_store/d");
        // Polls up to 100 times 50 ms, 5 s in all, for both message files, since they can appear
        // after push returns.
        for (int i = 0; i < 100 && (!dir.exists() || dir.list().length < 2); i++)
            Thread.sleep(50);
        broker.stop();

        start(config);
        List pushed = subscribe("c1");
        // Only m1 is replayed. m2's time to live of 1 ms has passed, and the message goes out
        // under the subscribing client's id.
        assertEquals(1, pushed.size());
        assertEquals("m1", ((Message)pushed.get(0)).getBody());
        assertEquals("c1", ((Message)pushed.get(0)).getClientId());
        // Waits for m2's file to be removed after it timed out.
        for (int i = 0; i < 100 && new File(dir, "m2").exists(); i++)
            Thread.sleep(50);
        assertFalse(new File(dir, "m2").exists());

        // a client is not sent a stored message twice
        List stored = store().getMessages();
        // Polls until the store has a message map for the stored messages before the repeat
        // subscriptions are checked.
        for (int i = 0; i < 100 && store().getMessageMap(stored) == null; i++)
            Thread.sleep(50);
        // c1 already received m1, so it gets nothing; the new client c2 gets m1.
        assertEquals(0, subscribe("c1").size());
        assertEquals(1, subscribe("c2").size());

        // consolidation repacks the live messages into a new file
        ((FileStoreManager)store()).new MessageConsolidator().run();
        List files = Arrays.asList(dir.list());
        Collections.sort(files);
        assertEquals(Arrays.asList(new String[] {"m1.con", "message_map"}), files);
        // A new client still gets m1 from the consolidated file.
        assertEquals(1, subscribe("c3").size());
    }

    @Test
    public void removingAMessageKeepsTheOthersOnceAndEmptyFilesAreSkipped() throws Exception
    {
        File config = durableConfig();
        start(config);
        AsyncMessage m1 = new AsyncMessage();
        AsyncMessage m2 = new AsyncMessage();
        m1.setMessageId("m1");
        m2.setMessageId("m2");
        m1.setTimestamp(System.currentTimeMillis());
        m2.setTimestamp(System.currentTimeMillis());
        FileStoreManager fileStore = (FileStoreManager)store();
        // m1 and m2 are written together in one batch, then m2 is deleted. m1 must still come back
        // exactly once.
        fileStore.new BatchedMessageWriter(Arrays.asList(new Object[] {m1, m2})).writeMessageBatch();
        fileStore.deleteMessage(m2);
        assertEquals(1, store().getMessages().size());

        // files a worker has just created, still empty, hide no message
        File dir = new File(tmp.getRoot(), "message_store/d");
        // Ten empty files in the store folder must not hide m1 or add a message.
        for (int i = 0; i < 10; i++)
            new File(dir, "new" + i).createNewFile();
        assertEquals("m1", fileStore.getMessage("m1").getMessageId());
        assertEquals(1, store().getMessages().size());
    }
}
