package flex.messaging.io.amf;

import flex.messaging.io.PropertyProxy;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.io.RecoverableSerializationException;
import flex.messaging.io.TypeMarshallingContext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the members of the objects the AMF readers and writers carry: the entries
 * of a map, or the bean properties and public fields of a typed object.
 */
class ObjectAccess
{
    /**
     * The names of the members written for the object.
     */
    static List getNames(Object o)
    {
        // Map keys are written by their string form, so a null key is named "null" and keys with
        // equal strings give repeated names.
        if (o instanceof Map)
        {
            List names = new ArrayList();
            for (java.util.Iterator it = ((Map)o).keySet().iterator(); it.hasNext();)
                names.add(String.valueOf(it.next()));
            return names;
        }
        // A throwable is written with its message as the only member.
        if (o instanceof Throwable)
        {
            List names = new ArrayList();
            names.add("message");
            return names;
        }
        // Proxy property names come first. Public fields that are neither static nor transient are
        // added only when no property has that name, so a name is listed once.
        List names = new ArrayList(PropertyProxyRegistry.getProxyAndRegister(o).getPropertyNames(o));
        Field[] fields = o.getClass().getFields();
        for (int i = 0; i < fields.length; i++)
        {
            int mod = fields[i].getModifiers();
            if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !names.contains(fields[i].getName()))
                names.add(fields[i].getName());
        }
        return names;
    }

    /**
     * A public field wins over a property of the same name. Any failure to read the field,
     * including there being no such field, falls back to the proxy.
     */
    static Object getValue(Object o, String name)
    {
        if (o instanceof Map)
            return ((Map)o).get(name);
        if (o instanceof Throwable)
            return ((Throwable)o).getMessage();
        try
        {
            return o.getClass().getField(name).get(o);
        }
        catch (Exception e)
        {
            return PropertyProxyRegistry.getProxyAndRegister(o).getValue(o, name);
        }
    }

    /**
     * The class name an object is written with; an anonymous object has "".
     */
    static String getClassName(Object o)
    {
        if (o instanceof ASObject)
            return ((ASObject)o).getType() == null ? "" : ((ASObject)o).getType();
        if (o instanceof Map || o instanceof Throwable)
            return "";
        return o.getClass().getName();
    }

    /**
     * A new instance of the class the alias names, or an ASObject of that type when there is
     * no such class.
     */
    static Object newInstance(String className)
    {
        ASObject aso = new ASObject();
        // A null or empty alias gives an anonymous ASObject.
        if (className == null || className.length() == 0)
            return aso;
        Class c;
        try
        {
            c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            // A class that can't be found or linked is kept as a typed ASObject, so its members
            // can still be read into it.
            aso.setType(className);
            return aso;
        }
        catch (LinkageError e)
        {
            aso.setType(className);
            return aso;
        }
        try
        {
            return c.newInstance();
        }
        catch (Exception e)
        {
            // Returns the failure object in place of the instance, so callers must check what they
            // get.
            return failure(e);
        }
    }

    /**
     * Sets a member read for the object, converting the value to the member's type; returns the
     * failure to report in the object's place, or null.
     */
    static RecoverableSerializationException setValue(Object o, String name, Object value)
    {
        try
        {
            if (o instanceof Map)
            {
                ((Map)o).put(name, value);
                return null;
            }
            Field field = null;
            try
            {
                field = o.getClass().getField(name);
            }
            catch (NoSuchFieldException e)
            {
            }
            // Static fields are left to the proxy, like names with no public field.
            if (field != null && !Modifier.isStatic(field.getModifiers()))
            {
                field.set(o, TypeMarshallingContext.getTypeMarshaller().convert(value, field.getType()));
                return null;
            }
            PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(o);
            Class type = proxy.getType(o, name);
            // A name the proxy has no type for is dropped without a failure.
            if (type != null)
                proxy.setValue(o, name, TypeMarshallingContext.getTypeMarshaller().convert(value, type));
            return null;
        }
        catch (Exception e)
        {
            // Any failure is handed back rather than thrown, so the rest of the object can still
            // be read.
            return failure(e);
        }
    }

    static RecoverableSerializationException failure(Exception e)
    {
        RecoverableSerializationException rse = new RecoverableSerializationException();
        rse.setMessage(10310, new Object[] {e.toString()});
        rse.setRootCause(e);
        return rse;
    }
}
