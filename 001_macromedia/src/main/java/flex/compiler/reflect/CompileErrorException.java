package flex.compiler.reflect;

/**
 * An error in the source of a class, at a line of a file.
 */
public class CompileErrorException extends Exception
{
    private String path;
    private int line;

    /**
     * path and line place the error, and the message becomes the exception's message.
     */
    public CompileErrorException(String path, int line, String message)
    {
        super(message);
        this.path = path;
        this.line = line;
    }

    public String getPath()
    {
        return path;
    }

    public int getLine()
    {
        return line;
    }
}
