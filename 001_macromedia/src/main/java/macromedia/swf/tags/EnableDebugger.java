package macromedia.swf.tags;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * Lets the debugger connect; the password is an MD5 crypt string, empty for
 * none.
 */
public class EnableDebugger extends Tag
{
    public String password;

    /**
     * An EnableDebugger2 tag, the one players of version 6 and later read.
     */
    public EnableDebugger(String password)
    {
        this(TagValues.stagEnableDebugger2);
        this.password = password;
    }

    /**
     * Leaves password null; the code alone decides which handler method visit calls.
     */
    public EnableDebugger(int code)
    {
        super(code);
    }

    public void visit(TagHandler h)
    {
        // Only stagEnableDebugger goes to enableDebugger; every other code, EnableDebugger2
        // included, goes to enableDebugger2.
        if (code == TagValues.stagEnableDebugger)
            h.enableDebugger(this);
        else
            h.enableDebugger2(this);
    }
}
