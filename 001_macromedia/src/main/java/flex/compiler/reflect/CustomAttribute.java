package flex.compiler.reflect;

import java.util.ArrayList;
import java.util.Iterator;

import macromedia.util.Assert;

/**
 * A MetaData object contains additional metadata about a
 * component, property, event, style or method.
 * It is a map type.
 */
public class CustomAttribute
{
    private String name;
    /**
     * Parallel lists: the key at an index names the value at the same index, and is null for an
     * unnamed value.
     */
    private ArrayList keys = new ArrayList();
    private ArrayList vals = new ArrayList();

    public CustomAttribute( String name )
    {
        this.name = name;
    }

    public CustomAttribute( String name, String unnamedValue )
    {
        this.name = name;
        addParameter(unnamedValue);
    }

    public String getName()
    {
        return name;
    }

    /**
     * Matches the name against values as well as keys, so an unnamed value equal to the name also
     * counts.
     */
    public boolean hasParameter (String attributeName)
    {
        boolean isAttribute = false;
        if (keys.contains(attributeName) || vals.contains(attributeName))
            isAttribute = true;
        return isAttribute;
    }

    /**
     * A repeated key is ignored and the first value is kept.
     */
    public void addParameter( String key, String value )
    {
        Assert.testAssertion (key != null);
        // keys are unique, 
        // so we don't want to add the same one twice
        if (keys.contains(key))
            return;
            
        // in order to facilitate the unique cardinality of the key values,
        // all keynames interned
        keys.add( key.intern() );
        vals.add( value );
    }

    /**
     * Add a value with no key.
     */
    public void addParameter( String value )
    {
        // Unnamed values never collide, so any number may be added; they are reached only by
        // index.
        keys.add( null );
        vals.add( value );
    }

    /**
     * A null name throws, because intern() is called on it.
     */
    public String getParameter( String attr )
    {
        if( ! keys.contains( attr.intern() ) )
            return null;
        int index = keys.indexOf( attr );
        return (String) vals.get( index );
    }

    /**
     * An index past the end yields null rather than throwing.
     */
    public String getParameter( int index )
    {
        String parameter = null;
        if( vals.size() > index )
            parameter = (String) vals.get( index );
        return parameter;
    }

    /**
     * Returns the live list, not a copy, so changes to it change this attribute.
     */
    public ArrayList getParameterValues()
    {
        return vals;
    }

    public String getParameterName( int index )
    {
        String key = null;
        if( keys.size() > index )
            key = (String) keys.get( index );
        return key;
    }

    public ArrayList getParameterNames()
    {
        return keys;
    }

    public int getNumParameters()
    {
        return vals.size();
    }

    public String toString ()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "MetaData [" );
        sb.append( "\n    name = " + name );
        Iterator iter = getParameterNames().iterator();
        Iterator iter2 = getParameterValues().iterator();
        // Both lists always have the same length, so the second iterator never runs out first.
        while (iter.hasNext())
            sb.append( "\n    attribute = [" + iter.next() + " : " + iter2.next() + " ]");
        sb.append( "\n]" );
        return sb.toString();
    }
}
