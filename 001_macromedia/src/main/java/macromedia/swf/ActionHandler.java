/*
 * Base class for visitors of an action list, with one empty callback per kind of action, so a
 * subclass overrides only the ones it needs. Some callbacks share an argument type, so the
 * callback that gets called, not the argument's class, tells those kinds apart.
 */
package macromedia.swf;

import macromedia.swf.actions.Branch;
import macromedia.swf.actions.ConstantPool;
import macromedia.swf.actions.DefineFunction;
import macromedia.swf.actions.GetURL;
import macromedia.swf.actions.GetURL2;
import macromedia.swf.actions.GotoFrame;
import macromedia.swf.actions.GotoFrame2;
import macromedia.swf.actions.GotoLabel;
import macromedia.swf.actions.Label;
import macromedia.swf.actions.Push;
import macromedia.swf.actions.SetTarget;
import macromedia.swf.actions.StoreRegister;
import macromedia.swf.actions.StrictMode;
import macromedia.swf.actions.Try;
import macromedia.swf.actions.WaitForFrame;
import macromedia.swf.actions.With;
import macromedia.swf.debug.LineRecord;
import macromedia.swf.debug.RegisterRecord;

/**
 * Receives actions, one callback per kind of action; actions without a
 * payload all come to action(). Every callback does nothing here.
 */
public class ActionHandler
{
    /**
     * Called before each action's callback with its byte offset, or -1 if
     * it has none.
     */
    public void setActionOffset(int offset, Action a)
    {
    }

    public void action(Action action)
    {
    }

    public void push(Push action)
    {
    }

    public void gotoFrame(GotoFrame action)
    {
    }

    public void getURL(GetURL action)
    {
    }

    public void storeRegister(StoreRegister action)
    {
    }

    public void constantPool(ConstantPool action)
    {
    }

    public void strictMode(StrictMode action)
    {
    }

    public void waitForFrame(WaitForFrame action)
    {
    }

    public void setTarget(SetTarget action)
    {
    }

    public void gotoLabel(GotoLabel action)
    {
    }

    public void waitForFrame2(WaitForFrame action)
    {
    }

    /**
     * Takes a DefineFunction, like defineFunction; ActionEncoder writes both kinds from that one
     * type and adds a register count, flags and parameter registers only for code 0x8E.
     */
    public void defineFunction2(DefineFunction action)
    {
    }

    public void tryAction(Try action)
    {
    }

    public void with(With action)
    {
    }

    /**
     * jump and ifAction both receive a Branch, and ActionEncoder encodes each as a signed offset
     * to its target label.
     */
    public void jump(Branch action)
    {
    }

    public void getURL2(GetURL2 action)
    {
    }

    public void defineFunction(DefineFunction action)
    {
    }

    public void ifAction(Branch action)
    {
    }

    public void gotoFrame2(GotoFrame2 action)
    {
    }

    /**
     * Labels, line records and register records are pseudo-actions, and ActionEncoder writes no
     * bytes for them.
     */
    public void label(Label action)
    {
    }

    public void lineRecord(LineRecord action)
    {
    }

    public void registerRecord(RegisterRecord action)
    {
    }
}
