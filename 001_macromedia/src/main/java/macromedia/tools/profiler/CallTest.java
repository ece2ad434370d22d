/*
 * Checks the call counts in the first snapshot's summary against a text log. parms[2] is the log:
 * each line starting with CC: adds one to the count for the trimmed name after it, so three lines
 * reading CC: foo give foo a count of 3. parms[0] and parms[1] go to Application.init. Then the
 * summary of the first Timestamp is walked, and for each Method whose log count differs, a line
 * such as foo: 2 (correct=3) is printed. Names found only in the log, or only in the summary, are
 * not reported.
 */
package macromedia.tools.profiler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CallTest {
    public static void main(String[] parms) throws Throwable {
        HashMap calls = new HashMap();
        BufferedReader r = new BufferedReader(new FileReader(parms[2]));
        for (String s; (s = r.readLine()) != null;) {
            if (s.startsWith("CC:")) {
                s = s.substring(3).trim();
                if (calls.containsKey(s)) {
                    Integer count = (Integer)calls.get(s);
                    calls.put(s, new Integer(count.intValue() + 1));
                }
                else {
                    calls.put(s, new Integer(1));
                }
            }
        }
        r.close();

        Application app = new Application();
        app.init(new String[] {parms[0], parms[1]});

        Timestamp[] timestamps = app.getTimestamp();
        for (int i = 0, num = timestamps.length; i < num; i++) {
            Timestamp ts = timestamps[i];
            SummaryProfile p = app.getSummary(ts);
            ArrayList set = new ArrayList(p.records.values());
            for (Iterator it = set.iterator(); it.hasNext();) {
                Method f = (Method) it.next();
                if (calls.containsKey(f.name)) {
                    Integer count = (Integer) calls.get(f.name);
                    if (count.intValue() != f.calls) {
                        System.out.println(f.name + ": " + f.calls + " (correct=" + count.intValue() + ")");
                    }
                }
            }
            // Only the first Timestamp is examined.
            break;
        }
    }
}
