package flex.compiler.schema;

import flex.compiler.reflect.Component;
import flex.compiler.reflect.Type;
import flex.util.QName;

/**
 * This emits an abstract element named with the _X_ prefix, used as a substitution-group head,
 * and, when the element is not abstract, also a concrete element with the plain name.
 */
public class SchemaElement {
    
    /**
     * create an abstract schema element from a builtin type
     * 
     * @param qname - the namespace and local part
     * @param type - the schema type from which to inherit
     */
    public SchemaElement(SchemaGenerator sg, QName qname, Type type)
	throws SchemaException
    {
	this.sg = sg;
	this.qname = qname;
	// Elements built from a builtin type are always abstract.
	this.isAbstract = true;
	prefix = sg.getPrefix(qname.getNamespaceURI());
	stype = sg.getSchemaType(type.getClassName());
	if (stype == null)
	    throw new SchemaException("error: could not create element " +
		qname.getNamespaceURI() + ":" + qname.getLocalPart());
	// The result is discarded; the call only confirms that a parent lookup works during
	// construction.
	getParentSchemaElement();
    }

    /**
     * create an element
     * 
     * @param sg - the schema generator
     * @param qname - the namespace and local part
     * @param c - the component from which this definition originates.
     */
    public SchemaElement(SchemaGenerator sg, QName qname, Component c)
	throws SchemaException
    {
	this.sg = sg;
	this.qname = qname;
	prefix = sg.getPrefix(qname.getNamespaceURI());
	// The element is abstract when the component's URI differs from this element's namespace.
	this.isAbstract = !c.getUri().equals(qname.getNamespaceURI());
	stype = sg.getSchemaType(c.getClassName());
	if (stype == null)
	    throw new SchemaException("error: could not create element " +
		qname.getNamespaceURI() + ":" + qname.getLocalPart());
	getParentSchemaElement();
    }

    /**
     * return the parent schema element
     * 
     * @return the parent element or null if none
     */
    public SchemaElement getParentSchemaElement()
    {
	Type t = stype.type.getSuperType();
	if (t == null)
	    return null;
	return sg.getSchemaElement(t);
    }

    public String getUri()
    {
	return qname.getNamespaceURI();
    }

    public String getLocalName()
    {
	return qname.getLocalPart();
    }

    public String format()
    {
	/* if replacement text then just replace */
	if (replacementText != null)
	    return replacementText;

	/* if omitting then produce comment */
	if (omit)
	    return "<!-- " + qname.getLocalPart() + " omitted -->" + newline;

	/* format element */
	String f = "";
	// The _X_ element is always abstract; it joins its parent's _X_ head, and the concrete element
	// below substitutes for it.
	f = "<element name='_X_" + qname.getLocalPart() + "' type='" +
	    stype.ref(false) + "' " + "abstract='true'";
	SchemaElement parent = getParentSchemaElement();
	if (parent != null)
	    f += " substitutionGroup='" + parent.ref(false) + "'";
	f += "/>" + newline;
	// Only the concrete element refers to the type with the normal reference.
	if (!isAbstract)
	{
	    f += "<element name='" + qname.getLocalPart() + "' type='" +
		stype.ref(true) + "'";
	    f += " substitutionGroup='" + ref(false) + "'";
	    f += "/>" + newline;
	}
	return f;
    }

    /**
     * Replace the internal representation with the given text.
     * 
     * @param replacementText - the text to replace the representation of this type with.
     */
    public void replaceWith(String replacementText)
    {
	this.replacementText = replacementText;
    }

    /**
     * omit this type from the schema.
     */
    public void omit()
    {
	omit = true;
    }

    /**
     * return the reference 
     * 
     * @param normal - true if a normal element
     * @return - the reference
     */
    public String ref(boolean normal)
    {
	if (normal)
	    return prefix + ":" + qname.getLocalPart();
	return prefix + ":" + "_X_" + qname.getLocalPart();
    }

    /**
     * the prefix of the schema for which this is an element
     */
    String prefix;

    /**
     * the local name for this schema element
     */
    QName qname;

    /**
     * the underlying complex type
     */
    SchemaType stype;

    /**
     * true if the element is abstract
     */
    boolean isAbstract = false;
    
    /**
     * schema generator
     */
    private SchemaGenerator sg;

    /**
     * text that will replace this type in the schema definition
     */
    private String replacementText = null;

    /**
     * this flag is set if the type is to be omitted from the schema
     * definition.
     */
    private boolean omit = false;
    
    /**
     * the platform line separator
     */
    static String newline = System.getProperty("line.separator");

}
