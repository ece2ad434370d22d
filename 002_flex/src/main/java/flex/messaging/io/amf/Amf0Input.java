/*
 * Decodes one AMF0 value per readObject call from a DataInputStream, recursing for array elements
 * and object members. Each object, ECMA array and strict array is added to the objects list before
 * its contents are read. That lets a reference marker point back to a value still being filled. A
 * value behind the AMF3 switch marker is decoded by a fresh Amf3Input, so its reference tables
 * last only for that one value.
 */
package flex.messaging.io.amf;

import flex.messaging.io.RecoverableSerializationException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads AMF0 values as Amf0Output writes them, and AMF3 values behind the switch marker:
 * objects and ECMA arrays become ASObjects, strict arrays Object[], typed objects instances of
 * the class their alias names (or a RecoverableSerializationException when it can't be made or
 * filled), XML documents DOM Documents.
 */
public class Amf0Input
{
    private final DataInputStream in;
    /**
     * This is the reference table: index n is the n-th object or array this reader met, in the
     * order it was first read.
     */
    private final List objects = new ArrayList();

    public Amf0Input(InputStream in)
    {
        this.in = new DataInputStream(in);
    }

    public Object readObject() throws IOException
    {
        int type = in.readUnsignedByte();
        switch (type)
        {
        case 0:
            return new Double(in.readDouble());
        case 1:
            return Boolean.valueOf(in.readBoolean());
        case 2:
            return readUTF(in.readUnsignedShort());
        case 3:
        case 8:
            {
                // The ECMA array's count is read and dropped, and its members are read up to the
                // empty-name terminator like an anonymous object.
                if (type == 8)
                    in.readInt();
                ASObject aso = new ASObject();
                objects.add(aso);
                return readMembers(aso, null);
            }
        case 5:
        case 6:
            return null;
        case 7:
            // The index is read as an unsigned short. One past the values read so far makes
            // List.get throw IndexOutOfBoundsException.
            return objects.get(in.readUnsignedShort());
        case 10:
            {
                // The array is registered before its elements are read, so nested references can
                // reach it.
                Object[] values = new Object[checkLength(in.readInt())];
                objects.add(values);
                for (int i = 0; i < values.length; i++)
                    values[i] = readObject();
                return values;
            }
        case 11:
            {
                Date date = new Date((long)in.readDouble());
                // This skips the two-byte field after the milliseconds, so the returned Date holds
                // only the milliseconds.
                in.readShort();
                return date;
            }
        case 12:
            return readUTF(in.readInt());
        case 15:
            return Amf3Input.parseXML(readUTF(in.readInt()));
        case 16:
            {
                Object o = ObjectAccess.newInstance(readUTF(in.readUnsignedShort()));
                RecoverableSerializationException failure = null;
                if (o instanceof RecoverableSerializationException)
                {
                    failure = (RecoverableSerializationException)o;
                    // The ASObject only receives the members, which keeps the stream in step, and
                    // readMembers then returns the failure in place of the object.
                    o = new ASObject();
                }
                objects.add(o);
                return readMembers(o, failure);
            }
        case 17:
            return new Amf3Input(in).readObject();
        default:
            throw new IOException("Unknown AMF0 type " + type);
        }
    }

    private Object readMembers(Object o, RecoverableSerializationException failure) throws IOException
    {
        for (String name = readUTF(in.readUnsignedShort()); ; name = readUTF(in.readUnsignedShort()))
        {
            if (name.length() == 0)
            {
                int end = in.readUnsignedByte();
                if (end != 9)
                    throw new IOException("Object end expected, found AMF0 type " + end);
                // Members end with an empty name followed by the end marker, and only then is the
                // object or the first failure returned. The objects list still holds o, so a later
                // reference resolves to the filled object, not the failure.
                return failure != null ? failure : o;
            }
            RecoverableSerializationException e = ObjectAccess.setValue(o, name, readObject());
            // Only the first failed member is kept; reading goes on so the remaining members are
            // consumed.
            if (failure == null)
                failure = e;
        }
    }

    private String readUTF(int length) throws IOException
    {
        byte[] bytes = new byte[checkLength(length)];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    /**
     * A length or count read from the input, checked against the bytes left.
     */
    private int checkLength(int length) throws IOException
    {
        // A length is refused when it is negative or larger than in.available(), which counts
        // bytes readable without blocking. The check runs before an array of that size is
        // allocated.
        if (length < 0 || length > in.available())
            throw new IOException("Length " + length + " runs past the end of the data");
        return length;
    }
}
