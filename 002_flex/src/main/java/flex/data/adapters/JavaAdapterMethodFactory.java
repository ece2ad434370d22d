/*
 * Turns the method entries of a destination's server configuration into reflective Methods on the
 * assembler class, wrapped in the adapter's QueryMethod, FillMethod and GetMethod inner objects.
 * setAssemblerClass must be called before any generate method, because every lookup, class load
 * and error reads assemblerClass. The ConfigMap methods walk the configuration and pass each
 * entry's name and params to the name-based methods. Those resolve through setMethod, which uses
 * exact types when params is given, or through findMethod, which matches by name and assignable
 * types and demands a single match.
 */
package flex.data.adapters;

import flex.messaging.config.ConfigMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Finds the assembler methods named in the configuration ("server/count-method",
 * "fill-method", "get-method", "sync-method"). A method is given by "name" and, when the
 * name is overloaded, by "params", a comma separated list of parameter types (primitive
 * names, class names, or simple names of java.lang and java.util classes). A missing method
 * is reported with code 10515, an ambiguous one with 10516, an unknown type with 10517.
 */
public class JavaAdapterMethodFactory implements JavaAdapterConstants
{
    /**
     * Class.forName does not load primitive types, so parseTypes matches these names first: "int"
     * gives int.class, not Integer.
     */
    private static final Class[] PRIMITIVES = {int.class, long.class, double.class, float.class, short.class, byte.class, char.class, boolean.class};

    private final JavaAdapter adapter;
    private Class assemblerClass;

    public JavaAdapterMethodFactory(JavaAdapter adapter)
    {
        this.adapter = adapter;
    }

    public Class getAssemblerClass()
    {
        return assemblerClass;
    }

    public void setAssemblerClass(Class assemblerClass)
    {
        this.assemblerClass = assemblerClass;
    }

    public JavaAdapter.QueryMethod generateCountMethod(String name, String params)
    {
        JavaAdapter.QueryMethod qm = adapter.new QueryMethod();
        setMethod(qm, name, params, true);
        return qm;
    }

    /**
     * @param fillContainsName the method (Object[] fillParameters, Object item) returning
     *        Boolean that tells whether an item belongs to the fill, or null
     */
    public JavaAdapter.FillMethod generateFillMethod(String name, String params, boolean autoRefresh, boolean ordered, String fillContainsName)
    {
        JavaAdapter.FillMethod fm = adapter.new FillMethod();
        setMethod(fm, name, params, true);
        fm.setAutoRefresh(autoRefresh);
        fm.setOrdered(ordered);
        // The match is by assignability, so a method declared (Object, Object) also fits
        // (Object[], Object). A missing or ambiguous method throws.
        if (fillContainsName != null)
            fm.setFillContains(findMethod(fillContainsName, new Class[] {Object[].class, Object.class}));
        return fm;
    }

    public JavaAdapter.GetMethod generateGetMethod(String name)
    {
        JavaAdapter.GetMethod gm = adapter.new GetMethod();
        gm.setName(name);
        // Any one-parameter method whose parameter accepts a Map fits, for example getItem(Map) or
        // getItem(Object).
        gm.setMethod(findMethod(name, new Class[] {java.util.Map.class}));
        return gm;
    }

    /**
     * The method (List changes) the adapter hands the batched changes to.
     */
    public Method generateSyncMethod(String name)
    {
        return findMethod(name, new Class[] {List.class});
    }

    public List generateCountMethods(ConfigMap server)
    {
        List methods = new ArrayList();
        // An empty list is passed as the default for the entries. Each entry is cast to ConfigMap.
        for (Iterator it = server.getPropertyAsList(COUNT_METHOD, new ArrayList()).iterator(); it.hasNext();)
        {
            ConfigMap m = (ConfigMap)it.next();
            methods.add(generateCountMethod(m.getPropertyAsString("name", null), m.getPropertyAsString("params", null)));
        }
        return methods;
    }

    public List generateFillMethods(ConfigMap server)
    {
        List methods = new ArrayList();
        for (Iterator it = server.getPropertyAsList(FILL_METHOD, new ArrayList()).iterator(); it.hasNext();)
        {
            ConfigMap m = (ConfigMap)it.next();
            ConfigMap contains = m.getPropertyAsMap("fill-contains-method", null);
            // auto-refresh and ordered default to true.
            methods.add(generateFillMethod(m.getPropertyAsString("name", null), m.getPropertyAsString("params", null),
                    m.getPropertyAsBoolean("auto-refresh", true), m.getPropertyAsBoolean("ordered", true),
                    contains == null ? null : contains.getPropertyAsString("name", null)));
        }
        return methods;
    }

