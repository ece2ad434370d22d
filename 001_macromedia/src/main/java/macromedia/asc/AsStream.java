package macromedia.asc;

/**
 * Base for source streams; the line count starts at 1 and the caller moves it up or down.
 */
abstract class AsStream
{
    public AsStream()
    {
        super();
    }

    /**
     * get the current line number.
     */
    public final int getLineNumber() { return m_lineNumber; }

    /**
     * increment the current line number.
     */
    public final void incLineNumber() { m_lineNumber++; }

    /**
     * decrement the current line number.
     */
    public final void decLineNumber() { m_lineNumber--; }

    /**
     * get the file name.
     */
    public final String getFileName() { return m_fileName; }

    /**
     * set the file name.
     */
    public final void setFileName(String fileName) { m_fileName = fileName; }

    private int m_lineNumber = 1;
    private String m_fileName;
}
