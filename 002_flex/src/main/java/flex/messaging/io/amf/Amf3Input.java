/*
 * Decodes one AMF3 value per readObject call, recursing for array elements and object members.
 * Three tables track data sent inline before: non-empty strings, complex values (XML, dates, byte
 * arrays, arrays, objects) and traits. A U29 header whose low bit is 0 is a reference, by index
 * into the matching table, instead of inline data. Each complex value enters the objects table
 * before its contents are read. That matches Amf3Output's numbering and lets nested data refer
 * back to its container.
 */
package flex.messaging.io.amf;

import flex.messaging.io.RecoverableSerializationException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads AMF3 values as Amf3Output writes them: arrays without named entries become Object[],
 * others and anonymous objects ASObjects, typed objects instances of the class their alias
 * names (an ASObject of that type when there is no such class), XML a DOM Document. An object
 * whose class can't be made or filled is replaced by a RecoverableSerializationException.
 */
public class Amf3Input
{
    private final DataInputStream in;
    private final List strings = new ArrayList();
    private final List objects = new ArrayList();
    /**
     * Each entry is {class name, String[] sealed member names, Boolean dynamic}, in the order the
     * inline trait headers arrived.
     */
    private final List traits = new ArrayList();

    public Amf3Input(InputStream in)
    {
        this.in = in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream(in);
    }

    public Object readObject() throws IOException
    {
        int type = in.readUnsignedByte();
        switch (type)
        {
        case 0:
        case 1:
            return null;
        case 2:
            return Boolean.FALSE;
        case 3:
            return Boolean.TRUE;
        case 4:
            // This sign-extends the 29-bit integer: 0x1FFFFFFF shifted left 3 and then
            // arithmetically right 3 gives -1, while 0x0FFFFFFF stays positive.
            return new Integer(readU29() << 3 >> 3);
        case 5:
            return new Double(in.readDouble());
        case 6:
            return readString();
        case 7:
        // Both markers are read as a DOM Document. The header is either a reference or the UTF-8
        // byte length shifted left one with the low bit set.
        case 11:
            {
                int ref = readU29();
                if ((ref & 1) == 0)
                    return objects.get(ref >> 1);
                Object doc = parseXML(readUTF(ref >> 1));
                objects.add(doc);
                return doc;
            }
        case 8:
            {
                int ref = readU29();
                if ((ref & 1) == 0)
                    return objects.get(ref >> 1);
                // The inline header carries no length, since the value is always the milliseconds
                // as a double.
                Date date = new Date((long)in.readDouble());
                objects.add(date);
                return date;
            }
        case 9:
            return readArray();
        case 10:
            return readScriptObject();
        case 12:
            {
                int ref = readU29();
                if ((ref & 1) == 0)
                    return objects.get(ref >> 1);
                byte[] bytes = new byte[checkLength(ref >> 1)];
                in.readFully(bytes);
                objects.add(bytes);
                return bytes;
            }
        default:
            throw new IOException("Unknown AMF3 type " + type);
        }
    }

    private Object readArray() throws IOException
    {
        int ref = readU29();
        if ((ref & 1) == 0)
            return objects.get(ref >> 1);
        int count = checkLength(ref >> 1);
        int index = objects.size();
        // A placeholder holds this array's index while its contents are read, since they may refer
        // back to it. It is replaced by the ASObject or Object[] once the shape is known.
        objects.add(null);
        ASObject named = null;
        for (String name = readString(); name.length() > 0; name = readString())
        {
            if (named == null)
            {
                named = new ASObject();
                objects.set(index, named);
            }
            // Named entries come first, up to an empty name. Any one of them turns the whole array
            // into an ASObject, whose dense elements follow under Integer keys 0 to count-1.
            named.put(name, readObject());
        }
        if (named != null)
        {
            for (int i = 0; i < count; i++)
                named.put(new Integer(i), readObject());
            return named;
        }
        Object[] values = new Object[count];
        objects.set(index, values);
        for (int i = 0; i < count; i++)
            values[i] = readObject();
        return values;
    }

