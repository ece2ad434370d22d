/*
 * Presents an ordered list of child loaders as a single loader. Lookups for a definition, type,
 * component or source ask each enabled child in list order and return the first non-null answer,
 * so earlier children shadow later ones. Collection methods, such as loaded definitions, component
 * iterators, the symbol table and wildcard matches, instead gather results from every enabled
 * child in order. Disabled children are skipped everywhere. Several lookups also check the
 * thread's message handler after each miss and stop early once it reports a bad class.
 */
package flex.compiler;

import flex.compiler.linker.Loader;
import flex.compiler.parser.ASFile;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.SymbolTable;
import flex.compiler.reflect.Type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import macromedia.util.Assert;

/**
 * A Loader that delegates to an ordered list of child loaders.
 */
public class CompositeLoader extends Loader
{
    /**
     * Ordered children, where list position sets lookup priority. Each entry is cast to Loader on
     * every read, so only Loader instances may be stored here.
     */
    protected ArrayList children = new ArrayList();

    /**
     * Add a new Loader object to this CompositeLoader.
     */
    public void addLoader(Loader child)
    {
        // A null child is rejected here because every loop below calls isEnabled on each entry
        // without a null check.
        Assert.testAssertion(child != null);
        children.add(child);
    }

    // ------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------

    /**
     * @see Loader#getLoadedDefinitions(String path, java.util.List loaded)
     */
    public void getLoadedDefinitions(String exportName, List loaded)
    {
        // Each enabled child appends into the same caller-supplied list, in child order, so
        // entries found by more than one child appear more than once.
        for (int i = 0; i < children.size(); i++)
        {
            Loader child = (Loader)children.get(i);
            if ( child.isEnabled() )
            {
                child.getLoadedDefinitions(exportName, loaded);
            }
        }
    }

    /**
     * @see Loader#getDefinition(String path)
     */
    public Definition getDefinition(String exportName)
    {
        // The handler is fetched once per call from the current thread, so the bad-class check
        // below sees what this thread's child lookups reported.
        MessageHandler h = MessageHandler.getThreadLocalMessageHandler();
        Definition d;
        Loader child;
        int size = children.size();
        for (int i = 0; i < size; i++)
        {
            child = (Loader)children.get(i);
            if (!child.isEnabled())
            {
                continue;
            }

            // The first enabled child returning non-null wins. For example, with children A and B
            // and the name only in B, A returns null, the bad-class check passes, and B's
            // definition is returned. If a miss leaves the handler reporting a bad class, the
            // search ends with null instead of trying later children.
            d = child.getDefinition(exportName);
            if (d != null)
            {
                return d;
            }
            
            //if is bad class in current SWC, we should also popup the bad class error.
            if (h.badClassExist())
                return null;
        }
        // Reached when no enabled child knows the name, including an empty child list or one where
        // every child is disabled.
        return null;
    }

    /**
     * @see Loader#getType(String uri, String localName)
     */
    public Type getType(String uri, String localName)
    {
        MessageHandler h = MessageHandler.getThreadLocalMessageHandler();
        Type t;
        Loader child;
        int size = children.size();
        for (int i = 0; i < size; i++)
        {
            child = (Loader)children.get(i);
            if (!child.isEnabled())
            {
                continue;
            }

            // Uses the same first-match order and the same early stop on a reported bad class as
            // getDefinition, keyed by namespace URI and local name.
            t = child.getType(uri, localName);
            if (t != null)
            {
                return t;
            }
                        
            //if is bad class in current SWC, we should also popup the bad class error.
            if (h.badClassExist())
                return null;
        }
        return null;
    }

    /**
     * @see Loader#getComponent(String uri, String localName)
     */
    public Component getComponent(String uri, String localName)
    {
        MessageHandler h = MessageHandler.getThreadLocalMessageHandler();
        Component c;
        Loader child;
        int size = children.size();
        for (int i = 0; i < size; i++)
        {
            child = (Loader)children.get(i);
            if (!child.isEnabled())
            {
                continue;
            }

            // Uses the same first-match order and bad-class early stop as getType.
            c = child.getComponent(uri, localName);
            if (c != null)
            {
                return c;
            }
            
            //if is bad class in current SWC, we should also popup the bad class error.
            if (h.badClassExist())
                return null;
        }
        return null;
    }

    /**
     * @see Loader#getComponentIterator()
     */
    public Iterator getComponentIterator()
    {
        Loader child;
        Iterator ci;
        // Results are collected into a new list, so the returned iterator walks a snapshot of
        // every enabled child's components in child order, unaffected by later additions to
        // children.
        LinkedList list = new LinkedList();
        Iterator it;
        for (ci = children.iterator(); ci.hasNext(); )
        {
            child = (Loader)ci.next();
            if (!child.isEnabled())
            {
                continue;
            }

            it = child.getComponentIterator();
            while (it.hasNext())
                list.add(it.next());
        }

        return list.iterator();
    }

