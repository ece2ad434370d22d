package macromedia.swf.actions;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * Pushes one value: a String, Float, null, UNDEFINED, a register number
 * (Byte), Boolean, Double, Integer, or a constant pool index (Short).
 */
public class Push extends Action
{
    /**
     * The value undefined.
     */
    public static final Object UNDEFINED = new Object()
    {
        public String toString()
        {
            return "undefined";
        }
    };

    public Object value;

    public Push(Object value)
    {
        super(0x96);
        // The value must be one of the types in the class comment, or getTypeCode throws.
        this.value = value;
    }

    /**
     * The SWF push type of a value: 0 string, 1 float, 2 null, 3 undefined,
     * 4 register, 5 boolean, 6 double, 7 integer, 8 and 9 constant pool
     * index of 8 and 16 bits.
     */
    public static int getTypeCode(Object value)
    {
        // null and UNDEFINED are tested first and by identity, because neither matches any
        // instanceof test below.
        if (value == null)
            return 2;
        if (value == UNDEFINED)
            return 3;
        if (value instanceof String)
            return 0;
        if (value instanceof Float)
            return 1;
        if (value instanceof Byte)
            return 4;
        if (value instanceof Boolean)
            return 5;
        if (value instanceof Double)
            return 6;
        if (value instanceof Integer)
            return 7;
        // The Short is read as unsigned. Index 255 gives type 8 and 256 gives type 9, and a
        // negative Short such as -1 reads as 65535, which is type 9.
        if (value instanceof Short)
            return (((Short) value).intValue() & 0xffff) < 256 ? 8 : 9;
        throw new IllegalArgumentException("not a push value: " + value.getClass().getName());
    }

    public void visit(ActionHandler h)
    {
        h.push(this);
    }
}
