/*
 * Runs a batch code-coverage report. main starts the Application with the first two arguments and
 * splits the source-path, filter and exclude lists. It then passes them to codeCoverage, which
 * scans the source trees for .as and .mxml class names and fetches every timestamp from the
 * application. For each timestamp whose url is not excluded, it loads coverage, unloads it and
 * merges the per-class Type records. Finally it writes an HTML file with an overall percentage and
 * a table per class, marking classes that have no data as not used.
 */
package macromedia.tools.profiler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import macromedia.util.FileUtils;

/**
 * The <b>Main</b> class creates a batch-mode instance
 * of the profiler to run against a directory and a
 * particular set of namespaces.
 */
public class Main
{
    /**
     * Executes a batch-mode code coverage with the specified arguments.
     *
     * <ol>
     * <li><code>args[0]</code> and <code>args[1]</code> are passed to the application on init.
     * <li><code>args[2]</code> is the source directories to process.
     * <li><code>args[3]</code> is the namespace filter to use.
     * <li><code>args[4]</code> is the list of url prefixes to skip.
     * <li><code>args[5]</code> is the output filename for the report.
     * </ol>
     *
     * @param args the command line arguments
     *
     * @throws Throwable     if an exception occurs while running the
     *                       code coverage.
     */
    public static void main(String[] args) throws Throwable
    {
        // initialize the application
        Application app = new Application();
        // Only the first two arguments reach the application; the other four are read below.
        app.init(new String[] {args[0], args[1]});

        // initialize path, filter and exclude arguments
        StringTokenizer t = new StringTokenizer(args[2], File.pathSeparator+",");
        // countTokens sizes the array before any token is consumed, so the loop fills it exactly.
        String paths[] = new String[t.countTokens()];
        for (int i = 0; t.hasMoreTokens(); i++) {
            paths[i] = t.nextToken();
        }
        t = new StringTokenizer(args[3], File.pathSeparator+",");
        String filters[] = new String[t.countTokens()];
        for (int i = 0; t.hasMoreTokens(); i++) {
            filters[i] = t.nextToken();
        }
        t = new StringTokenizer(args[4], File.pathSeparator+",");
        String excludes[] = new String[t.countTokens()];
        for (int i = 0; t.hasMoreTokens(); i++) {
            excludes[i] = t.nextToken();
        }

        // The timing covers only the coverage run and report, not application init.
        long time = System.currentTimeMillis();
        codeCoverage(app, paths, filters, excludes, args[5]);
        System.out.println("Time: "+((System.currentTimeMillis()-time)/1000.0)+"s");

    } // main(String[])

    /**
     * Returns true when the timestamp's url begins with any exclude prefix; with no prefixes
     * nothing is excluded.
     */
    private static boolean isExcluded(String[] excludes, Timestamp ts)
    {
        for (int k = 0; k < excludes.length; k++) {
            if (ts.url.startsWith(excludes[k])) {
                return true;
            }
        }
        return false;        
    }
    
