package macromedia.swf;

import macromedia.swf.actions.Push;

/**
 * Makes actions.
 */
public class ActionFactory
{
    /**
     * A push of a constant pool index.
     */
    public static Push createPushCpool(int index)
    {
        // Indexes above 0x7fff wrap negative in the short cast.
        return new Push(new Short((short) index));
    }
}
