package macromedia.swf.types;

/**
 * Actions a button runs on the transitions in condition, the UI16 of
 * condition flags and key code.
 */
public class ButtonCondAction
{
    /**
     * Condition flags and key code share this one int.
     */
    public int condition;
    public ActionList actionList;
}
