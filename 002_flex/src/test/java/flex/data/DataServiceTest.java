/*
 * Runs the data service end to end: setUp writes a services configuration with four destinations
 * into a temporary file and starts a broker from it, and each test sends DataMessages through
 * BrokerStartTest.send and checks the replies. The static STORE is shared by the assemblers and
 * the method class the broker builds from the configuration, so tests can read and seed it
 * directly. PushSession records the messages the service pushes to a fill subscriber. TX_EVENTS
 * logs calls on the proxy UserTransaction from TxContextFactory. setUp must run before each test
 * and tearDown after it, so no broker, thread-local session or JNDI factory property leaks into
 * the next test.
 */
package flex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flex.data.assemblers.AbstractAssembler;
import flex.data.messages.DataMessage;
import flex.data.messages.SequencedMessage;
import flex.messaging.BrokerStart;
import flex.messaging.BrokerStartTest;
import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.MessageBroker;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.Amf3Output;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.security.MessagingSecurity;
import flex.messaging.services.messaging.Subtopic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.transaction.UserTransaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data service through the Java adapter, started from a configuration file with BrokerStart.
 */
public class DataServiceTest
{
    /**
     * Keyed by Integer id in a TreeMap, so values() come back in id order. That is why page 1 of a
     * two-item page starts with "bea" (id 3) and why names() lists ann, bob, bea, then new items.
     * It is static because the broker creates its own assembler instances by class name.
     */
    static final Map STORE = new TreeMap();
    /**
     * Names of every method called on the proxy UserTransaction, in call order. Tests check its
     * last entry and whether "commit" appears.
     */
    static final List TX_EVENTS = new ArrayList();

    /**
     * Bean whose id property is the identity named in every destination's metadata.
     */
    public static class Contact
    {
        private int id;
        private String name;
        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    static Contact contact(int id, String name)
    {
        Contact c = new Contact();
        c.setId(id);
        c.setName(name);
        return c;
    }

    /** An Assembler class. */
    public static class ContactAssembler extends AbstractAssembler
    {
        /**
         * Ignores every parameter except "boom", which makes the fill throw; the error test
         * expects fault code 10511 for it. Returns a new list of all stored contacts in id order.
         */
        public Collection fill(List params)
        {
            if (params.contains("boom"))
                throw new IllegalStateException("boom");
            return new ArrayList(STORE.values());
        }
        /**
         * Counts the whole store whatever the parameters, so count (operation 9) on contacts gives
         * 3 after setUp.
         */
        public int count(List params) { return STORE.size(); }
        /**
         * The identity map's "id" value is an Integer, the same type as the STORE keys, so the
         * lookup matches.
         */
        public Object getItem(Map id) { return STORE.get(id.get("id")); }
        /**
         * Special names drive the failure tests: "conflict" throws DataSyncException, "fail"
         * throws IllegalArgumentException (fault 10500 in a batch), and "veto" marks the current
         * transaction rollback only but still stores the contact.
         */
        public void createItem(Object item)
        {
            Contact c = (Contact)item;
            if ("conflict".equals(c.getName()))
                throw new DataSyncException(null, null);
            if ("fail".equals(c.getName()))
                throw new IllegalArgumentException("bad contact");
            if ("veto".equals(c.getName()))
                DataServiceTransaction.getCurrentDataServiceTransaction().setRollbackOnly();
            // The new id is the store size plus one. With the three seeded contacts that gives 4,
            // which the batch test asserts because its create runs before its delete.
            c.setId(STORE.size() + 1);
            STORE.put(new Integer(c.getId()), c);
        }
        /**
         * Stores the new version under its own id; the previous version and change list are not
         * used.
         */
        public void updateItem(Object newVersion, Object prev, List changes) { STORE.put(new Integer(((Contact)newVersion).getId()), newVersion); }
        /**
         * Removes by the id of the previous version, the body of a delete message.
         */
        public void deleteItem(Object prev) { STORE.remove(new Integer(((Contact)prev).getId())); }
    }

