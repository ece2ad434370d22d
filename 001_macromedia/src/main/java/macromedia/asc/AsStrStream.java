package macromedia.asc;

/**
 * Reads characters from an in-memory string. Streams can be chained through next, and size counts
 * this stream plus all the ones after it.
 */
public final class AsStrStream extends AsStream
{
    public AsStrStream(String buffer, String moduleName, int module, int bitmap)
    {
        m_ptr = 0;
        m_buffer = buffer;
        m_moduleName = moduleName;
        m_module = module;
        m_bitmap = bitmap;
        size = 1;
        m_canDebug = true;
        offset = 0;
    }

    public AsStrStream(String buffer)
    {
        this(buffer, "", 0, 0);
    }

    public String getBuffer() { return m_buffer; }
    /**
     * Returns -1 at the end of the buffer. A lone CR comes back as LF, and the LF of a CR LF pair
     * is skipped, so each line break is reported once. The offset also grows at the end and on
     * every skipped LF.
     */
    public int getChar()
    {
        int ch;

        while ( true )
        {
            if (m_ptr < m_buffer.length())
            {
                ch = m_buffer.charAt(m_ptr) ;
                
                int prevChar = 0;
                if(m_ptr > 0) 
                   prevChar = m_buffer.charAt(m_ptr-1);

                // where CR and LF appear in sequence, they should be
                // treated as a sequence and not separately incrementing
                // the line count
                if(prevChar == '\r' && ch == '\n')
                {
                   // increment, and carry on
                   m_ptr++;
                   offset++;
                }
                else
                {
                    break;
                }
            }
            else
            {
                offset++;
                return (-1);
            }
        }

        // Treat a singular carriage return as an end of line token
        if (ch == '\r')
        {
            ch = (int)'\n';
        }

        m_ptr++;
        offset++;

        return (ch);
    }

    public String getModuleName() { return m_moduleName; }
    public int getModule()        { return m_module; }
    public int getBitmap()        { return m_bitmap; }

    public int size() {return size;}

    /**
     * The size comes from next.size when it is set, so the rest of the chain must be linked before
     * this call.
     */
    void setNext(AsStrStream next) 
    {
        this.next = next;
        if (next != null) size = next.size + 1;
        else size = 1;
    }
    
    boolean canDebug() { return m_canDebug; }
    void setCanDebug(boolean b) { m_canDebug = b; }

    int getCharOffset() {return offset;}

    private int m_ptr;
    private final String m_buffer;
    private String m_moduleName = "";
    private final int m_module;
    private final int m_bitmap;
    private int size;       //the number of streams if you follow the chain
    AsStrStream next;       //the next stream to parse
    private boolean m_canDebug;
    private int offset;      //how much of the filestream has been consumed

}
