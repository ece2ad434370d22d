package flex.compiler.reflect;

import flex.compiler.parser.BuiltinType;
import flex.util.RandomMap;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import macromedia.util.Assert;

/**
 * The symbol table is used to resolve and organize symbols. External symbols can be added and
 * marked as external dependencies.
 * 
 * Interface:
 * <ul>
 * <li>addExternal - Add an external symbol</li>
 * <li>merge - Merge two symbol tables together</li>
 * <li>clear - clear the symbol table</li>
 * <li>define - Add a definition</li>
 * <li>find - Find a definition</li>
 * <li>getNameIterator - Get an iterator of names that map to definitions</li>
 * <li>getDefinitionIterator - Get an iterator of defintions</li>
 * <li>getExternalIterator - Get an iterator of external symbols</li>
 * <li>needsExternal - Returns true if this name is needed externally</li>
 * <li>getExternalSet - Get the Set of external symbolc</li>
 * <li>getUnresolvedIterator - Get an iterator of symbols that are unresolved</li>
 * <li>referenceCycles - Find any reference cycles</li>
 * <li>requirementCycles - Find any requirement cycles</li>
 * <li>report - Produce a text report of the symbol table</li>
 * <li>dot - Produce a .dot file for the entire symbol graph</li>
 * </ul>
 * 
 * Notes:
 * <ul>
 * <li>unresolved symbols include the external symbols, so no need to add both.</li>
 * </ul>
 */
public class SymbolTable
{
    /**
     * the symbol table
     */
    private Map table;

    /**
     * a list of all the external dependencies
     */
    private HashSet external = new HashSet();

    /**
     * The backing map depends on the assert switch: a RandomMap when assertions are enabled,
     * otherwise a TreeMap, whose iterators return names in sorted order.
     */
    public SymbolTable()
    {
        // Iteration order of names and definitions therefore differs between the two modes, so
        // code that reads these iterators must not rely on a particular order when assertions are
        // on.
        if (Assert.enableAssert)
            table = new RandomMap();
        else
            table = new TreeMap();
    }

    /**
     * add an external symbol
     * 
     * @param extern - the symbol name
     */
    public void addExternal(String extern)
    {
        // A name that is already defined is never recorded as external, so the external set only
        // ever holds names that have no definition.
        if (!table.containsKey(extern))
            external.add(extern.intern());
    }

    /**
     * merge the two tables together
     * 
     * @param other - the table to merge in
     */
    public void merge(SymbolTable other)
    {
        // Externals are merged before definitions, because each define below removes its name from
        // the external set; the other table's definitions then clear any of its externals that
        // this table now defines.
        Iterator i = other.external.iterator();
        while (i.hasNext())
            addExternal((String)i.next());

        // Each definition goes through define, so a definition already here wins unless the
        // incoming one has a higher priority, or an equal priority and a higher version.
        i = other.getDefinitionIterator();
        while (i.hasNext())
            define((Definition)i.next());
    }

    /*
     * clear the symbol table
     */
    public void clear()
    {
        table.clear();
        external.clear();
    }

    /**
     * define a symbol. If a definition with the same name already exists, it is only replaced
     * when the new definition takes precedence.
     * 
     * @param def - the definition
     * @return - true if the definition was inserted into the table, false if an existing
     *         definition with the same name takes precedence.
     */
    public boolean define(Definition def)
    {
        /* get the name of the definition and put in canonical form to speed up comparison */
        String name = def.getName().intern();
        // This check runs after intern has already been called on the name, so a null name fails
        // earlier, with a NullPointerException.
        Assert.testAssertion(name != null);

        /* check the table */
        Definition current = (Definition)table.get(name);
        // Precedence rule: priority decides first, and version only breaks a tie. For example, a
        // priority 2 version 1 entry replaces a priority 1 version 9 entry, and an equal-priority
        // entry with an equal version is rejected.
        if (current != null)
        {
            // a lower priority never replaces a higher one
            if (def.getPriority() < current.getPriority())
                return false;
            // if equal, then higher versions have precedence
            if (def.getPriority() == current.getPriority() && def.getVersion() <= current.getVersion())
                return false;
        }

        /* insert into the table */
        table.put(name, def);

        /* remove from external list */
        if (external.contains(name))
            external.remove(name);

        // Reaching here means the definition is stored and its name is no longer external.
        return true;
    }

