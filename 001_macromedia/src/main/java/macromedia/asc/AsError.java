/*
 * Holds one compiler diagnostic: code, line, message, source text and file name, plus whether it
 * is only a warning. The warning flag is fixed at construction. Only the message has a public
 * setter; the other setters are package-private, so they can only be called from this package.
 */
package macromedia.asc;

// Stores compiler error data

public class AsError
{
    /**
     * -1 marks a code or line that has not been set.
     */
    private int m_errorCode = -1;
    private int m_lineNumber = -1;
    private String m_errorMessage = null;
    private String m_errorSource = null;
    private String m_fileName = null;
    private boolean m_bWarningOnly;

    public AsError(boolean bIsWarningOnly)
    {
        m_bWarningOnly = bIsWarningOnly;
    }

    public void setErrorMessage(String message)
    {
        m_errorMessage = message;
    }

    void setFileName(String fileName)
    {
        m_fileName = fileName;
    }

    void setErrorSource(String source)
    {
        m_errorSource = source;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }

    public int getLineNumber()
    {
        return m_lineNumber;
    }

    public String getErrorMessage()
    {
        return m_errorMessage;
    }

    public String getErrorSource()
    {
        return m_errorSource;
    }

    public String getFileName()
    {
        return m_fileName;
    }

    void setErrorCode(int errorCode)
    {
        m_errorCode = errorCode;
    }

    void setLineNumber(int lineNumber)
    {
        m_lineNumber = lineNumber;
    }

    public boolean isWarningOnly() {
        return m_bWarningOnly;
    }

    public int hashCode()
    {
        return (m_fileName == null ? 1 : m_fileName.hashCode()) ^
               (m_errorSource == null ? 1 : m_errorSource.hashCode()) ^
               ((m_errorCode << 16) + m_lineNumber);
    }
}
