package macromedia.swf;

import macromedia.swf.types.Rect;

/**
 * The SWF file header.
 */
public class Header
{
    public boolean compressed;
    public int version;
    /** the file length, uncompressed */
    public long length;
    /** the frame size in twips */
    public Rect size;
    /** frames per second */
    public int rate;
    public int framecount;

    /**
     * Whether players of this version read zlib compressed movies.
     */
    public static boolean useCompression(int swfVersion)
    {
        // Only versions 6 and later; version 5 gives false.
        return swfVersion >= 6;
    }
}
