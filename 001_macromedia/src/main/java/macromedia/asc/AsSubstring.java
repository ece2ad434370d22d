/*
 * Node for taking part of a string. Child 0 is the string, child 1 the start index and child 2 the
 * count. The result is typed as String, and a multibyte flag is kept alongside.
 */
package macromedia.asc;

public class AsSubstring extends AsParentNode
{
    public AsSubstring(AsNode string, AsNode start, AsNode count, boolean multiByte)
    {
        addChild(string);
        addChild(start);
        addChild(count);
        m_multiByte = multiByte;
        setTypeName("String");
        setTypeID(AsType.kStringType);
    }

    public int getType()        { return kSubstring; }

    public AsNode getString()    { return getChild(0); }
    public AsNode getIndex()     { return getChild(1); }
    public AsNode getCount()     { return getChild(2); }

    public boolean getMultibyte()   { return m_multiByte; }

    private boolean     m_multiByte;
}
