package flex.compiler.parser;

import java.util.Comparator;

/**
 * Orders LineNumberMapped objects by class line number, then xml line number.
 * Two different objects never compare equal, so a sorted set keeps them all.
 */
public class LineNumberComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		if (o1 == o2)
			return 0;
		LineNumberMapped m1 = (LineNumberMapped) o1;
		LineNumberMapped m2 = (LineNumberMapped) o2;
		// Ordered by class line, then by xml line.
		int d = m1.getClassLineNumber() - m2.getClassLineNumber();
		if (d == 0)
			d = m1.getXmlLineNumber() - m2.getXmlLineNumber();
		if (d == 0)
			d = System.identityHashCode(o1) < System.identityHashCode(o2) ? -1 : 1;
		return d;
	}
}
