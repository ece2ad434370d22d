package macromedia.asc;

import java.util.HashMap;
import java.util.Map;

/*
 * This is a class for repeat-remover
 *
 */


class AsUniqueCheck
{
	public static final int kUCCaseInsensitive = 0;
	public static final int kUCCaseSensitive = 1;

	private Map m_table = new HashMap();
	private int m_flags;

	public AsUniqueCheck(int flags)
	{
		m_flags = flags;
	}

	public boolean insert(String str)
	{
		String str2 = str;

		// Names are folded to lower case only when the flag equals kUCCaseInsensitive.
		if (m_flags == kUCCaseInsensitive)
		{
			str2 = str.toLowerCase();
		}
		// Returns false for a duplicate, so the first insert of a key wins.
		if (m_table.containsKey(str2))
			return false;
		else
			m_table.put(str2, null);
		return true;
	}
}
