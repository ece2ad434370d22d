/*
 * Identifies a snapshot by URL and time, ordering by URL and then numerically by time, with
 * equality and hash over both.
 */
package macromedia.tools.profiler;

/**
 *	Name: Timestamp
 */
public class Timestamp implements Comparable
{

	// variables
	public String url;
	public long timestamp;

	// constructors
	public Timestamp(String u, long ts)
	{
		url = u;
		timestamp = ts;
	}

	public int hashCode()
	{
		// XOR with the long, then the int cast keeps only the low 32 bits.
		return (int)(url.hashCode() ^ timestamp);
	}

	public boolean equals(Object obj)
	{
		Timestamp ts = (Timestamp) obj;
		return timestamp == ts.timestamp && url.equals(ts.url);
	}

	// interface comparable
	public int compareTo(Object obj)
	{
		Timestamp ts = (Timestamp) obj;
		int value = url.compareTo(ts.url);
		if (value == 0)
		{
			if (timestamp < ts.timestamp)
				return -1;
			else
				if (timestamp == ts.timestamp)
					return 0;
				else
					return 1;
		}
		else
			return value;
	}

}
