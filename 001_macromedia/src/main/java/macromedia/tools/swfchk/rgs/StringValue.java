/*
 * Wraps a mutable string that acts both as a script value and as a container: integer keys read
 * single characters, add appends, and put overwrites characters in place. Text that does not parse
 * as an integer converts to 0, and an identifier prints without quotes.
 */
package macromedia.tools.swfchk.rgs;

import java.util.Iterator;

public class StringValue extends Value implements Atom.Container
{
    String value;
    boolean identifier = false;

    public StringValue(String v, boolean identifier)
    {
        value = v;
        this.identifier = identifier;
    }

    public String stringValue()
    {
        return value;
    }

    public String toString()
    {
        // Newlines print as tildes so the text stays on one line.
        String copy = value.replace('\n', '~');
        if (identifier)
            return copy;
        else
            return "\"" + copy + "\"";
    }

    public int integerValue()
    {
        int result = 0;
        try
        {
        result = Integer.parseInt(value);
        }
        catch (Exception e)
        {
            // not a number: the value counts as 0
        }

        return result;
    }

    public Atom get(Atom key)
    {
        if (!(key instanceof Value))
            return new NullValue();

        int i = ((Value) key).integerValue();
        // Out-of-range indexes read as an empty string, e.g. "abc" with key 5 gives "".
        if (i < 0 || i >= value.length())
            return new StringValue("", false);
        else
        {
            return new StringValue(String.valueOf(value.charAt(i)), false);
        }
    }

    public void add(Atom val)
    {
        // Other string values contribute their raw text; any other atom contributes its printed
        // form.
        String s = null;
        if (val instanceof StringValue)
        {
            s = ((Value) val).stringValue();
        }
        else
            s = val.toString();

        value = value + s;
    }

    public void put(Atom key, Atom val)
    {
        String s;
        if (val instanceof Value)
            s = ((Value) val).stringValue();
        else
            s = val.toString();

        if (key instanceof IntegerValue)
        {
            int index = ((IntegerValue) key).integerValue();
            // Indexes outside the current string leave it unchanged, so an integer put cannot
            // start at the end.
            if (index < 0 || index >= value.length())
                return;

            // Overwrites s.length() characters starting at index, e.g. "hello", index 1, "XY"
            // gives "hXYlo"; text running past the end extends the string, e.g. index 3, "XYZ"
            // gives "helXYZ".
            String result = value.substring(0, index) + s;
            if (value.length() > index + s.length())
                result += value.substring(index + s.length());

            value = result;
        }
        else
        {
            String k;
            if (key instanceof Value)
                k = ((Value) key).stringValue();
            else
                k = key.toString();

            // A non-integer key replaces only the first occurrence of its text, e.g. "abcabc" with
            // key "b" and value "XX" gives "aXXcabc"; absent text changes nothing.
            int index = value.indexOf(k);

            if (index < 0)
                return;

            String result = value.substring(0, index) + s;
            if (value.length() > index + k.length())
                result += value.substring(index + k.length());

            value = result;
        }
    }

    public int size()
    {
        return value.length();
    }

    public Iterator iterator()
    {
        return null;
    }
}
