/*
 * Identifies a function by url and offset; the hash XORs the url's hash with the offset so equal
 * keys hash alike, and ordering compares url first, then offset numerically.
 */
package macromedia.tools.profiler;

public class Offset
    implements Comparable
{
    public String url;
    public int offset;

    public Offset(String url, int offset)
    {
        this.url = url;
        this.offset = offset;
    }

    public int hashCode()
    {
        return url.hashCode() ^ offset;
    }

    public boolean equals(Object obj)
    {
        Offset o = (Offset)obj;
        return offset == o.offset && (url == o.url || url.equals(o.url));
    }

    public int compareTo(Object obj)
    {
        Offset o = (Offset)obj;
        int value = url.compareTo(o.url);
        if (value == 0) {
            // Explicit comparison avoids the overflow that subtracting two ints could give.
            if (offset < o.offset) {
                return -1;
            }
            else if (offset == o.offset) {
                return 0;
            }
            else {
                return 1;
            }
        }
        else {
            return value;
        }
    }
}
