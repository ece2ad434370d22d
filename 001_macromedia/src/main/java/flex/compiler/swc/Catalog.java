/*
 * Reads a SWC or SWO archive from a stream and defines its contents in a SwcLoader. parse first
 * buffers every zip entry in memory by name and reads catalog.xml. It then loads each
 * implementation SWF into a local symbol table, attaches and parses each class's .asi declaration,
 * and records package wildcards. Next it applies the catalog's versions, locations and
 * dependencies to asset and component symbols, merges the local table into the loader's, and
 * defines the components last. The entry map, the local table and the set of loaded
 * implementations are per-instance state, so one Catalog serves one parse.
 */
package flex.compiler.swc;

import flex.compiler.NamespaceResolver;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.SymbolTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a SWC (or SWO) as SwcExporter writes it: the definitions of its
 * implementation SWF, the intrinsic declaration (.asi) of each class, the
 * versions, locations and dependencies that catalog.xml gives each symbol,
 * and its components. All of it is defined in the SwcLoader.
 */
public class Catalog
{
    /**
     * Set (to any value) on a thread to read components' icons as well.
     */
    public static ThreadLocal readIconsLocal = new ThreadLocal();

    /**
     * Entry bytes by zip entry name, filled once by parse and read by every later step.
     */
    private SwcLoader loader;
    private InputStream in;
    private String filename;
    private long lastModified;
    private Map entries = new HashMap();
    /**
     * Definitions collect here and are merged into the loader only after readSymbol has finished
     * with them.
     */
    private SymbolTable locals = new SymbolTable();
    /**
     * Implementation names already loaded, so a SWF that several elements share is loaded once.
     */
    private Set loadedImpls = new HashSet();

    public Catalog(SwcLoader loader, InputStream in, String filename, long lastModified, boolean isDirectory)
    {
        this.loader = loader;
        this.in = in;
        this.filename = filename;
        this.lastModified = lastModified;
    }

    /**
     * Reads an icon into the component.
     */
    public static void setIcon(String iconName, InputStream in, Component component) throws IOException
    {
        try
        {
            // The finally block closes the stream even when setting the name or reading the bytes
            // fails.
            component.setIconName(iconName);
            component.setIcon(toBytes(in));
        }
        finally
        {
            in.close();
        }
    }