    private Object readScriptObject() throws IOException
    {
        int ref = readU29();
        if ((ref & 1) == 0)
            return objects.get(ref >> 1);
        Object[] trait;
        // After the inline bit, a clear bit 1 means a trait reference at index ref>>2. Otherwise
        // bit 2 marks externalizable, bit 3 dynamic, and ref>>4 is the sealed member count. So
        // Amf3Output's header 0x23 is an inline sealed trait with two members, and 0x0B an inline
        // dynamic trait with none.
        if ((ref & 2) == 0)
        {
            trait = (Object[])traits.get(ref >> 2);
        }
        else
        {
            if ((ref & 4) != 0)
                throw new IOException("Externalizable objects are not supported");
            String className = readString();
            String[] names = new String[checkLength(ref >> 4)];
            for (int i = 0; i < names.length; i++)
                names[i] = readString();
            trait = new Object[] {className, names, Boolean.valueOf((ref & 8) != 0)};
            // Every inline trait is stored, dynamic ones included, so the indices match
            // Amf3Output's traitCount.
            traits.add(trait);
        }
        Object o = ObjectAccess.newInstance((String)trait[0]);
        RecoverableSerializationException failure = null;
        if (o instanceof RecoverableSerializationException)
        {
            failure = (RecoverableSerializationException)o;
            o = new ASObject();
        }
        // The object is registered before its members are read, so a member can refer back to it.
        // The table keeps o even when the failure is returned.
        objects.add(o);
        String[] names = (String[])trait[1];
        // Sealed values arrive in trait order with no names on the wire. A dynamic object's named
        // values then follow until an empty name.
        for (int i = 0; i < names.length; i++)
            failure = set(o, names[i], readObject(), failure);
        if (((Boolean)trait[2]).booleanValue())
        {
            for (String name = readString(); name.length() > 0; name = readString())
                failure = set(o, name, readObject(), failure);
        }
        return failure != null ? failure : o;
    }

    private static RecoverableSerializationException set(Object o, String name, Object value, RecoverableSerializationException failure)
    {
        RecoverableSerializationException e = ObjectAccess.setValue(o, name, value);
        // This keeps the first failure seen for the object and drops later ones, while reading
        // goes on.
        return failure != null ? failure : e;
    }

    private String readString() throws IOException
    {
        int ref = readU29();
        if ((ref & 1) == 0)
            return (String)strings.get(ref >> 1);
        String s = readUTF(ref >> 1);
        // Empty strings are never entered in the table, just as Amf3Output always writes them
        // inline. Otherwise the string indices of the two sides would drift apart.
        if (s.length() > 0)
            strings.add(s);
        return s;
    }

    private String readUTF(int length) throws IOException
    {
        byte[] bytes = new byte[checkLength(length)];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    private int readU29() throws IOException
    {
        int result = 0;
        // Up to three bytes give 7 bits each while their high bit is set, and a fourth byte adds
        // all 8 bits, for 29 bits at most. For example, the bytes 0x82 0x2C decode as 2<<7 | 0x2C
        // = 300.
        for (int i = 0; i < 3; i++)
        {
            int b = in.readUnsignedByte();
            if ((b & 0x80) == 0)
                return result << 7 | b;
            result = result << 7 | (b & 0x7F);
        }
        return result << 8 | in.readUnsignedByte();
    }

    static Object parseXML(String xml) throws IOException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // The parser is namespace-aware and set to refuse any document with a DOCTYPE
            // declaration. Any failure, including a parser that rejects this feature, becomes an
            // IOException carrying only the message text.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        }
        catch (Exception e)
        {
            throw new IOException("Can't read XML: " + e);
        }
    }

    /**
     * A length or count read from the input, checked against the bytes left.
     */
    private int checkLength(int length) throws IOException
    {
        // A length is refused when it is negative or larger than in.available(), before an array
        // of that size is allocated.
        if (length < 0 || length > in.available())
            throw new IOException("Length " + length + " runs past the end of the data");
        return length;
    }
}
