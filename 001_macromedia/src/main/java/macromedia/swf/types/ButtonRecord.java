package macromedia.swf.types;

import macromedia.swf.tags.DefineTag;

/**
 * A character of a button, in the states given by flags: 0x08 hit test,
 * 0x04 down, 0x02 over, 0x01 up.
 */
public class ButtonRecord
{
    /**
     * Several state bits may be set at once, e.g. 0x03 for up and over.
     */
    public int flags;
    public DefineTag characterRef;
    public int placeDepth;
    public Matrix placeMatrix;
    /** DefineButton2 only */
    public CXForm colorTransform;
}