    /** Refuses sends to the subtopic "private". */
    public static class SecuredAssembler extends ContactAssembler implements MessagingSecurity
    {
        public boolean allowSubscribe(Subtopic subtopic) { return true; }
        /**
         * Compares the subtopic's string form with "private". The test refuses a plain "private"
         * header and allows an array holding "public".
         */
        public boolean allowSend(Subtopic subtopic) { return !"private".equals(subtopic.toString()); }
    }

    /** Methods named in server/*-method. */
    public static class ContactMethods
    {
        /**
         * Prefix match on the name, in id order. "b" matches bob and bea, so the configured fill
         * and count both give 2.
         */
        public List loadByName(String name)
        {
            List l = new ArrayList();
            for (Iterator it = STORE.values().iterator(); it.hasNext();)
            {
                Contact c = (Contact)it.next();
                if (c.getName().startsWith(name))
                    l.add(c);
            }
            return l;
        }
        /**
         * Runs the whole fill and counts the result.
         */
        public int countByName(String name) { return loadByName(name).size(); }
        public Object find(Map id) { return STORE.get(id.get("id")); }
        /**
         * Applies each change to STORE and marks it successful. A delete carries its item as the
         * previous version, so the item is taken from there. A ChangeObject whose change throws is
         * not marked, but earlier changes stay in STORE.
         */
        public void sync(List changes)
        {
            for (Iterator it = changes.iterator(); it.hasNext();)
            {
                ChangeObject co = (ChangeObject)it.next();
                Contact c = (Contact)(co.isDelete() ? co.getPreviousVersion() : co.getNewVersion());
                if (co.isDelete())
                    STORE.remove(new Integer(c.getId()));
                else
                    STORE.put(new Integer(c.getId()), c);
                co.success();
            }
        }
    }

