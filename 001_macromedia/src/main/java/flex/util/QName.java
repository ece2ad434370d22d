package flex.util;

/**
 * A name in a namespace. Unlike <code>javax.xml.namespace.QName</code> it is
 * <code>Comparable</code> (by namespace URI, then local part), so it can key sorted maps.
 */
public class QName implements Comparable
{
    private final String namespaceURI;
    private final String localPart;

    /**
     * A null namespace URI stands for no namespace, as "" does.
     */
    public QName(String namespaceURI, String localPart)
    {
        // Folding null into "" means equals, hashCode and compareTo never meet a null namespace.
        // The local part must not be null, because those methods call its methods.
        this.namespaceURI = (namespaceURI == null) ? "" : namespaceURI;
        this.localPart = localPart;
    }

    public String getNamespaceURI()
    {
        return namespaceURI;
    }

    public String getLocalPart()
    {
        return localPart;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof QName))
            return false;
        QName q = (QName) o;
        return namespaceURI.equals(q.namespaceURI) && localPart.equals(q.localPart);
    }

    public int hashCode()
    {
        // Built from the same two strings as equals, so equal names hash alike.
        return namespaceURI.hashCode() ^ localPart.hashCode();
    }

    public int compareTo(Object o)
    {
        // Throws ClassCastException for anything but a QName. "" sorts before every other
        // namespace.
        QName q = (QName) o;
        int c = namespaceURI.compareTo(q.namespaceURI);
        return (c != 0) ? c : localPart.compareTo(q.localPart);
    }

    /**
     * Returns <code>{namespaceURI}localPart</code>, or the local part alone without a namespace.
     */
    public String toString()
    {
        // The empty namespace prints no braces, so "{}x" is never produced.
        return (namespaceURI.length() == 0) ? localPart : "{" + namespaceURI + "}" + localPart;
    }
}