    private static void codeCoverage(Application app,
                                     String[] paths, String[] filters, String[] excludes,
                                     String output) throws Throwable
    {
        //
        // Cache all possible file names
        //

        Map allClasses = new TreeMap();
        // Every path is scanned once per filter, so allClasses ends up holding each dotted class
        // name that starts with some filter, mapped to null until coverage data replaces it.
        for (int i = 0; i < paths.length; i++) {
            for (int j = 0; j < filters.length; j++) {
                cacheKnownClassNames(paths[i], "", allClasses, filters[j]);
            }
        }

        //
        // Process each timestamp
        //

        Timestamp[] timestamps = app.getTimestamp();

        // merged Type data per class name
        Map types = new HashMap();

        // FileWriter replaces any existing report file; progress lines and tables all go to this
        // one writer, flushed after each step so partial output stays on disk if a later step
        // throws.
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(output)));
        out.println("<html>");
        out.println("<head>");
        out.println("<title>Macromedia Flex Profiler: Code Coverage - Batch Processing</title>");
        out.println("<link rel='stylesheet' href='style.css' type='text/css'>");
        out.println("</head>");

        out.println("<body>");
        out.println("<p>");
        int num = timestamps.length;
        for (int i = 0; i < num; i++) {
            if (isExcluded(excludes, timestamps[i])) {
                out.println("Skipping "+timestamps[i].url
                            +"("+(new Date(timestamps[i].timestamp))+")...<br>");
                out.flush();
                continue;
            }
            
            // get coverage data
            out.print("Processing "+timestamps[i].url
                      +"("+(new Date(timestamps[i].timestamp))+")...");
            out.flush();

            SummaryCoverage cc = null;
            boolean errorExists = false;
            // Any Throwable from getCoverage is caught and only marks the timestamp as failed, so
            // one bad movie does not stop the batch.
            try {
                cc = app.getCoverage(timestamps[i]);
            } catch (Throwable t) {
                errorExists = true;
            }
            if (!errorExists && !cc.errorExists) {
                out.println(" Done.<br>");
            } else {
                System.err.println("Exception occurred when processing "
                                   +timestamps[i].url);
                out.println(" Error.<br>");
            }
            out.flush();

            // clear data for this timestamp
            app.unload(timestamps[i]);

            // process coverage results...
            if (!errorExists && (cc == null || !cc.errorExists)) {
                // Within one timestamp, a Type record equal to one already counted is skipped, so
                // it is merged only once.
                HashSet duplicates = new HashSet();
                for (Iterator j = cc.records.values().iterator(); j.hasNext();) {
                    Type typeRecord = (Type)j.next();
                    // Records for classes not found in the source scan are ignored entirely.
                    if (allClasses.containsKey(typeRecord.className)) {
                        if (duplicates.contains(typeRecord)) {
                            continue;
                        }
                        duplicates.add(typeRecord);
                        out.println("Counting calls in "+typeRecord.className
                                    +"...<br>");
                        out.flush();
                        Type mergedType = null;
                        // The first time a class is seen, its record is copied as the merged
                        // entry; later timestamps add into that copy.
                        if (!types.containsKey(typeRecord.className)) {
                            mergedType = new Type(typeRecord);
                            types.put(typeRecord.className, mergedType);
                        } else {
                            mergedType = (Type)types.get(typeRecord.className);
                            // Later counts are replayed one addCall at a time, and only for
                            // methods the merged entry already holds; a method first seen in a
                            // later timestamp is not added. For example, a count of 3 for run
                            // makes three addCall calls on ClassName.run.
                            for (Iterator k = typeRecord.keySet().iterator(); k.hasNext();) {
                                String methodName = (String)k.next();
                                if (mergedType.containsKey(methodName)) {
                                    int count = ((Integer)typeRecord.get(methodName)).intValue();
                                    for (int p = 0; p < count; p++) {
                                        mergedType.addCall(mergedType.className+"."+methodName);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } // for (int i = 0; i < num; i++)
        out.println("</p>");
        out.flush();

        // unload all known timestamps
        app.destroy();

        // print information
        Map usedClasses = new HashMap();
        int overall = 0;
        int hits_overall = 0;
        // overall sums the method counts and hits_overall sums the covered methods across the used
        // classes, giving the totals for the percentage.
        for (Iterator i = types.keySet().iterator(); i.hasNext();) {
            String className = (String)i.next();
            if (!allClasses.containsKey(className)) {
                continue;
            }
            Type t = (Type)types.get(className);
            overall += t.size();
            hits_overall += t.hits;
            usedClasses.put(className, t);
        }
        // The percentage is truncated to two decimals: 37 hits of 120 methods gives 0.30833 *
        // 10000 = 3083.3, truncated to 3083, then 30.83.
        double percentage = (int)(hits_overall/(double)overall * 10000)/100.0;
        out.println("<p>");
        out.println("Overall Code Coverage Percentage: "+percentage+"%");
        out.println("</p>");
        out.flush();

        // Laying the merged Types over the scanned names leaves null only for classes with no
        // coverage data, which are then reported as not used; the TreeMap keeps the report sorted
        // by class name.
        allClasses.putAll(usedClasses);

        for (Iterator i = allClasses.keySet().iterator(); i.hasNext();) {
            String className = (String)i.next();

            // is this class in our primary filter space?
            int count = 0;
            // A class is reported only if its name starts with one of the filters; count reaching
            // filters.length means none matched.
            for (; count < filters.length; count++) {
                if (className.startsWith(filters[count]))
                    break;
            }
            if (count == filters.length) {
                continue;
            }

            // print out coverage information
            out.println("<p>");
            Type t = (Type)allClasses.get(className);
            if (t != null) {
                ArrayList methods = new ArrayList();
                // Each method entry of the merged Type becomes a Method holding its name and call
                // count; url is left empty so sorting falls through to the name.
                for (Iterator j = t.entrySet().iterator(); j.hasNext();) {
                    Map.Entry e = (Map.Entry)j.next();
                    Method m = new Method();
                    m.url   = "";
                    m.name  = (String)e.getKey();
                    m.calls = ((Integer)e.getValue()).intValue();
                    methods.add(m);
                }
                Collections.sort(methods,
                                 new Comparator() {
                                         // Uncovered methods sort ahead of covered ones, and
                                         // within each group by url and then name.
                                         public int compare(Object o1, Object o2)
                                         {
                                             Method m1 = (Method)o1;
                                             Method m2 = (Method)o2;
                                             boolean covered1 = m1.calls > 0;
                                             boolean covered2 = m2.calls > 0;
                                             if (covered1 && !covered2) {
                                                 return 1;
                                             }
                                             if (!covered1 && covered2) {
                                                 return -1;
                                             }
                                             int val = m1.url.compareTo(m2.url);
                                             if (val == 0) {
                                                 return m1.name.compareTo(m2.name);
                                             }
                                             return val;
                                         }
                                     }
                                 );
                int size = methods.size();
                // A class whose merged record holds no methods prints nothing but the surrounding
                // paragraph tags.
                if (size !=0) {
                    out.println("<table width='100%'>");
                    // The header shows covered methods over total methods, e.g. (4/10).
                    out.println("<tr><td colspan='2'><h3>Class: "+className+" ("+t.hits+"/"+size+")</h3></td></tr>");
                    out.println("<tr><th width='50%'>Method Name</th><th width='50%'>Covered?</th></tr>");
                    for (int k = 0; k < size; k++) {
                        Method m = (Method)methods.get(k);
                        // Rows alternate between the clsEven and clsOdd styles, starting with
                        // clsEven.
                        out.println("<tr class='"
                                    +(k%2==0 ? "clsEven" : "clsOdd")+"'>"
                                    +"<td class='CodeSample' width='50%'>&nbsp;&nbsp;"+m.name+"</td>"
                                    +"<td class='CodeSample' width='50%'>"+(m.calls == 0 ? "No" : "Yes")+"</td>"
                                    +"</tr>");
                    }
                    out.println("</table>");
                }

            } else {
                out.println("<table width='100%'>");
                out.println("<tr><td colspan='2'><h3>Class: "+className+"</h3></td></tr>");
                out.println("<tr><th width='50%'>Method Name</th><th width='50%'>Covered?</th></tr>");
                out.println("<tr><td colspan='2'>Not Used!!!</td></tr>");
                out.println("</table>");
            }
            out.println("<p>");
            out.flush();
        }

        out.println("</body>");
        out.println("</html>");
        out.flush();
        out.close();

    } // codeCoverage(...)

    /**
     * Walks dir recursively, building a dotted name from the directory names below the starting
     * directory; message holds that prefix and is empty at the top level.
     */
    static private void cacheKnownClassNames(String dir, String message, Map classNames, String filter)
    {
        File d=new File(dir);
        File[] files = FileUtils.listFiles(d);
        // A null listing is treated as an empty directory.
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                String name = message+(message.length() == 0 ? "" : ".");
                cacheKnownClassNames(files[i].getAbsolutePath(), name+files[i].getName(), classNames, filter);
            } else {
                String name = files[i].getName();
                // Only .as and .mxml files count; the extension is cut at the last dot, so under
                // prefix mx.controls the file Button.mxml becomes mx.controls.Button, which is
                // kept only if it starts with filter.
                if (name.endsWith(".as") || name.endsWith(".mxml")) {
                    name = name.substring(0,name.lastIndexOf('.'));
                    if (message.length() != 0) {
                        name = message+"."+name;
                    }
                    if (name.startsWith(filter)) {
                        classNames.put(name, null);
                    }
                }
            }
        }

    } // cacheKnownClassNames(...)

} // class Main