    /** Hands the data service a UserTransaction through JNDI (java.naming.factory.initial). */
    public static class TxContextFactory implements InitialContextFactory
    {
        /**
         * Every call builds a fresh UserTransaction proxy with status 0. The returned Context
         * proxy answers any lookup, whatever the name, with that one transaction and returns null
         * from every other method.
         */
        public Context getInitialContext(Hashtable env)
        {
            final UserTransaction ut = (UserTransaction)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {UserTransaction.class}, new java.lang.reflect.InvocationHandler() {
                    Integer status = new Integer(0); // active; 1 once marked rollback only
                    public Object invoke(Object p, java.lang.reflect.Method m, Object[] a)
                    {
                        // The name is logged before any handling, so TX_EVENTS also shows
                        // getStatus and setRollbackOnly calls.
                        TX_EVENTS.add(m.getName());
                        if (m.getName().equals("setRollbackOnly"))
                            status = new Integer(1);
                        // getStatus is the only UserTransaction method with a return value, so
                        // null is returned only by void methods.
                        return m.getName().equals("getStatus") ? status : null;
                    }
                });
            return (Context)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Context.class},
                new java.lang.reflect.InvocationHandler() {
                    // Any lookup name yields the transaction, so the service finds it whatever
                    // name it is configured to use.
                    public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) { return "lookup".equals(m.getName()) ? ut : null; }
                });
        }
    }

    /**
     * Fixed id "s1" and push support let the service treat it as a subscriber's session. push only
     * records, so tests read what a fill subscriber would have received.
     */
    static class PushSession extends FlexSession
    {
        final List pushed = new ArrayList();
        public String getId() { return "s1"; }
        public boolean isPushSupported() { return true; }
        public void push(Message m) { pushed.add(m); }
    }

    /**
     * A new folder for each test, removed after it, holds the configuration file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    MessageBroker broker;
    /**
     * Gives each message a distinct id ("m0", "m1", …); JUnit makes a new instance per test, so
     * numbering restarts.
     */
    int nextMessageId;

    @Before
    public void setUp() throws Exception
    {
        // Reset and reseed so each test starts with exactly ann(1), bob(2), bea(3) and no
        // transaction events.
        STORE.clear();
        TX_EVENTS.clear();
        STORE.put(new Integer(1), contact(1, "ann"));
        STORE.put(new Integer(2), contact(2, "bob"));
        STORE.put(new Integer(3), contact(3, "bea"));
        File config = tmp.newFile("services-config.xml");
        FileWriter w = new FileWriter(config);
        // Four destinations on the java adapter over channel "local": contacts (application scope,
        // pages of 2), methods (ContactMethods through configured fill, count, get and sync
        // methods), unsequenced (a many-to-one association with sequenced='false') and secured
        // (SecuredAssembler).
        w.write("<services-config><services><service id='data-service' class='flex.data.DataService'>"
            + "<adapters><adapter-definition id='java' class='flex.data.adapters.JavaAdapter' default='true'/></adapters>"
            + "<default-channels><channel ref='local'/></default-channels>"
            + "<destination id='contacts'><properties><source>flex.data.DataServiceTest$ContactAssembler</source><scope>application</scope>"
            + "<metadata><identity property='id'/></metadata><network><paging enabled='true' pageSize='2'/></network></properties></destination>"
            + "<destination id='methods'><properties><source>flex.data.DataServiceTest$ContactMethods</source><metadata><identity property='id'/></metadata>"
            + "<server><fill-method><name>loadByName</name><params>String</params></fill-method><count-method><name>countByName</name></count-method>"
            + "<get-method><name>find</name></get-method><sync-method><name>sync</name></sync-method></server></properties></destination>"
            + "<destination id='unsequenced'><properties><source>flex.data.DataServiceTest$ContactAssembler</source><metadata><identity property='id'/>"
            + "<many-to-one property='name' destination='contacts' sequenced='false'/></metadata></properties></destination>"
            + "<destination id='secured'><properties><source>flex.data.DataServiceTest$SecuredAssembler</source><metadata><identity property='id'/></metadata></properties></destination>"
            + "</service></services><channels><channel-definition id='local'><endpoint uri='local'/></channel-definition></channels></services-config>");
        // Closed before the broker reads the file, so the written configuration is flushed.
        w.close();
        broker = BrokerStart.start(config.getPath());
    }

    @After
    public void tearDown()
    {
        // The JNDI factory property is cleared here because only one test sets it.
        // failedBeginAndRollbackOnlyEndTheTransaction relies on it being absent.
        broker.stop();
        FlexContext.clearThreadLocalObjects();
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }

    /**
     * Every message carries the DSEndpoint header naming the configured "local" endpoint and a
     * fresh message id.
     */
    DataMessage msg(String dest, int op, Object body, String clientId)
    {
        DataMessage m = new DataMessage();
        m.setDestination(dest);
        m.setOperation(op);
        m.setBody(body);
        m.setClientId(clientId);
        m.setMessageId("m" + nextMessageId++);
        m.setHeader("DSEndpoint", "local");
        return m;
    }

    /**
     * A batch is a contacts message from client c1 whose body is the array of inner messages.
     */
    DataMessage batch(int op, Object[] messages)
    {
        return msg("contacts", op, messages, "c1");
    }

    Message send(Message m)
    {
        return BrokerStartTest.send(broker, m);
    }

    Map id(int id)
    {
        Map m = new HashMap();
        m.put("id", new Integer(id));
        return m;
    }

    /**
     * Fill (1), page (8), get (2), count (9), a batch (5) of create, update and delete, then
     * release (18) of the first fill's sequence.
     */
    @Test
    public void fillPagesGetCountBatchAndRelease() throws Exception
    {
        SequencedMessage fill = (SequencedMessage)send(msg("contacts", 1, new Object[0], "c1"));
        assertEquals(3, fill.getSequenceSize());
        // Sequence size 3 but only two items in the first reply.
        assertEquals(2, ((Object[])fill.getBody()).length); // page size from the configuration
        DataMessage page = msg("contacts", 8, new Object[0], "c1");
        page.setHeader("sequenceId", new Integer(fill.getSequenceId()));
        // Page index 1 with page size 2 holds the third contact, bea.
        page.setHeader("pageIndex", new Integer(1));
        Object[] page1 = (Object[])send(page).getBody();
        assertEquals("bea", ((Contact)page1[0]).getName());

        DataMessage get = msg("contacts", 2, null, "c1");
        get.setIdentity(id(2));
        assertEquals("bob", ((Contact)((Object[])send(get).getBody())[0]).getName());
        assertEquals(new Integer(3), send(msg("contacts", 9, new Object[0], "c1")).getBody());

        // An update body is the changed property names, the previous version, then the new
        // version.
        DataMessage update = msg("contacts", 3, new Object[] {new String[] {"name"}, contact(1, "ann"), contact(1, "anna")}, "c1");
        update.setIdentity(id(1));
        DataMessage delete = msg("contacts", 4, contact(2, "bob"), "c1");
        delete.setIdentity(id(2));
        // The "x" parameter is ignored by ContactAssembler, so this fill also holds bob.
        send(msg("contacts", 1, new Object[] {"x"}, "c1")); // a second fill that holds the deleted item
        ByteArrayOutputStream reply = new ByteArrayOutputStream(); // sent to the client in AMF3
        // The batch reply is written and read back as AMF3, so the results are checked after
        // serialization.
        new Amf3Output(reply).writeObject(send(batch(5, new Object[] {msg("contacts", 0, contact(0, "cy"), "c1"), update, delete})));
        Object[] results = (Object[])((Message)new Amf3Input(new ByteArrayInputStream(reply.toByteArray())).readObject()).getBody();
        assertEquals(5, results.length); // with the fills' update collections
        assertEquals("anna", ((Contact)STORE.get(new Integer(1))).getName());
        assertEquals(null, STORE.get(new Integer(2)));
        // The create ran first, while the store held three contacts, so its id is 4.
        assertEquals(new Integer(4), ((DataMessage)results[0]).getIdentity().get("id"));

        DataMessage release = msg("contacts", 18, new Object[0], "c1");
        release.setHeader("sequenceId", new Integer(fill.getSequenceId()));
        send(release);
        // The same page request, sent after the release, now fails with fault 10154.
        ErrorMessage gone = (ErrorMessage)send(page);
        assertEquals("10154", gone.faultCode);
    }

    @Test
    public void unsequencedAssociationIsNotCountedAsSequenced()
    {
        // The association is configured but not sequenced, so the count is 0 while fills still
        // work.
        DataDestination dest = (DataDestination)broker.getServiceByType(DataService.class.getName()).getDestination("unsequenced");
        assertEquals(1, dest.getAssociations().size());
        assertEquals(0, dest.getNumSequencedAssociations());
        assertEquals(3, ((SequencedMessage)send(msg("unsequenced", 1, new Object[0], "c1"))).getSequenceSize());
    }

    @Test
    public void configuredMethods()
    {
        // The "b" parameter reaches loadByName, so bob and bea make a sequence of 2.
        SequencedMessage fill = (SequencedMessage)send(msg("methods", 1, new Object[] {"b"}, "c1"));
        assertEquals(2, fill.getSequenceSize());
        assertEquals(new Integer(2), send(msg("methods", 9, new Object[] {"b"}, "c1")).getBody());
        DataMessage get = msg("methods", 2, null, "c1");
        get.setIdentity(id(3));
        assertEquals("bea", ((Contact)((Object[])send(get).getBody())[0]).getName());
        DataMessage delete = msg("methods", 4, contact(3, "bea"), "c1");
        delete.setIdentity(id(3));
        // A batch delete goes to the configured sync method, leaving 3 - 1 = 2 contacts.
        send(msg("methods", 5, new Object[] {delete}, "c1"));
        assertEquals(2, STORE.size());
    }

    @Test
    public void transactionPushesCreatedItemToFillSubscriber()
    {
        PushSession session = new PushSession();
        // The session is thread-local only while this fill is sent, so the subscription belongs to
        // client c2 on that session and later sends come from no session.
        FlexContext.setThreadLocalSession(session);
        SequencedMessage fill = (SequencedMessage)send(msg("contacts", 1, new Object[0], "c2"));
        FlexContext.setThreadLocalSession(null);

        Contact dan = contact(4, "dan");
        // The test stores dan itself, then reports the creation through a transaction; commit must
        // push a create (operation 0) for id 4 to c2.
        STORE.put(new Integer(4), dan);
        DataServiceTransaction dtx = DataServiceTransaction.begin(false);
        dtx.createItem("contacts", dan);
        dtx.commit();
        DataMessage pushed = (DataMessage)session.pushed.get(0); // then the fill's update collection
        assertEquals(0, pushed.getOperation());
        assertEquals("c2", pushed.getClientId());
        assertEquals(new Integer(4), pushed.getIdentity().get("id"));

        session.invalidate(); // the client's subscriptions end with its session, so its sequence goes
        DataMessage page = msg("contacts", 8, new Object[0], "c2");
        page.setHeader("sequenceId", new Integer(fill.getSequenceId()));
        // Paging the ended sequence gives fault 10154.
        assertEquals("10154", ((ErrorMessage)send(page)).faultCode);
    }

    @Test
    public void deleteAndCreateAloneReachFillSubscriber()
    {
        PushSession session = new PushSession();
        FlexContext.setThreadLocalSession(session);
        send(msg("contacts", 1, new Object[0], "c2"));
        FlexContext.setThreadLocalSession(null);

        DataMessage delete = msg("contacts", 4, contact(2, "bob"), "c1");
        delete.setIdentity(id(2));
        // A delete from c1 succeeds and is pushed to c2 as operation 4 for id 2.
        assertTrue(!(send(delete) instanceof ErrorMessage));
        assertEquals(null, STORE.get(new Integer(2)));
        DataMessage pushed = (DataMessage)session.pushed.get(0); // then the fill's update collection
        assertEquals(4, pushed.getOperation());
        assertEquals(new Integer(2), pushed.getIdentity().get("id"));

        // Operation 11 replies with a SequencedMessage whose body holds the created item.
        SequencedMessage created = (SequencedMessage)send(msg("contacts", 11, contact(0, "cy"), "c1"));
        assertEquals("cy", ((Contact)((Object[])created.getBody())[0]).getName());
        // The last pushed message is taken because the delete's pushes are already in the list.
        pushed = (DataMessage)session.pushed.get(session.pushed.size() - 1);
        assertEquals(0, pushed.getOperation());
        assertEquals("c2", pushed.getClientId());
        assertEquals("cy", ((Contact)pushed.getBody()).getName());
    }

    @Test
    public void transactedBatchRollsBackWhenTheAssemblerFails()
    {
        // Makes JNDI use TxContextFactory, so the transacted batch (7) gets the proxy
        // UserTransaction.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TxContextFactory.class.getName());
        PushSession session = new PushSession();
        FlexContext.setThreadLocalSession(session);
        send(msg("contacts", 1, new Object[0], "c2"));
        FlexContext.setThreadLocalSession(null);

        // cy then conflict; the conflict's DataSyncException ends the batch with an ErrorMessage
        // as its last result.
        Object[] results = (Object[])send(batch(7, new Object[] {msg("contacts", 0, contact(0, "cy"), "c1"), msg("contacts", 0, contact(0, "conflict"), "c1")})).getBody();
        assertTrue(results[results.length - 1] instanceof ErrorMessage);
        assertEquals(Collections.singletonList("rollback"), TX_EVENTS.subList(TX_EVENTS.size() - 1, TX_EVENTS.size()));
        assertTrue(!TX_EVENTS.contains("commit"));
        // The transaction rolled back, so cy's create was never pushed.
        assertEquals(0, session.pushed.size());

        send(batch(7, new Object[] {msg("contacts", 0, contact(0, "dee"), "c1")}));
        assertTrue(TX_EVENTS.contains("commit"));
        // A batch without failures commits and pushes a create to c2.
        assertEquals(0, ((DataMessage)session.pushed.get(0)).getOperation());
    }

    @Test
    public void failedBeginAndRollbackOnlyEndTheTransaction()
    {
        PushSession session = new PushSession();
        FlexContext.setThreadLocalSession(session);
        send(msg("contacts", 1, new Object[0], "c2"));
        FlexContext.setThreadLocalSession(null);

        // no UserTransaction can be looked up; the thread still takes the next transaction
        assertEquals("10150", ((ErrorMessage)send(batch(7, new Object[] {msg("contacts", 0, contact(0, "cy"), "c1")}))).faultCode);
        send(batch(5, new Object[] {msg("contacts", 0, contact(0, "veto"), "c1")}));
        assertEquals(0, session.pushed.size()); // the assembler marked the transaction rollback only
        send(batch(5, new Object[] {msg("contacts", 0, contact(0, "dee"), "c1")}));
        // dee's push is the first one, confirming veto's batch pushed nothing.
        assertEquals("dee", ((Contact)((DataMessage)session.pushed.get(0)).getBody()).getName());
    }

    @Test
    public void sendToARefusedSubtopicFails()
    {
        DataMessage refused = msg("secured", 11, contact(0, "cy"), "c1");
        refused.setHeader("DSSubtopic", "private");
        // Refused sends never reach createItem: if cy were created, the store would hold five
        // names.
        assertTrue(send(refused) instanceof ErrorMessage);
        DataMessage allowed = msg("secured", 11, contact(0, "dee"), "c1");
        allowed.setHeader("DSSubtopic", new Object[] {"public"});
        assertTrue(!(send(allowed) instanceof ErrorMessage));
        // dee gets id 4 and comes last in id order.
        assertEquals(Arrays.asList(new String[] {"ann", "bob", "bea", "dee"}), names());
    }

    /**
     * Contact names in id order, from the TreeMap.
     */
    List names()
    {
        List names = new ArrayList();
        for (Iterator it = STORE.values().iterator(); it.hasNext();)
            names.add(((Contact)it.next()).getName());
        return names;
    }

    @Test
    public void errorsComeBackWithTheirCodes()
    {
        // Unknown destination gives 10001, a throwing fill 10511, and a batch whose create throws
        // IllegalArgumentException 10500.
        assertEquals("10001", ((ErrorMessage)send(msg("nowhere", 1, new Object[0], "c1"))).faultCode);
        assertEquals("10511", ((ErrorMessage)send(msg("contacts", 1, new Object[] {"boom"}, "c1"))).faultCode);
        assertEquals("10500", ((ErrorMessage)send(batch(5, new Object[] {msg("contacts", 0, contact(0, "fail"), "c1")}))).faultCode);
        DataServiceTransaction dtx = DataServiceTransaction.begin(false);
        try
        {
            dtx.createItem("nowhere", contact(9, "x"));
            fail("no error");
        }
        catch (DataServiceException e)
        {
            // A transaction's createItem on an unknown destination throws DataServiceException
            // whose error message has fault code "0".
            assertEquals("0", e.createErrorMessage().faultCode);
        }
        finally
        {
            // Runs whether or not the exception came, so the test's transaction always ends.
            dtx.rollback();
        }
    }
}
