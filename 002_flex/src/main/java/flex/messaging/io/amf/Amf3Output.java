/*
 * Encodes one value per writeObject call into a DataOutputStream, recursing for array elements and
 * object members. Scalars are written inline. Any other value is first looked up in the objects
 * table: if seen before it is written as a reference, otherwise it is registered and written in
 * full by writeComplex. The string, object and trait tables live as long as the instance. So every
 * reference assumes the reader has already decoded, in order, everything this instance wrote
 * before.
 */
package flex.messaging.io.amf;

import flex.messaging.io.amf.serializers.XMLSerializer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Writes values in AMF3: numbers, strings, booleans, dates, byte arrays, arrays (from Java
 * arrays and collections), maps as anonymous dynamic objects (typed when an ASObject has a type)
 * and other objects as typed sealed objects of their bean properties and public fields. A DOM
 * Document goes through the XMLSerializer. Strings, objects and traits are sent once and then
 * referred to.
 */
public class Amf3Output implements ActionMessageOutput
{
    private final DataOutputStream out;
    /**
     * The table is keyed by string equality, and each value is the index Amf3Input gives that
     * string.
     */
    private final Map strings = new HashMap();
    /**
     * The table is keyed by identity, so only the very same instance is written as a reference,
     * and two equal but distinct lists are both sent in full.
     */
    private final Map objects = new IdentityHashMap();
    /**
     * The map holds two kinds of entry: class name to trait index, and that Integer index to the
     * list of sealed member names.
     */
    private final Map traits = new HashMap();
    /**
     * This counts every inline trait, dynamic ones included, because Amf3Input adds each inline
     * trait to its list.
     */
    private int traitCount;

    public Amf3Output(OutputStream out)
    {
        this.out = out instanceof DataOutputStream ? (DataOutputStream)out : new DataOutputStream(out);
    }

    public void writeObject(Object o) throws IOException
    {
        if (o == null)
        {
            out.writeByte(1);
        }
        else if (o instanceof Boolean)
        {
            out.writeByte(((Boolean)o).booleanValue() ? 3 : 2);
        }
        else if ((o instanceof Integer || o instanceof Short || o instanceof Byte)
                 && ((Number)o).intValue() >= -0x10000000 && ((Number)o).intValue() < 0x10000000)
        {
            // Only an Integer, Short or Byte from -0x10000000 to 0x0FFFFFFF uses the integer
            // marker. Masking keeps the low 29 bits of the two's complement, so -1 goes as
            // 0x1FFFFFFF. Longs, floats and larger ints fall through to a double.
            out.writeByte(4);
            writeU29(((Number)o).intValue() & 0x1FFFFFFF);
        }
        else if (o instanceof Number)
        {
            out.writeByte(5);
            out.writeDouble(((Number)o).doubleValue());
        }
        else if (o instanceof String || o instanceof Character)
        {
            out.writeByte(6);
            writeString(o.toString());
        }
        else if (!writeReference(o))
        {
            // This runs only after writeReference has registered o, so its index is fixed before
            // any nested value is written, in the same order Amf3Input numbers them.
            writeComplex(o);
        }
    }

    /**
     * Writes an XML value (type 0x0B).
     */
    public void writeStringAsXML(String xml) throws IOException
    {
        out.writeByte(11);
        byte[] bytes = xml.getBytes("UTF-8");
        // The low bit is the inline flag, with the UTF-8 byte length above it.
        writeU29(bytes.length << 1 | 1);
        out.write(bytes);
    }

