/*
 * Drives the SQL and Hibernate assemblers through a broker started from a generated configuration,
 * using in-memory HSQLDB databases. Each test builds DataMessages with msg and routes them with
 * BrokerStartTest.send. The operation numbers follow the test's use: 0 create, 1 fill, 2 get, 3
 * update, 4 delete, 5 batch, 9 count. Creates, updates and deletes go in one batch, and the single
 * conflicting reply is picked out by conflict. Every test starts a new broker and stops it
 * afterwards.
 */
package flex.data.assemblers;

import static org.junit.Assert.assertEquals;

import flex.data.messages.DataMessage;
import flex.data.messages.SequencedMessage;
import flex.messaging.BrokerStart;
import flex.messaging.BrokerStartTest;
import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SQL and Hibernate assemblers on destinations of a broker started with BrokerStart, over
 * in-memory HSQLDB databases.
 */
public class AssemblersTest
{
    /** The entity of Book.hbm.xml. */
    public static class Book
    {
        /**
         * Fields match the id, version and title properties the Hibernate tests read and compare.
         */
        private Integer id;
        private Integer version;
        private String title;
        public Integer getId() { return id; }
        public void setId(Integer id) { this.id = id; }
        public Integer getVersion() { return version; }
        public void setVersion(Integer version) { this.version = version; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    MessageBroker broker;
    /**
     * Gives each message a distinct id: m0, m1 and so on.
     */
    int nextId;

    @Before
    public void setUp() throws Exception
    {
        File config = tmp.newFile("services-config.xml");
        FileWriter w = new FileWriter(config);
        // contacts maps each operation to SQL with #param# placeholders. Its update matches on the
        // previous ID and NAME, so a stale previous name changes no row and the test expects a
        // conflict. The quoted 'x#y#' puts # signs inside an SQL literal, and the fill is expected
        // to run with it. books pages by 2 and allows HQL and paging from the database; namedOnly
        // allows neither.
        w.write("<services-config><services><service id='data-service' class='flex.data.DataService'>"
            + "<adapters><adapter-definition id='java' class='flex.data.adapters.JavaAdapter'/></adapters>"
            + "<destination id='contacts'><properties><source>flex.data.assemblers.SQLAssembler</source><scope>application</scope>"
            + "<metadata><identity property='ID'/></metadata><server>"
            + "<database><driver-class>org.hsqldb.jdbcDriver</driver-class><url>jdbc:hsqldb:mem:contacts</url><username>sa</username></database>"
            + "<fill><name>byName</name><sql>SELECT * FROM CONTACT WHERE NAME LIKE #name# AND NAME &lt;&gt; 'x#y#' ORDER BY ID</sql></fill>"
            + "<count><name>byName</name><sql>SELECT COUNT(*) FROM CONTACT WHERE NAME LIKE #name#</sql></count>"
            + "<get-item><sql>SELECT * FROM CONTACT WHERE ID = #ID#</sql></get-item>"
            + "<create-item><sql>INSERT INTO CONTACT (NAME) VALUES (#NAME#)</sql><id-query>CALL IDENTITY()</id-query></create-item>"
            + "<update-item><sql>UPDATE CONTACT SET NAME = #NAME# WHERE ID = #_PREV.ID# AND NAME = #_PREV.NAME#</sql></update-item>"
            + "<delete-item><sql>DELETE FROM CONTACT WHERE ID = #ID#</sql></delete-item></server></properties></destination>"
            + "<destination id='books'><properties><source>flex.data.assemblers.HibernateAssembler</source><scope>application</scope>"
            + "<metadata><identity property='id'/></metadata><network><paging enabled='true' pageSize='2'/></network><server>"
            + "<hibernate-config-file>flex/data/assemblers/hibernate.cfg.xml</hibernate-config-file><hibernate-entity>Book</hibernate-entity>"
            + "<fill-configuration><allow-hql-queries>true</allow-hql-queries><page-queries-from-database>true</page-queries-from-database></fill-configuration>"
            + "</server></properties></destination>"
            + "<destination id='namedOnly'><properties><source>flex.data.assemblers.HibernateAssembler</source><metadata><identity property='id'/></metadata>"
            + "<server><hibernate-config-file>flex/data/assemblers/hibernate.cfg.xml</hibernate-config-file><hibernate-entity>Book</hibernate-entity></server>"
            + "</properties></destination></service></services></services-config>");
        w.close();
        broker = BrokerStart.start(config.getPath());
    }

    @After
    public void tearDown()
    {
        // Stops the broker and clears FlexContext's thread-local objects, so the next test's
        // broker starts without this test's state.
        broker.stop();
        FlexContext.clearThreadLocalObjects();
    }

    DataMessage msg(String dest, int op, Object body, Map identity)
    {
        DataMessage m = new DataMessage();
        m.setDestination(dest);
        m.setOperation(op);
        m.setBody(body);
        m.setIdentity(identity);
        // Every message uses the same client id, c1.
        m.setClientId("c1");
        m.setMessageId("m" + nextId++);
        return m;
    }

    Message send(DataMessage m)
    {
        return BrokerStartTest.send(broker, m);
    }

    /** The replies of a batch (operation 5) of the messages. */
    Object[] batch(String dest, DataMessage[] messages)
    {
        // A batch message carries the messages as its body, and the reply body holds one reply per
        // message, in order.
        return (Object[])send(msg(dest, 5, messages, null)).getBody();
    }

    /** The one error among the replies of a batch, a conflict. */
    static ErrorMessage conflict(Object[] results)
    {
        // Exactly one reply may be an ErrorMessage, and its fault code must be the sync conflict.
        List errors = new ArrayList();
        for (int i = 0; i < results.length; i++)
        {
            if (results[i] instanceof ErrorMessage)
                errors.add(results[i]);
        }
        assertEquals(1, errors.size());
        ErrorMessage conflict = (ErrorMessage)errors.get(0);
        assertEquals("Server.Processing.SyncConflict", conflict.faultCode);
        return conflict;
    }

    static Map map(String key, Object value)
    {
        Map m = new HashMap();
        m.put(key, value);
        return m;
    }

    /**
     * A row map in the shape the SQL assembler returns: an ID and a NAME column.
     */
    static Map contact(Object id, String name)
    {
        Map m = map("NAME", name);
        m.put("ID", id);
        return m;
    }

    @Test
    public void sqlAssemblerFillGetCountCreateUpdateDelete() throws Exception
    {
        // The same named in-memory database the contacts destination uses. The identity starts at
        // 1, so the rows are ann 1, bob 2 and bea 3.
        Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:contacts", "sa", "");
        c.createStatement().execute("CREATE TABLE CONTACT (ID INTEGER GENERATED BY DEFAULT AS IDENTITY (START WITH 1) PRIMARY KEY, NAME VARCHAR(40))");
        for (int i = 0; i < 3; i++)
            c.createStatement().execute("INSERT INTO CONTACT (NAME) VALUES ('" + new String[] {"ann", "bob", "bea"}[i] + "')");
        // 'b%' matches bob and bea, and ORDER BY ID puts bob, with ID 2, first.
        Object[] fill = (Object[])send(msg("contacts", 1, new Object[] {"byName", map("name", "b%")}, null)).getBody();
        assertEquals(2, fill.length);
        assertEquals(contact(new Integer(2), "bob"), fill[0]);
        // '%' matches all three rows, so the count is 3.
        assertEquals(new Integer(3), send(msg("contacts", 9, new Object[] {"byName", map("name", "%")}, null)).getBody());
        Object[] get = (Object[])send(msg("contacts", 2, null, map("ID", new Integer(3)))).getBody();
        assertEquals(contact(new Integer(3), "bea"), get[0]);

        // Creates cy, renames 1 from ann to anna with a matching previous value, and tries to
        // rename 2 with the stale previous name bo while the stored name is bob. It also deletes
        // 3.
        Object[] results = batch("contacts", new DataMessage[] {msg("contacts", 0, map("NAME", "cy"), null),
            msg("contacts", 3, new Object[] {new String[] {"NAME"}, contact(new Integer(1), "ann"), contact(new Integer(1), "anna")}, map("ID", new Integer(1))),
            msg("contacts", 3, new Object[] {new String[] {"NAME"}, contact(new Integer(2), "bo"), contact(new Integer(2), "bobby")}, map("ID", new Integer(2))),
            msg("contacts", 4, contact(new Integer(3), "bea"), map("ID", new Integer(3)))});
        // Rows 1 to 3 already exist, so the identity query returns 4 for the created row.
        assertEquals(map("ID", new Integer(4)), ((DataMessage)results[0]).getIdentity());
        ErrorMessage conflict = conflict(results);
        // The conflict reports the current row, which still reads bob.
        assertEquals(contact(new Integer(2), "bob"), conflict.extendedData.get("serverObject"));
        // 1 is renamed, 2 is unchanged after the conflict, 3 is deleted and 4 is added.
        fill = (Object[])send(msg("contacts", 1, new Object[] {"byName", map("name", "%")}, null)).getBody();
        assertEquals(Arrays.asList(new Object[] {contact(new Integer(1), "anna"), contact(new Integer(2), "bob"), contact(new Integer(4), "cy")}),
            Arrays.asList(fill));
        c.close();
    }

    static Book book(Integer id, Integer version, String title)
    {
        Book b = new Book();
        b.setId(id);
        b.setVersion(version);
        b.setTitle(title);
        return b;
    }

    @Test
    public void hibernateAssemblerFillGetCountCreateUpdateDelete() throws Exception
    {
        // Three creates in one batch get ids 1, 2 and 3, so the third reply's identity is 3.
        Object[] created = batch("books", new DataMessage[] {msg("books", 0, book(null, null, "Emma"), null),
            msg("books", 0, book(null, null, "Ivanhoe"), null), msg("books", 0, book(null, null, "Kim"), null)});
        assertEquals(map("id", new Integer(3)), ((DataMessage)created[2]).getIdentity());

        // With sync off, a page size of 2 and a page index of 1, the fill asks for the second
        // page. Three books leave one, Kim, on it, while the sequence size still reports all 3.
        DataMessage paged = msg("books", 1, new Object[] {"byTitle", Collections.singletonList("%")}, null);
        paged.setHeader("sync", Boolean.FALSE);
        paged.setHeader("pageSize", new Integer(2));
        paged.setHeader("pageIndex", new Integer(1));
        SequencedMessage page = (SequencedMessage)send(paged); // the second page, from the database
        assertEquals(3, page.getSequenceSize());
        assertEquals(1, ((Object[])page.getBody()).length);
        assertEquals("Kim", ((Book)((Object[])page.getBody())[0]).getTitle());
        // The same fill with its body as a List instead of an array gives the same page.
        paged.setBody(new ArrayList(Arrays.asList(new Object[] {"byTitle", Collections.singletonList("%")}))); // as a list
        page = (SequencedMessage)send(paged);
        assertEquals("Kim", ((Book)((Object[])page.getBody())[0]).getTitle());
        // An HQL fill with a named parameter is allowed on books because allow-hql-queries is
        // true.
        Object[] hql = (Object[])send(msg("books", 1, new Object[] {"flex:hql", "from Book b where b.title = :t", map("t", "Kim")}, null)).getBody();
        assertEquals(new Integer(3), ((Book)hql[0]).getId());
        // namedOnly does not allow HQL, so the same kind of fill fails with fault 11201, while a
        // named query with array parameters still returns all three.
        assertEquals("11201", ((ErrorMessage)send(msg("namedOnly", 1, new Object[] {"flex:hql", "from Book"}, null))).faultCode);
        assertEquals(3, ((Object[])send(msg("namedOnly", 1, new Object[] {"byTitle", new Object[] {"%"}}, null)).getBody()).length);
        // A count with no parameters counts all 3 books.
        assertEquals(new Integer(3), send(msg("books", 9, new Object[0], null)).getBody());
        Book emma = (Book)((Object[])send(msg("books", 2, null, map("id", new Integer(1)))).getBody())[0];
        assertEquals("Emma", emma.getTitle());

        Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:books", "sa", "");
        // Changes book 3 directly in the database and raises its version. The client's version 0
        // for book 3 is then stale, while Emma's fetched copy is current.
        c.createStatement().execute("UPDATE BOOK SET TITLE = 'Kim!', VERSION = VERSION + 1 WHERE ID = 3");
        c.close();
        // Updates Emma from the copy read above, updates Kim from the stale copy, and deletes
        // Ivanhoe. Only the Kim update is expected to conflict.
        Object[] results = batch("books", new DataMessage[] {
            msg("books", 3, new Object[] {new String[] {"title"}, emma, book(new Integer(1), new Integer(0), "Emma 2")}, map("id", new Integer(1))),
            msg("books", 3, new Object[] {new String[] {"title"}, book(new Integer(3), new Integer(0), "Kim"), book(new Integer(3), new Integer(0), "Kim 2")}, map("id", new Integer(3))),
            msg("books", 4, book(new Integer(2), new Integer(0), "Ivanhoe"), map("id", new Integer(2)))});
        ErrorMessage conflict = conflict(results);
        assertEquals("Kim!", ((Book)conflict.extendedData.get("serverObject")).getTitle());
        // The conflict names the properties that differ from the server object: title, which the
        // client changed, and version, which the direct update raised.
        assertEquals(Arrays.asList(new String[] {"title", "version"}), conflict.extendedData.get("propertyNames"));
        // Ivanhoe is gone and Kim! is kept. Emma's update raised her version from 0 to 1.
        List all = Arrays.asList((Object[])send(msg("books", 1, new Object[] {"flex:hql", "from Book order by id"}, null)).getBody());
        assertEquals(2, all.size());
        assertEquals("Emma 2", ((Book)all.get(0)).getTitle());
        assertEquals(new Integer(1), ((Book)all.get(0)).getVersion());
    }
}