    /**
     * Find a symbol definition based on the name the of the symbol.
     * 
     * @param symbol - the symbol name
     * @return - the definition
     * @note - may return null if the definition isn't in the table.
     */
    public Definition find(String symbol)
    {
        // The symbol is interned to match the interned keys that define stores; a null symbol
        // throws a NullPointerException.
        return (Definition)table.get(symbol.intern());
    }

    /**
     * get the names of the definitions in the table.
     * 
     * @return the iterator of names in the table
     */
    public Iterator getNameIterator()
    {
        return table.keySet().iterator();
    }

    /**
     * get the list of definitions in the table
     * 
     * @return - the iterator of definitions in the table
     */
    public Iterator getDefinitionIterator()
    {
        return table.values().iterator();
    }

    /**
     * get the list of symbols that are external to the symbol table. Defining a symbol removes it
     * from the external set.
     * 
     * @return - an iterator of external symbol names
     */
    public Iterator getExternalIterator()
    {
        // This iterator is over the live set, so calling define while iterating can change the set
        // underneath it.
        return external.iterator();
    }

    /**
     * Tells whether <code>name</code> is in the set of external symbols.
     */
    public boolean needsExternal(String name)
    {
        return external.contains(name);
    }

    /**
     * get the list of symbols that are external to the symbol table.
     * 
     * @return - the list of external symbols
     */
    public Set getExternalSet()
    {
        // The live set is returned, not a copy, so changes through it alter this table's external
        // symbols.
        return external;
    }

    /**
     * get the list of symbols that are unresovled from this symbol table. external symbols are, by
     * this definition, unresolved.
     * 
     * @return - the iterator of unresolved symbols
     */
    public Iterator getUnresolvedIterator()
    {
        /* append all unresolved references, requirements, imports, and external symbols */
        Set unresolved = new HashSet();
        // A definition's reference, requirement and import names count as unresolved when the
        // table has no entry for them, even if they are not in the external set.
        unresolved.addAll(external);
        Iterator definitions = getDefinitionIterator();
        while (definitions.hasNext())
        {
            Definition d = (Definition)definitions.next();
            Iterator r0 = d.getReferenceIterator();
            Iterator r1 = d.getRequirementIterator();
            Iterator r2 = d.getImportIterator();
            // All three kinds of dependency are handled the same way here; a name repeated across
            // them appears only once, because the result is a set.
            Iterator[] requirements = {r0, r1, r2,};
            for (int i = 0; i < requirements.length; i++)
            {
                Iterator r = requirements[i];
                while (r.hasNext())
                {
                    String requirement = (String)r.next();
                    if (!table.containsKey(requirement))
                        unresolved.add(requirement);
                }
            }
        }

        return unresolved.iterator();
    }

    /**
     * check for cycles within this symbol's references
     * 
     * @return a list of entries of form [ Name, string1, string2, ..., string-n ] forming the
     *         cycle. null if none.
     */
    public List referenceCycles(String symbol)
    {
        Stack context = new Stack();
        context.push(symbol);
        // On success the stack holds the path from the symbol around to the repeated name, and
        // that stack is returned as the cycle list.
        return cycleCheck(context, true) ? context : null;
    }

    /**
     * check for cycles within this symbol's requirements
     * 
     * @return a list of entries of form [ Name, string1, string2, ..., string-n ] forming the
     *         cycle. null if none.
     */
    public List requirementCycles(String symbol)
    {
        Stack context = new Stack();
        context.push(symbol);
        return cycleCheck(context, false) ? context : null;
    }

