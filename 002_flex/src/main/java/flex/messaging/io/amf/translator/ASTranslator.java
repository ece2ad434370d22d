/*
 * Converts a client value to the Java class a caller asks for, or returns it unchanged when no
 * conversion applies. Primitive, numeric, Boolean and String targets go through convertSimple. A
 * Map becomes a new bean of the target class, whose properties are filled by name through the
 * bean's property proxy, recursing for each value so nested maps become nested beans.
 */
package flex.messaging.io.amf.translator;

import flex.messaging.MessageException;
import flex.messaging.io.PropertyProxy;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.io.TypeMarshaller;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;

/**
 * Converts client values to Java types: a map of properties (an untyped object) to a bean of
 * the wanted class, and numbers, strings and booleans to the wanted primitive or wrapper type.
 */
public class ASTranslator implements TypeMarshaller
{
    public Object convert(Object source, Class desiredClass)
    {
        // A null source or target, or a source already of the target class, is returned as is;
        // this also ends the recursion for values that need no change.
        if (source == null || desiredClass == null || desiredClass.isInstance(source))
            return source;
        if (desiredClass.isPrimitive() || Number.class.isAssignableFrom(desiredClass)
                || desiredClass == Boolean.class || desiredClass == String.class)
            return convertSimple(source, desiredClass);
        if (source instanceof Map)
        {
            Object bean;
            try
            {
                bean = desiredClass.newInstance();
            }
            catch (Exception e)
            {
                throw new MessageException("Can't create an instance of " + desiredClass.getName(), e);
            }
            PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(bean);
            for (Iterator it = ((Map)source).entrySet().iterator(); it.hasNext();)
            {
                Map.Entry e = (Map.Entry)it.next();
                String name = String.valueOf(e.getKey());
                // Entries whose name the proxy gives no type for are skipped, so extra map keys
                // are dropped.
                Class type = proxy.getType(bean, name);
                if (type != null)
                    proxy.setValue(bean, name, convert(e.getValue(), type));
            }
            return bean;
        }
        // Any other source comes back unconverted, so the caller may get a value that is not of
        // the desired class.
        return source;
    }

    private Object convertSimple(Object source, Class c)
    {
        if (c == String.class)
            return source.toString();
        // Boolean.valueOf is true only for the text "true" in any case, so the number 1 becomes
        // false.
        if (c == Boolean.class || c == boolean.class)
            return Boolean.valueOf(source.toString());
        if (c == Character.class || c == char.class)
        {
            String s = source.toString();
            // An empty string gives null; a number such as 65 becomes the text "65", so the result
            // is '6'.
            return s.length() == 0 ? null : new Character(s.charAt(0));
        }
        // Non-numbers are parsed as a double, so "12.7" to int gives 12; text that is not a number
        // throws NumberFormatException.
        Number n = source instanceof Number ? (Number)source : Double.valueOf(source.toString());
        if (c == Integer.class || c == int.class)
            return new Integer(n.intValue());
        if (c == Long.class || c == long.class)
            return new Long(n.longValue());
        if (c == Double.class || c == double.class)
            return new Double(n.doubleValue());
        if (c == Float.class || c == float.class)
            return new Float(n.floatValue());
        if (c == Short.class || c == short.class)
            return new Short(n.shortValue());
        if (c == Byte.class || c == byte.class)
            return new Byte(n.byteValue());
        if (c == BigDecimal.class)
            return new BigDecimal(n.toString());
        // Going through BigDecimal lets a Double such as 2.5 become BigInteger 2, where parsing
        // "2.5" directly as an integer would fail.
        if (c == BigInteger.class)
            return new BigDecimal(n.toString()).toBigInteger();
        return source;
    }
}