    private void writeComplex(Object o) throws IOException
    {
        if (o instanceof Document)
        {
            new XMLSerializer().writeObject(this, o);
        }
        else if (o instanceof Date)
        {
            out.writeByte(8);
            // The header is 1, inline with no length, since a date always has the same size.
            writeU29(1);
            out.writeDouble(((Date)o).getTime());
        }
        else if (o instanceof byte[])
        {
            out.writeByte(12);
            writeU29(((byte[])o).length << 1 | 1);
            out.write((byte[])o);
        }
        else if (o instanceof Collection || o.getClass().isArray())
        {
            Object[] values = o instanceof Collection ? ((Collection)o).toArray() : toArray(o);
            out.writeByte(9);
            writeU29(values.length << 1 | 1);
            // The empty string ends the named part, which is always empty here, so Amf3Input
            // builds an Object[] of the dense values.
            writeString("");
            for (int i = 0; i < values.length; i++)
                writeObject(values[i]);
        }
        else
        {
            out.writeByte(10);
            String className = ObjectAccess.getClassName(o);
            List names = ObjectAccess.getNames(o);
            boolean dynamic = o instanceof Map;
            // A map is always written as dynamic and never looked up by class name. A non-map
            // whose class name was written before reuses that trait.
            Integer traitRef = dynamic ? null : (Integer)traits.get(className);
            if (traitRef != null)
            {
                writeU29(traitRef.intValue() << 2 | 1);
                // Values are then written in the order of the names stored with the first object
                // of this class, not the names this object reports.
                names = (List)traits.get(traitRef);
            }
            else
            {
                Integer ref = new Integer(traitCount++);
                if (!dynamic)
                {
                    traits.put(className, ref);
                    traits.put(ref, names);
                }
                // For a sealed class with two members this writes 2<<4 | 0x03 = 0x23. A map writes
                // 0x08 | 0x03 = 0x0B with no sealed names, and its entries follow as name/value
                // pairs.
                writeU29((dynamic ? 0 : names.size()) << 4 | (dynamic ? 0x08 : 0) | 0x03);
                writeString(className);
                if (!dynamic)
                {
                    for (int i = 0; i < names.size(); i++)
                        writeString((String)names.get(i));
                }
            }
            for (int i = 0; i < names.size(); i++)
            {
                String name = (String)names.get(i);
                if (dynamic)
                    writeString(name);
                writeObject(ObjectAccess.getValue(o, name));
            }
            // The empty name closes the dynamic members.
            if (dynamic)
                writeString("");
        }
    }

    private boolean writeReference(Object o) throws IOException
    {
        Integer ref = (Integer)objects.get(o);
        if (ref == null)
        {
            objects.put(o, new Integer(objects.size()));
            return false;
        }
        // The marker comes from the same type tests writeComplex uses, so a reference carries the
        // marker of the value it points to. The index is shifted left with the low bit clear.
        out.writeByte(o instanceof Document ? 11 : o instanceof Date ? 8 : o instanceof byte[] ? 12
                      : (o instanceof Collection || o.getClass().isArray()) ? 9 : 10);
        writeU29(ref.intValue() << 1);
        return true;
    }

    private void writeString(String s) throws IOException
    {
        if (s.length() == 0)
        {
            // An empty string is always written inline as length 0 and is never entered in the
            // table.
            writeU29(1);
            return;
        }
        Integer ref = (Integer)strings.get(s);
        if (ref != null)
        {
            writeU29(ref.intValue() << 1);
            return;
        }
        strings.put(s, new Integer(strings.size()));
        byte[] bytes = s.getBytes("UTF-8");
        writeU29(bytes.length << 1 | 1);
        out.write(bytes);
    }

    private void writeU29(int v) throws IOException
    {
        // Each byte holds seven bits with the high bit as a continuation flag, for up to three
        // bytes. Values from 0x200000 up take four bytes, and the last holds 8 bits. For example,
        // 300 is written as 0x82 0x2C.
        if (v < 0x80)
        {
            out.writeByte(v);
        }
        else if (v < 0x4000)
        {
            out.writeByte(v >> 7 & 0x7F | 0x80);
            out.writeByte(v & 0x7F);
        }
        else if (v < 0x200000)
        {
            out.writeByte(v >> 14 & 0x7F | 0x80);
            out.writeByte(v >> 7 & 0x7F | 0x80);
            out.writeByte(v & 0x7F);
        }
        else
        {
            out.writeByte(v >> 22 & 0x7F | 0x80);
            out.writeByte(v >> 15 & 0x7F | 0x80);
            out.writeByte(v >> 8 & 0x7F | 0x80);
            out.writeByte(v & 0xFF);
        }
    }

    static Object[] toArray(Object array)
    {
        // Object arrays are returned as they are, and primitive arrays are boxed element by
        // element through reflection.
        if (array instanceof Object[])
            return (Object[])array;
        List list = new ArrayList();
        for (int i = 0; i < Array.getLength(array); i++)
            list.add(Array.get(array, i));
        return list.toArray();
    }
}