    /**
     * perform a cycle check beginning with the last entry on the stack.
     * 
     * @param context - context of search
     * @param refs - true if we are looking at references, false for requirements
     * @return - true if successful and stack contains cycle
     */
    private boolean cycleCheck(Stack context, boolean refs)
    {
        // The root is the bottom of the stack, which is the symbol where the search started.
        String root = (String)context.get(0);
        String name = (String)context.peek();
        Definition d = find(name);
        if (d == null)
        {
            // An undefined external name ends this branch without a cycle. An undefined name that
            // is not external fails the assertion; when assertions are off, control falls through
            // with a null d.
            if (needsExternal(name))
                return false;
            Assert.testAssertion(false, name + " not found in the symbol table.");
        }

        Iterator deps = refs ? d.getReferenceIterator() : d.getRequirementIterator();
        while (deps.hasNext())
        {
            String symbol = (String)deps.next();
            // test for a cycle
            if (context.contains(symbol))
            {
                context.push(symbol);
                return true;
            }
            // recurse
            context.push(symbol);
            // The check below is reached only when the name is not already on the stack, and the
            // root is always on the stack, so this test never succeeds.
            if (symbol.equals(root))
                return true;
            if (cycleCheck(context, refs))
                return true;
            // Backtracking: the branch found no cycle, so the stack returns to the current path
            // before the next dependency is tried.
            context.pop();
        }

        return false;
    }

    /**
     * produce a text report of the symbol table
     * 
     * @param w - print a textual representation of the symbol table
     */
    public void report(PrintWriter w)
    {
        Set finished = new HashSet();
        Iterator it = getNameIterator();
        w.println("Symbols:");
        while (it.hasNext())
            reportSymbol(w, (String)it.next(), finished);

        // The unresolved list is printed after the graph and also repeats the external names,
        // because getUnresolvedIterator includes them.
        it = getUnresolvedIterator();
        if (it.hasNext())
        {
            w.println("Unresolved:");
            while (it.hasNext())
                w.println("  " + it.next());
        }
    }

    /**
     * report on a symbol
     * 
     * @param w - print writer
     * @param symbol - the root level symbol to produce a graph
     * @param finished - a set of finished symbols (since each symbol is reported inline, then it
     *        may have been already reported).
     */
    private void reportSymbol(PrintWriter w, String symbol, Set finished)
    {
        /* see if this one is done */
        if (finished.contains(symbol))
            return;

        /* if not defined then just express symbol */
        Definition d = find(symbol);
        if (d == null)
        {
            w.println("  UNDEFINED: " + symbol);
            finished.add(symbol);
            return;
        }

        /* check for cycles */
        List[] cyclelist = {referenceCycles(d.getName()), requirementCycles(d.getName())};
        boolean bad = false;
        for (int i = 0; i < cyclelist.length; i++)
        {
            List cycles = cyclelist[i];
            if (cycles != null)
            {
                bad = true;
                w.print("  " + (i == 0 ? "REFERENCE" : "REQUIREMENT") + " CYCLE: ");
                Iterator c = cycles.iterator();
                while (c.hasNext())
                {
                    String s = (String)c.next();
                    w.print(s);
                    if (c.hasNext())
                        w.print(" -> ");
                }
                w.println();
            }
        }

        /* break the graph if there is a cycle */
        if (!bad)
        {
            Iterator deps = d.getReferenceIterator();
            while (deps.hasNext())
            {
                /* report dependency (undefined ones are reported as such) */
                String dep = (String)deps.next();
                reportSymbol(w, dep, finished);
            }
            // A dependency chain may lead back and print this symbol during the recursion; this
            // check stops it from being printed twice.
            if (finished.contains(symbol))
                return;
        }

        /* print this symbol */
        finished.add(symbol);
        w.print("  " + symbol);
        if (d.getLocation() == null)
            w.print(" (created implicitly, not found in any catalog)");
        else
            w.print(" version " + d.getVersion() + " from " + d.getLocation());
        w.println();
    }

    /**
     * produce a graph in dot format
     * 
     * @param writer - the writer to print the graph to
     */
    public void dot(PrintWriter writer)
    {
        /* write out header */
        Set finished = new HashSet();
        writer.println("digraph symboltable {");
        writer.println("overlap=false;");

        /* iterate through tables */
        Iterator it = getDefinitionIterator();
        while (it.hasNext())
        {
            Definition d = (Definition)it.next();
            dotSymbol(writer, d.getName(), finished);
        }

        /* print footer */
        writer.println("}");
    }

