/*
 * Integer codes for action block kinds; compile treats button and sprite actions specially.
 */
package macromedia.asc;

public interface ActionType
{
    static final int kUndefinedActions = 0;
    static final int kFrameActions = 1;
    static final int kButtonActions = 2;
    static final int kSpriteActions = 3;    
    static final int kInitActions = 4;
    static final int kPackageActions = 5;
}