    /**
     * @return false when the file holds no catalog or its SWF does not load.
     */
    public boolean parse() throws IOException
    {
        ZipInputStream zip = new ZipInputStream(in);
        try
        {
            // Reading the current entry stops at its end, so each name maps to just that entry's
            // bytes; a repeated name keeps the last copy.
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
                entries.put(e.getName(), toBytes(zip));
        }
        finally
        {
            zip.close();
        }
        byte[] catalogXml = (byte[]) entries.get("catalog.xml");
        // Returning here leaves the loader untouched.
        if (catalogXml == null)
            return false;

        Element root;
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(catalogXml));
            root = doc.getDocumentElement();
        }
        catch (Exception e)
        {
            // Any parser failure becomes an IOException that names the file.
            throw new IOException("Bad catalog.xml in " + filename + ": " + e.getMessage());
        }

        List components = elements(root, "component");
        List assets = elements(root, "asset");
        // The root's implementation loads before the components' own, and the first failed load
        // stops the parse with false.
        if (!loadImplementation(root))
            return false;
        for (Iterator i = components.iterator(); i.hasNext(); )
        {
            if (!loadImplementation((Element) i.next()))
                return false;
        }

        // the classes' intrinsic declarations, parsed once every class is known
        List types = new ArrayList();
        for (Iterator i = locals.getDefinitionIterator(); i.hasNext(); )
        {
            Object d = i.next();
            if (d instanceof SwcType)
            {
                SwcType type = (SwcType) d;
                // A class named a.b.C looks for an entry "a.b.C.asi"; classes with no such entry
                // are left unparsed.
                byte[] asi = (byte[]) entries.get(type.getClassName() + ".asi");
                if (asi != null)
                {
                    type.setIntrinsics(new String(asi, "UTF-8"));
                    types.add(type);
                }
            }
        }
        for (Iterator i = types.iterator(); i.hasNext(); )
        {
            SwcType type = (SwcType) i.next();
            type.parseIntrinsics(locals);
            String className = type.getClassName();
            int dot = className.lastIndexOf('.');
            // For a.b.C this records package "a.b" and short name "C"; dot > 0 skips classes with
            // no package.
            if (dot > 0)
                ((String2MapMap) loader.getWildcardMap()).put(className.substring(0, dot), className.substring(dot + 1), className);
        }

        // Assets are looked up by their id, and components by spriteName, which is null under
        // noSymbol so readSymbol skips them.
        for (Iterator i = assets.iterator(); i.hasNext(); )
        {
            Element asset = (Element) i.next();
            readSymbol(asset, asset.getAttribute("id"));
        }
        for (Iterator i = components.iterator(); i.hasNext(); )
        {
            Element component = (Element) i.next();
            readSymbol(component, spriteName(component));
        }

        loader.getSymbolTable().merge(locals);

        // Components are defined only after the merge, so the loader already holds their symbols.
        for (Iterator i = components.iterator(); i.hasNext(); )
            defineComponent((Element) i.next());
        return true;
    }

    /**
     * Loads the implementation SWF (with its debug file) that the element names, once.
     */
    private boolean loadImplementation(Element e) throws IOException
    {
        String impl = e.getAttribute("implementation");
        // getAttribute returns "" for a missing attribute, and such elements load nothing but
        // still succeed; Set.add returns false for a name already loaded.
        if (impl.length() == 0 || !loadedImpls.add(impl))
            return true;
        byte[] swf = (byte[]) entries.get(impl);
        // A named but missing SWF is an IOException, not a false result.
        if (swf == null)
            throw new IOException(filename + " has no " + impl);
        // The debug stream is passed as null when no entry matches the debugFile attribute.
        byte[] swd = (byte[]) entries.get(e.getAttribute("debugFile"));
        return loader.load(new ByteArrayInputStream(swf), swd == null ? null : new ByteArrayInputStream(swd),
                           locals, null, filename, lastModified);
    }

    /**
     * Gives the definition of a symbol its version, location and dependencies.
     */
    private void readSymbol(Element e, String symbol)
    {
        // Symbols the SWF did not define are ignored.
        Definition d = symbol == null ? null : locals.find(symbol);
        if (d == null)
            return;
        if (e.getAttribute("modified").length() > 0)
            d.setVersion(Long.parseLong(e.getAttribute("modified")));
        // A location is expected together with a numeric timestamp attribute.
        if (e.getAttribute("location").length() > 0)
        {
            d.setLocation(e.getAttribute("location"));
            d.setLocationTime(Long.parseLong(e.getAttribute("timestamp")));
        }
        // Only child elements count: include becomes an import, exportAfter a requirement,
        // reference a reference, and other tags are ignored.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element))
                continue;
            String name = ((Element) n).getTagName();
            String id = ((Element) n).getAttribute("id");
            if ("include".equals(name))
                d.addImport(id);
            else if ("exportAfter".equals(name))
                d.addRequirement(id);
            else if ("reference".equals(name))
                d.addReference(id);
        }
    }

    private void defineComponent(Element e) throws IOException
    {
        String id = e.getAttribute("id");
        String className = e.getAttribute("class");
        String uri = null;
        String name = id;
        NamespaceResolver resolver = loader.getNamespaceResolver();
        // Without a class or a resolver, the component has a null uri and takes its id as its
        // name.
        if (className.length() > 0 && resolver != null)
        {
            uri = resolver.getUri(className);
            name = resolver.getComponent(resolver.getQName(className));
        }
        Component c = new Component(uri, name, loader);
        if (className.length() > 0)
            c.setClassName(className);
        c.setSpriteName(spriteName(e));
        // The icon name is set whenever it is given, but its bytes are set only when
        // readIconsLocal holds a value on this thread and the entry exists.
        String icon = e.getAttribute("iconFile");
        if (icon.length() > 0)
        {
            c.setIconName(icon);
            byte[] bytes = (byte[]) entries.get(icon);
            if (readIconsLocal.get() != null && bytes != null)
                c.setIcon(bytes);
        }
        loader.defineComponent(c);
    }

    private static String spriteName(Element component)
    {
        // noSymbol="true" means no sprite; otherwise symbol is used, falling back to id, so
        // id="Box" with no symbol gives "Box".
        if ("true".equals(component.getAttribute("noSymbol")))
            return null;
        String symbol = component.getAttribute("symbol");
        return symbol.length() > 0 ? symbol : component.getAttribute("id");
    }

    /**
     * The elements of that name at any depth.
     */
    private static List elements(Element root, String name)
    {
        List list = new ArrayList();
        // getElementsByTagName searches all descendants in document order, not just direct
        // children.
        NodeList nodes = root.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++)
            list.add(nodes.item(i));
        return list;
    }

    private static byte[] toBytes(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Stops when read returns 0 or -1, copying 8192 bytes at most per pass.
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        return out.toByteArray();
    }
}
