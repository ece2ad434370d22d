package macromedia.swf.types;

/**
 * The kerning of a pair of character codes.
 */
public class KerningRecord
{
    /**
     * The pair is ordered: code1 comes first, then code2.
     */
    public int code1;
    public int code2;
    public int adjustment;
}
