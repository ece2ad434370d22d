/*
 * Print statement node that holds the target expression as its only child and keeps the print
 * mode, bounds mode and level flag as plain fields.
 */
package macromedia.asc;

public class AsPrint extends AsParentNode
{
    public static final int kPrintAsVector = 0;
    public static final int kPrintAsBitmap = 1;

    public static final int kBoundsMovie = 0;
    public static final int kBoundsFrame = 1;
    public static final int kBoundsMax = 2;

    private int m_printType;
    private int m_boundsType;
    private boolean m_isLevelNumber;

    /**
     * The target is added first so that getTarget can read it back at child index 0.
     */
    public AsPrint(int printType, AsNode target, int boundsType, boolean isLevelNumber)
    {
        addChild(target);
        m_printType = printType;
        m_boundsType = boundsType;
        m_isLevelNumber = isLevelNumber;
    }

    public int getType()
    {
        return kPrint;
    }

    public int getPrintType()
    {
        return m_printType;
    }

    public int getBoundsType()
    {
        return m_boundsType;
    }

    public boolean isLevelNumber()
    {
        return m_isLevelNumber;
    }

    public AsNode getTarget()
    {
        return getChild(0);
    }
}
