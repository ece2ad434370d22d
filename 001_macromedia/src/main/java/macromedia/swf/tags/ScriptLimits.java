/*
 * Carries the script recursion and time limits, both fixed at construction; visit forwards the tag
 * to the handler's scriptLimits callback.
 */
package macromedia.swf.tags;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * The player's script recursion and time limits (version 7).
 */
public class ScriptLimits extends Tag
{
    public int scriptRecursionLimit;
    public int scriptTimeLimit;

    public ScriptLimits(int scriptRecursionLimit, int scriptTimeLimit)
    {
        super(TagValues.stagScriptLimits);
        this.scriptRecursionLimit = scriptRecursionLimit;
        this.scriptTimeLimit = scriptTimeLimit;
    }

    public void visit(TagHandler h)
    {
        h.scriptLimits(this);
    }
}
