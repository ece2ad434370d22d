package macromedia.swf.types;

/**
 * How to play an event sound. The flags are 0x20 stop, 0x10 no multiple,
 * 0x08 envelope, 0x04 loops, 0x02 out point, 0x01 in point; the envelope
 * holds position, left level and right level for each point.
 */
public class SoundInfo
{
    public int flags;
    public long inPoint;
    public long outPoint;
    public int loopCount;
    /**
     * Three ints per point, so the length is three times the number of points.
     */
    public int[] envelope;
}
