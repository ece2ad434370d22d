package flex.server.j2ee.jsp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.DynamicAttributes;

/**
 * Collects the attributes and parameters of a tag that writes a plugin object/embed fragment.
 * Every attribute the tag does not declare (width, height, id, ...) is an HTML attribute of both
 * the object and the embed element.
 */
public class ObjectEmbedTagSupport extends BodyTagSupport implements DynamicAttributes
{
    /** attributes of both the object and the embed element */
    protected Map attribs = new HashMap();
    /** attributes of the object element only */
    protected Map objectAttribs = new HashMap();
    /** attributes of the embed element only */
    protected Map embedAttribs = new HashMap();
    /** param elements of the object element */
    protected Map optionalParams = new HashMap();

    private Map flashVars = new HashMap();
    private Map params = new HashMap();

    /**
     * The namespace uri is ignored, and a repeated name replaces the earlier value.
     */
    public void setDynamicAttribute(String uri, String name, Object value)
    {
        attribs.put(name, value);
    }

    public Object getHtmlAttribute(String name)
    {
        return attribs.get(name);
    }

    public void removeHtmlAttribute(String name)
    {
        attribs.remove(name);
    }

    public Iterator getFlashVarKeys()
    {
        return flashVars.keySet().iterator();
    }

    public Object getFlashVar(String name)
    {
        return flashVars.get(name);
    }

    /**
     * The maps are HashMaps, so key order is unspecified and the output's attribute order can vary
     * between runs.
     */
    public Iterator getParamKeys()
    {
        return params.keySet().iterator();
    }

    public Object getParamValue(String name)
    {
        return params.get(name);
    }

    /**
     * Declares JspTagException so that subclasses can reject a parameter. The body shown here
     * never throws it.
     */
    public void setParamValue(Object name, Object value) throws JspTagException
    {
        params.put(name, value);
    }

    public void setOptionalParamAttribute(String name, Object value)
    {
        optionalParams.put(name, value);
    }

    public void setEmbedAttribute(String name, Object value)
    {
        // Goes only on the embed element and does not touch the shared attributes.
        embedAttribs.put(name, value);
    }
}
