/*
 * Base for built-in functions: holds the allowed argument count range and a with flag, and
 * subclasses build the call node from parsed arguments.
 */
package macromedia.asc;

/**
 * This class is a baseclass for
 * built-in functions
 */

abstract class BuiltInFunction
{
    BuiltInFunction(int minArgs, int maxArgs, boolean allowedInWith)
    {
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
        this.allowInWith = allowedInWith;
    }

    int minArgs;
    int maxArgs;
    boolean allowInWith;

    abstract AsNode createNode(AsParse parse, int lineno, AsList exprList);
}
