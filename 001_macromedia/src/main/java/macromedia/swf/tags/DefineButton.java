package macromedia.swf.tags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.types.ButtonCondAction;
import macromedia.swf.types.ButtonRecord;

/**
 * A button (DefineButton or DefineButton2). A DefineButton's single action
 * list is condActions[0].
 */
public class DefineButton extends DefineTag
{
    public boolean trackAsMenu;
    public ButtonRecord[] buttonRecords;
    public ButtonCondAction[] condActions;
    /** the button's sounds, or null */
    public DefineButtonSound sounds;
    /** the DefineButton color transform, or null */
    public DefineButtonCxform cxform;

    public DefineButton(int code)
    {
        super(code);
    }

    /**
     * The characters of its states, and the sounds of its DefineButtonSound.
     */
    public Iterator getReferences()
    {
        // buttonRecords must not be null. The state characters come first, then the sounds. Each
        // is listed once, and nulls are skipped.
        List refs = new ArrayList();
        for (int i = 0; i < buttonRecords.length; i++)
            addRef(refs, buttonRecords[i].characterRef);
        if (sounds != null)
        {
            for (Iterator i = sounds.getReferences(); i.hasNext();)
                addRef(refs, i.next());
        }
        return refs.iterator();
    }

    public void visit(TagHandler h)
    {
        // Any code other than stagDefineButton is handled as DefineButton2.
        if (code == TagValues.stagDefineButton)
            h.defineButton(this);
        else
            h.defineButton2(this);
    }
}
