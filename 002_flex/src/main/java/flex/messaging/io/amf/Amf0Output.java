/*
 * Encodes one value per writeObject call into a DataOutputStream, choosing the marker by the first
 * type test that matches and recursing for array elements and object members. It keeps no
 * reference table, so an object reached twice is written out twice. In AVM+ mode each call builds
 * a new Amf3Output. Its string, object and trait references are therefore shared within one value
 * but not across calls.
 */
package flex.messaging.io.amf;

import flex.messaging.io.amf.serializers.XMLSerializer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Writes values in AMF0: numbers, booleans, strings, dates, arrays (from Java arrays and
 * collections), maps as anonymous objects (typed when an ASObject has a type), other objects as
 * typed objects of their bean properties and public fields, and a DOM Document through the
 * XMLSerializer. After setAvmPlus(true) each value is written in AMF3 behind the AMF0 marker
 * that switches to it.
 */
public class Amf0Output implements ActionMessageOutput
{
    private final DataOutputStream out;
    private boolean avmPlus;

    public Amf0Output(OutputStream out)
    {
        this.out = new DataOutputStream(out);
    }

    public void setAvmPlus(boolean value)
    {
        avmPlus = value;
    }

    public void writeObject(Object o) throws IOException
    {
        if (avmPlus)
        {
            // Every value, null included, goes as marker 17 followed by its AMF3 encoding.
            out.writeByte(17);
            new Amf3Output(out).writeObject(o);
        }
        else if (o == null)
        {
            out.writeByte(5);
        }
        else if (o instanceof Number)
        {
            out.writeByte(0);
            // Any Number is sent as a double, so an Integer 5 arrives as 5.0.
            out.writeDouble(((Number)o).doubleValue());
        }
        else if (o instanceof Boolean)
        {
            out.writeByte(1);
            out.writeBoolean(((Boolean)o).booleanValue());
        }
        else if (o instanceof String || o instanceof Character)
        {
            byte[] bytes = o.toString().getBytes("UTF-8");
            // The short form's length is an unsigned 16-bit count of UTF-8 bytes, so up to 65535
            // bytes use it and longer text uses marker 12 with a 32-bit length. For example, 40000
            // 'é' characters take 80000 bytes and go as a long string.
            if (bytes.length <= 0xFFFF)
            {
                out.writeByte(2);
                out.writeShort(bytes.length);
            }
            else
            {
                out.writeByte(12);
                out.writeInt(bytes.length);
            }
            out.write(bytes);
        }
        else if (o instanceof Date)
        {
            out.writeByte(11);
            out.writeDouble(((Date)o).getTime());
            // A zero two-byte field follows the milliseconds, and Amf0Input reads and drops it.
            out.writeShort(0);
        }
        else if (o instanceof Document)
        {
            new XMLSerializer().writeObject(this, o);
        }
        else if (o instanceof Collection || o.getClass().isArray())
        {
            // Primitive arrays are boxed element by element by Amf3Output.toArray, while
            // collections keep their own iteration order.
            Object[] values = o instanceof Collection ? ((Collection)o).toArray() : Amf3Output.toArray(o);
            out.writeByte(10);
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++)
                writeObject(values[i]);
        }
        else
        {
            String className = ObjectAccess.getClassName(o);
            // An empty class name from ObjectAccess gives an anonymous object. Any other name is
            // written first, as a typed object.
            if (className.length() == 0)
            {
                out.writeByte(3);
            }
            else
            {
                out.writeByte(16);
                writeName(className);
            }
            List names = ObjectAccess.getNames(o);
            for (int i = 0; i < names.size(); i++)
            {
                writeName((String)names.get(i));
                writeObject(ObjectAccess.getValue(o, (String)names.get(i)));
            }
            // The empty name and the end marker close the member list, which Amf0Input.readMembers
            // waits for.
            writeName("");
            out.writeByte(9);
        }
    }

    /**
     * Writes an XML document value (type 0x0F).
     */
    public void writeStringAsXML(String xml) throws IOException
    {
        byte[] bytes = xml.getBytes("UTF-8");
        out.writeByte(15);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private void writeName(String name) throws IOException
    {
        byte[] bytes = name.getBytes("UTF-8");
        out.writeShort(bytes.length);
        out.write(bytes);
    }
}
