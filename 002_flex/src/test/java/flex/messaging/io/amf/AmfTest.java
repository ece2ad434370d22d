/*
 * Round-trips values through Amf0Output and Amf0Input in AMF0 and AMF3 mode and checks what comes
 * back. The cases cover plain values, shared references, DOM documents, byte arrays, typed objects
 * with no usable class, and hex decoding of byte arrays. roundTrip is the common path: all values
 * go into one stream in the chosen mode and are read back in order.
 */
package flex.messaging.io.amf;

import flex.messaging.io.RecoverableSerializationException;
import flex.messaging.io.amfx.serializers.ByteArrayDeserializer;
import flex.messaging.messages.AcknowledgeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import static org.junit.Assert.*;

public class AmfTest
{
    static Object[] roundTrip(Object[] values, boolean amf3) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Amf0Output out = new Amf0Output(bytes);
        // The mode is set before the first write and holds for every value, while Amf0Input gets
        // no such flag and reads each value from the bytes alone.
        out.setAvmPlus(amf3);
        for (int i = 0; i < values.length; i++)
            out.writeObject(values[i]);
        Amf0Input in = new Amf0Input(new ByteArrayInputStream(bytes.toByteArray()));
        Object[] read = new Object[values.length];
        for (int i = 0; i < values.length; i++)
            read[i] = in.readObject();
        return read;
    }

    /** Values, references and DOM documents (through the XMLSerializer) in AMF0 and AMF3. */
    @Test
    public void valuesSurviveBothEncodings() throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("contact")).setTextContent("ann");
        ASObject shared = new ASObject();
        shared.put("name", "ann");
        ASObject o = new ASObject();
        o.put("a", shared);
        o.put("b", shared);
        // 86400000 ms is one day after the epoch.
        o.put("when", new Date(86400000L));
        o.put("small", new Integer(-5));
        // 1 << 29 is 536870912, outside the 29-bit integer range that AMF3 encodes compactly, next
        // to a small negative.
        o.put("big", new Integer(1 << 29));
        // The list holds a repeated string and a null, which must both come back in place.
        o.put("list", Arrays.asList(new Object[] {"x", "x", null, Boolean.TRUE}));
        for (int amf3 = 0; amf3 < 2; amf3++)
        {
            Object[] read = roundTrip(new Object[] {o, doc, new byte[] {1, -1}}, amf3 == 1);
            ASObject r = (ASObject)read[0];
            assertEquals(new Date(86400000L), r.get("when"));
            assertEquals(-5, ((Number)r.get("small")).intValue());
            assertEquals(1 << 29, ((Number)r.get("big")).intValue());
            // The list is read back as an Object array in both modes.
            assertEquals(Arrays.asList(new Object[] {"x", "x", null, Boolean.TRUE}), Arrays.asList((Object[])r.get("list")));
            assertEquals("ann", ((ASObject)r.get("a")).get("name"));
            // Object identity and the byte array are checked only in AMF3 mode.
            if (amf3 == 1)
            {
                assertSame(r.get("a"), r.get("b"));
                assertArrayEquals(new byte[] {1, -1}, (byte[])read[2]);
            }
            assertEquals("ann", ((Document)read[1]).getDocumentElement().getTextContent());
        }
    }

    /** AMF3 trait and object references count anonymous objects' traits and XML documents, as the reader does. */
    @Test
    public void amf3ReferencesAfterAnonymousObjectsAndXml() throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("x"));
        AcknowledgeMessage typed = new AcknowledgeMessage();
        AcknowledgeMessage other = new AcknowledgeMessage();
        other.setBody("bob");
        // The typed message appears twice, after an anonymous object and a document, and its
        // second occurrence must read back as the same object.
        Object[] list = {new ASObject(), doc, typed, other, typed};
        Object[] read = (Object[])roundTrip(new Object[] {Arrays.asList(list)}, true)[0];
        assertEquals("bob", ((AcknowledgeMessage)read[3]).getBody());
        assertSame(read[2], read[4]);
    }

    /** An unknown class is read as a typed ASObject; one that can't be made as an error in its place. */
    @Test
    public void typedObjectsWithoutUsableClass() throws Exception
    {
        for (int amf3 = 0; amf3 < 2; amf3++)
        {
            ASObject unknown = new ASObject();
            // A class name that cannot be found, so the typed ASObject itself comes back.
            unknown.setType("no.such.Type");
            unknown.put("x", "1");
            ASObject abstractType = new ASObject();
            // InputStream exists but is abstract, so no instance can be made from it.
            abstractType.setType("java.io.InputStream");
            abstractType.put("x", "2");
            Object[] read = roundTrip(new Object[] {unknown, abstractType, "after"}, amf3 == 1);
            assertEquals("no.such.Type", ((ASObject)read[0]).getType());
            assertEquals("1", ((ASObject)read[0]).get("x"));
            // The error is returned in place of the value, and reading carries on, as the
            // following "after" string shows.
            assertTrue(read[1] instanceof RecoverableSerializationException);
            assertEquals("after", read[2]);
        }
        // The hex string "0aFF" decodes to the bytes 10 and -1 (0xFF).
        assertArrayEquals(new byte[] {10, -1}, (byte[])new ByteArrayDeserializer().createObject(null, "0aFF"));
    }
}
