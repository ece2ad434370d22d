package flex.server.j2ee.jsp;

/**
 * The MXML tag: MXML given by a source attribute or inline in the body.
 */
public interface MxmlTag
{
    /**
     * Called with the value of the source attribute.
     */
    void setSource(String source);
}
