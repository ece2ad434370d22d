/*
 * Namespace URIs and XML names that XFAHelper uses to recognise a dataset root and to wrap any
 * other root in xfa:datasets and xfa:data elements.
 */
package flex.acrobat.pdf;

public interface XFAConstants {
    public static final  String XFA_TEMPLATE_NAMESPACE = "http://www.xfa.org/schema/xfa-template/2.4/";
    public static final  String XFA_DATA_NAMESPACE = "http://www.xfa.org/schema/xfa-data/1.0/";

    public static final String XFADATA_DATASETS_NODE = "datasets";
    public static final String XFADATA_PREFIX = "xfa";
    /**
     * Evaluates to "xfa:datasets", the qualified name given to the new root element.
     */
    public static final String XFADATA_DATASETS_QUALIFIED_NODE = XFADATA_PREFIX + ":" + XFADATA_DATASETS_NODE;
    public static final String XFADATA_DATA_QUALIFIED_NODE = XFADATA_PREFIX + ":data";
    public static final String XFADATA_DATANODE_QUALIFIED_ATTR = XFADATA_PREFIX + ":dataNode";
    public static final String XFADATA_DATANODE_ATTR_VALUE = "dataGroup";
}
