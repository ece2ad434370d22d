package flex.compiler.linker;

import flex.compiler.reflect.Definition;

import java.util.Iterator;

/**
 * Helper class for Exporter.exportSymbol().  The context consists of
 * a definition, and an iterator of the symbols in the definition's requirement
 * list.  
 */
class Context
{
    Definition definition;
    /**
     * Starts as the definition's requirement iterator; exportSymbol replaces it with the list of
     * referencing symbols once soft is set.
     */
    Iterator iterator;

    Context(Definition d)
    {
        definition = d;
        iterator = d.getRequirementIterator();
    }

    /*
     *  Set once this context has hit the end of the requirement list,
     *  after which it iterates over the symbols that require it instead.
     */
    boolean soft = false;
}