    /**
     * produce a dot graph starting with a given symbol
     * 
     * @param writer - the writer to print the graph to
     * @param symbol - the root symbol
     */
    public void dot(PrintWriter writer, String symbol)
    {
        /* write out header */
        Set finished = new HashSet();
        writer.println("digraph symboltable {");
        writer.println("overlap=false;");

        /* expand from the root symbol */
        dotSymbol(writer, symbol, finished);

        /* print footer */
        writer.println("}");
    }

    /**
     * node string 
     * 
     * @param string - the symbol name
     * @return the string node for use with dot
     */
    private String node(String string)
    {
        // Dot identifiers cannot contain punctuation, so every character that is not a letter or
        // digit becomes an underscore. For example, a.b:C becomes a_b_C, which means distinct
        // names can collapse into the same node id.
        StringBuffer b = new StringBuffer(string);
        for (int i = 0; i < b.length(); i++)
        {
            char c = b.charAt(i);
            if (!Character.isLetterOrDigit(c))
                b.setCharAt(i, '_');
        }
        return b.toString();
    }

    /**
     * produce a dot graph for the subgraph starting at a given symbol
     * 
     * @param w - the writer to print the graph to
     * @param symbol - the symbol to draw
     * @param finished - set of finished nodes
     */
    private void dotSymbol(PrintWriter w, String symbol, Set finished)
    {
        /* get symbol's definition */
        String id = node(symbol);
        Definition d = find(symbol);

        /* if finished, then return */
        if (finished.contains(symbol))
            return;

        /* if not found then express as a dotted grey node */
        if (d == null)
        {
            // This is an undefined symbol, drawn as a grey dotted circle and marked finished so it
            // is emitted only once.
            w.println("N" + id + "[label=\"" + symbol + "\", "
                    + "style=dotted, shape=circle, color=grey]");
            finished.add(symbol);
            return;
        }

        /* node description */
        w.print("N" + id + " [");
        w.print("label=\"" + symbol + "\",");
        w.print("shape=" + (d.isInternal() ? "ellipse" : "box") + ",");
        w.print("style=" + (d.isImplicit() ? "dashed" : "solid") + ",");
        w.print("color=" + (d.isSynthetic() ? "blue" : "black") + ",");
        if (d instanceof BuiltinType)
            w.print("fontcolor=red,");
        else if (d instanceof Type)
            w.print("fontcolor=magenta,");
        else
            w.print("fontcolor=black,");
        w.print("fontsize=8");
        w.println("];");

        /* add to finished nodes */
        finished.add(d.getName());

        /* dot references */
        Iterator deps = d.getReferenceIterator();
        while (deps.hasNext())
        {
            String depName = (String)deps.next();
            Definition dd = find(depName);
            // The node is expanded before the arrow is drawn; edges are printed every time, even
            // to nodes that are already finished.
            dotSymbol(w, depName, finished); // expand node
            w.print("N" + id + " -> N" + node(depName)); // draw arrow
            w.print("[color=green");
            if (dd == null)
                w.print(",style=dashed");
            w.println("]");
        }

        /* dot requirements */
        deps = d.getRequirementIterator();
        while (deps.hasNext())
        {
            String depName = (String)deps.next();
            Definition dd = find(depName);
            dotSymbol(w, depName, finished); // expand node
            w.print("N" + id + " -> N" + node(depName)); // draw arrow
            w.print("[color=red");
            if (dd == null)
                w.print(" ,style=dashed");
            w.println("]");
        }

        /* dot imports */
        deps = d.getImportIterator();
        while (deps.hasNext())
        {
            String depName = (String)deps.next();
            Definition dd = find(depName);

            // An import that is also a reference already has a green edge, so it gets no blue
            // edge.
            if (d.hasReference(depName))
                continue; // omit imports if they are used as a reference

            dotSymbol(w, depName, finished); // expand node
            w.print("N" + id + " -> N" + node(depName)); // draw arrow
            w.print("[color=blue");
            if (dd == null)
                w.print(" ,style=dashed");
            w.println("]");
        }
    }

}