    /**
     * @see Loader#getComponentIterator(String[] classnames)
     */
    public Iterator getComponentIterator(String[] classnames)
    {
        Loader child;
        Iterator ci;
        // Uses the same snapshot gathering as the no-argument version, with the class name filter
        // handed unchanged to each child.
        LinkedList list = new LinkedList();
        Iterator it;
        for (ci = children.iterator(); ci.hasNext(); )
        {
            child = (Loader)ci.next();
            if (!child.isEnabled())
            {
                continue;
            }

            it = child.getComponentIterator(classnames);
            while (it.hasNext())
                list.add(it.next());
        }

        return list.iterator();
    }

    /**
     * @see Loader#getSymbolTable()
     */
    public SymbolTable getSymbolTable()
    {
        // Builds a new table on each call by merging each enabled child's table in child order;
        // how clashing entries resolve is left to SymbolTable.merge.
        final SymbolTable symtab = new SymbolTable();

        Loader child;
        for (Iterator it = children.iterator(); it.hasNext(); )
        {
            child = (Loader)it.next();
            if (!child.isEnabled())
            {
                continue;
            }

            symtab.merge(child.getSymbolTable());
        }

        return symtab;
    }

    /**
     * @see Loader#getSource(String className, boolean sourceOnly)
     */
    public ASFile getSource(String className, boolean sourceOnly)
    {
        // Uses the same first-match order and bad-class early stop as the other lookups, with
        // sourceOnly passed through unchanged.
        MessageHandler h = MessageHandler.getThreadLocalMessageHandler();
        ASFile f; 
        Loader child; 
        int size = children.size();
        for (int i = 0; i < size; i++)
        {
            child = (Loader)children.get(i);
            if (!child.isEnabled())
            {
                continue;
            }

            f = child.getSource(className, sourceOnly);
            if (f != null)
            {
                return f; 
            }
            //if is bad class in current SWC, we should also popup the bad class error.
            if (h.badClassExist())
                return null; 
        }
        return null;
    }

    /**
     * See if we have a definition with the className.
     */
    protected boolean hasClassName(String className)
    { 
        // Returns true as soon as any enabled child's getClassName reports the name. Unlike the
        // lookups above, it never consults the message handler.
        int size = children.size();
        for (int i = 0; i < size; i++)
        {
            Loader child = (Loader)children.get(i);
            if (!child.isEnabled())
            {
                continue;
            }

            boolean result = child.getClassName(className);
            if (result)
                return true;
        }
        return false;
    }

    /**
     * See if we have a definition with the given package name.
     */
    public boolean hasPackageName(String packageName)
    { 
        // Returns true on the first enabled child that knows the package, and false when none
        // does.
        int size = children.size();
        for (int i = 0; i < size; i++)
        {
            Loader child = (Loader)children.get(i);
            if (!child.isEnabled())
            {
                continue;
            }

            boolean result = child.hasPackageName(packageName);
            if (result)
                return true;
        }
        return false;
    }

    /**
     * Returns the matched class names by given wildcard.
     */
    public void getClassNameByWildcard(String wildcard, Map wildcardMap)
    { 
        // Every enabled child writes into the same caller-owned map, and no child result ends the
        // loop early.
        int size = children.size();
        for (int i = 0; i < size; i++)
        {
            Loader child = (Loader)children.get(i);
            if (!child.isEnabled())
            {
                continue;
            }

            child.getClassNameByWildcard(wildcard, wildcardMap);
        }
    }

    // ------------------------------------------------------------
    // Methods that we don't support
    // ------------------------------------------------------------

    /**
     * @see Loader#define(Definition def)
     */
    public void define(Definition d)
    {
        // Always fails the assertion, so definitions must be made on a child loader rather than on
        // the composite.
        Assert.testAssertion(false, "can't directly define on composite loader");
    }

    /**
     * @see Loader#defineComponent(Component component)
     */
    public void defineComponent(Component component)
    {
        // Always fails the assertion, in the same way as define.
        Assert.testAssertion(false, "can't create components on a composite loader");
    }

    // ------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------
    
    protected boolean contains(Loader loader)
    {
        // Searches recursively: nested composites are descended into, and other children match
        // only by identity (==), not equals. A disabled child, and everything beneath it, is never
        // matched.
        int size = children.size();
        for (int i = 0; i < size; i++)
        {
            Loader l = (Loader)children.get(i);
            if (!l.isEnabled())
            {
                continue;
            }

            boolean result = false;
            if (l instanceof CompositeLoader)
                result = ((CompositeLoader)l).contains(loader);
            else
                result = l == loader;
                
            if (result)
                return true;
        }
        return false;
    }
}