    /**
     * The paged form of each configured fill method: its parameters followed by (int startIndex,
     * int count). A fill method without a paged form gets a FillMethod without a method.
     */
    public List generatePagedFillMethods(ConfigMap server)
    {
        List methods = new ArrayList();
        for (Iterator it = server.getPropertyAsList(FILL_METHOD, new ArrayList()).iterator(); it.hasNext();)
        {
            ConfigMap m = (ConfigMap)it.next();
            String params = m.getPropertyAsString("params", null);
            JavaAdapter.FillMethod fm = adapter.new FillMethod();
            // Example: params "String,int" becomes "String,int,int,int", and null or "" becomes
            // "int,int". required is false, so a missing paged method leaves the FillMethod
            // without one. An unknown type still throws 10517.
            setMethod(fm, m.getPropertyAsString("name", null), params == null || params.length() == 0 ? "int,int" : params + ",int,int", false);
            methods.add(fm);
        }
        return methods;
    }

    public JavaAdapter.GetMethod generateGetMethod(ConfigMap server)
    {
        ConfigMap m = server.getPropertyAsMap(GET_METHOD, null);
        // A destination without a get-method entry gets null, not an error.
        return m == null ? null : generateGetMethod(m.getPropertyAsString("name", null));
    }

    public Method generateSyncMethod(ConfigMap server)
    {
        ConfigMap m = server.getPropertyAsMap(SYNC_METHOD, null);
        return m == null ? null : generateSyncMethod(m.getPropertyAsString("name", null));
    }

    private void setMethod(JavaAdapter.QueryMethod qm, String name, String params, boolean required)
    {
        qm.setName(name);
        // With params, Class.getMethod needs the exact declared types and sees only public
        // methods. The parsed types are stored as arg types even when no method is found.
        if (params != null)
        {
            List types = parseTypes(params);
            qm.setArgTypes(types);
            try
            {
                qm.setMethod(assemblerClass.getMethod(name, (Class[])types.toArray(new Class[types.size()])));
            }
            catch (NoSuchMethodException e)
            {
                if (required)
                    throw error(10515, name, types);
            }
        }
        else
        {
            // Without params, the name alone must single out one public method, and its declared
            // parameter types become the arg types. findMethod throws rather than return null.
            Method m = findMethod(name, null);
            List types = new ArrayList();
            Class[] pt = m.getParameterTypes();
            for (int i = 0; i < pt.length; i++)
                types.add(pt[i]);
            qm.setArgTypes(types);
            qm.setMethod(m);
        }
    }

    /**
     * The public method with the name whose parameters take the given types (any parameters
     * when types is null); it must be the only one.
     */
    private Method findMethod(String name, Class[] types)
    {
        Method found = null;
        // getMethods covers public methods, inherited ones included.
        Method[] methods = assemblerClass.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            if (!methods[i].getName().equals(name))
                continue;
            Class[] pt = methods[i].getParameterTypes();
            if (types != null)
            {
                if (pt.length != types.length)
                    continue;
                boolean fits = true;
                for (int j = 0; j < pt.length && fits; j++)
                    fits = pt[j].isAssignableFrom(types[j]);
                if (!fits)
                    continue;
            }
            // A second fitting method throws 10516 at once, with no preference between matches.
            if (found != null)
                throw error(10516, name, null);
            found = methods[i];
        }
        if (found == null)
            throw error(10515, name, types == null ? null : java.util.Arrays.asList(types));
        return found;
    }

    private List parseTypes(String params)
    {
        List types = new ArrayList();
        StringTokenizer st = new StringTokenizer(params, ",");
        while (st.hasMoreTokens())
        {
            // Tokens are trimmed, so "String, int" works.
            String type = st.nextToken().trim();
            Class c = null;
            for (int i = 0; i < PRIMITIVES.length && c == null; i++)
            {
                if (PRIMITIVES[i].getName().equals(type))
                    c = PRIMITIVES[i];
            }
            // A name without a dot tries java.lang, then java.util, then the bare name. "String"
            // gives java.lang.String and "List" gives java.util.List. A dotted name goes straight
            // to loadClass.
            if (c == null && type.indexOf('.') < 0)
                c = loadClass("java.lang." + type);
            if (c == null && type.indexOf('.') < 0)
                c = loadClass("java.util." + type);
            if (c == null)
                c = loadClass(type);
            if (c == null)
                throw error(10517, type, null);
            types.add(c);
        }
        return types;
    }

    private Class loadClass(String name)
    {
        try
        {
            // Loads without initializing, through the assembler's class loader, so any type the
            // assembler can see resolves. ClassNotFoundException becomes null, so the caller can
            // try its next guess.
            return Class.forName(name, false, assemblerClass.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }

    private AdapterException error(int code, String name, List types)
    {
        AdapterException ae = new AdapterException();
        // The message arguments are the method or type name, the assembler class name and the
        // types, which may be null.
        ae.setMessage(code, new Object[] {name, assemblerClass.getName(), types});
        return ae;
    }
}
