/*
 * Reads a binary heap dump of script objects, a string table and the movies they came from, then
 * prints the objects grouped by type, by allocation location, or both, with counts, summed sizes
 * and each group's share of the total. main parses the options, loads an optional swd.map of URL
 * prefix substitutions, and either reports one dump or diffs two. Grouping builds Allocations
 * lists keyed by class name or by location and sorts them largest first in a TreeSet. Locations
 * are turned into a module name and line through each movie's MovieMetaData.
 */
package macromedia.tools.profiler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import macromedia.swf.debug.DebugModule;
import macromedia.util.Assert;

public class Dump {
	/**
	 * Per-movie entry, indexed by the swf id stored in each ScriptObject; metaData stays null when
	 * no SWD data could be read.
	 */
	static class MovieData {
		public MovieMetaData metaData;
		public String url;
	}
	/**
	 * Maps URL prefixes to local path prefixes for finding SWD files; main sets it only when
	 * swd.map loads with at least one entry, otherwise it stays null.
	 */
	private static Properties swdPrefixMap;
	
	private String[] stringTable;
	private ArrayList scriptObjects = new ArrayList(); // list of ScriptObjects
	private MovieData[] movies;
	/**
	 * Sum of every object's size, used as the denominator for the printed percentages.
	 */
	private int total;
	
	/**
	 * Expects, in order: an int object count and that many ScriptObject records, an int string
	 * count and that many UTF strings, then an int movie count and, for each movie, a UTF URL, an
	 * int length with that many SWF bytes, and a boolean telling whether SWD bytes follow.
	 */
	public Dump(InputStream in) throws IOException {
		long start = System.currentTimeMillis();
		DataInputStream dis = new DataInputStream(new BufferedInputStream(in));
		int numObjs = dis.readInt();
		while (numObjs-- > 0) {
			ScriptObject obj = ScriptObject.read(dis);
			scriptObjects.add(obj);
			total += obj.getSize();
		}

		// Now read in the string table
		int numStrings = dis.readInt();
		stringTable = new String[numStrings];
		for (int index = 0; index < numStrings ; index++) {
			stringTable[index] = dis.readUTF();
		}
		
		// Now read in SWF and/or SWD data
		int numMovies = dis.readInt();
		Assert.testAssertion(numMovies > 0);
		movies = new MovieData[numMovies];
		for (int index = 0; index < numMovies; index++) {
			MovieData md = new MovieData();
			
			// First read the URL
			String url = dis.readUTF();
			md.url = url;
			
			byte[] header = new byte[8];
			byte[] swd = null;
			int length = dis.readInt();
			Assert.testAssertion(length > 0);
			// The first eight SWF bytes are read separately so the signature and version byte can
			// be checked before the rest is copied in after them, so length must be at least 8.
			dis.readFully(header);
			Assert.testAssertion(header[0] == 'F' && header[1] == 'W' && header[2] == 'S');
			Assert.testAssertion(header[3] > 6);
			byte[] swf = new byte[length];
			System.arraycopy(header, 0, swf, 0, 8);
			dis.readFully(swf, 8, length-8);
			boolean hasSWD = dis.readBoolean();
			if (hasSWD) {
				// An embedded SWD has its own length and a four-byte header, which is checked the
				// same way.
				length = dis.readInt();
				dis.readFully(header, 0, 4);
				Assert.testAssertion(header[0] == 'F' && header[1] == 'W' && header[2] == 'D');
				Assert.testAssertion(header[3] > 6);
				Assert.testAssertion(length > 0);
				swd = new byte[length];
				System.arraycopy(header, 0, swd, 0, 4);
				dis.readFully(swd, 4, length-4);
				md.metaData = new MovieMetaData(swf, swd);
			} else { // need to load SWD
				// Without embedded SWD bytes, the SWD location is made by replacing the URL's last
				// character with 'd'; the first swd.map prefix in enumeration order that the URL
				// starts with redirects it to a local file, e.g. URL a/b.swf with prefix a/ mapped
				// to c/ gives c/b.swd.
				String swdPath = null;
				if (swdPrefixMap != null) {
					for (Enumeration e = swdPrefixMap.keys(); e.hasMoreElements(); ) {
						String prefix = (String) e.nextElement();
						if (url.startsWith(prefix)) {
							String newPrefix = (String) swdPrefixMap.get(prefix);
							String remainder = url.substring(prefix.length(), url.length()-1);
							remainder += 'd';
							swdPath = newPrefix + remainder;
							System.out.println("Substituting '"+ prefix + remainder + "' for '"+swdPath);
							break;
						}
					}
				}
				InputStream swdIn = null;
				try {
					if (swdPath != null) {
						swdIn = new BufferedInputStream(new FileInputStream(swdPath));
					} else {
						// No mapping matched, so the SWD is fetched from the URL itself.
						String swdUrl = url.substring(0, url.length()-1) + 'd';
						swdIn = new URL(swdUrl).openStream();
					}
					md.metaData = new MovieMetaData(new ByteArrayInputStream(swf), swdIn);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				if (swdIn != null)
					swdIn.close();
			}
			movies[index] = md;
		}
		System.out.println("Dump parsed in " 
						   + (System.currentTimeMillis()-start)
						   + " millis.");
		System.out.println("Total size:" + total);
	}

	/**
	 * A group of ScriptObjects whose totalSize sums the sizes of the objects added through add;
	 * both sort comparators and the reports read that total.
	 */
	static public class Allocations extends ArrayList {
		int totalSize; 

		public boolean add(Object o) {
			totalSize += ((ScriptObject)o).getSize();
			return super.add(o);
		}
	}
	
	/**
	 * Arguments: one dump file, or -opts and one file, give a single report; two files, or -opts
	 * and two files, give a diff. opts defaults to tl, and the first character of the option
	 * argument is dropped without being checked.
	 */
	public static void main(String[] args) throws IOException {
		String opts = "tl";

		if (args.length == 0 || args.length > 3) {
			Usage();
			System.exit(1);
		}
		try {
			Properties map = new Properties();
			InputStream in = new FileInputStream("swd.map");
			map.load(in);
			if (map.size() > 0)
				swdPrefixMap = map;
			in.close();
		} catch (IOException ioe) {
			/* eat it */
		}
		
		// just dump one heap dump file
		if (args.length == 1 || (args.length == 2 && args[0].charAt(0) =='-')) {
			String file;
			if (args.length == 2) {
				opts = args[0].substring(1);
				file = args[1];
			} else {
				file = args[0];
			}
			Dump(file, opts);
		}
		// If two dump files are given, objects in the first dump are removed from the second
	
		else {
			int index = 0;
			if (args.length == 3) {
				opts = args[0].substring(1);
				index++;
			}
			// Java evaluates arguments left to right, so with three arguments index goes from 1 to
			// 2 and the files are args[1] and args[2].
			Diff(args[index++], args[index], opts);
		}
	}

	private static void Dump(String file, String opts)
		throws IOException {
		Dump d = new Dump(new FileInputStream(file));
		Dump(d.scriptObjects, d, opts);
	}

	/**
	 * Reports the objects in the second dump that are new or have grown since the first, matched
	 * by object id.
	 */
	private static void Diff(String file1, String file2, String opts)
		throws IOException {
		Dump d1 = new Dump(new FileInputStream(file1));
		Dump d2 = new Dump(new FileInputStream(file2));

		// foreach object in 1st file, subtract from 2nd file.
		HashMap objects = new HashMap();
		Iterator iter = d2.scriptObjects.iterator();
		while (iter.hasNext()) {
			ScriptObject obj = (ScriptObject)iter.next();
			Integer key = new Integer(obj.getObjectId());
			objects.put(key, obj);
		}
		
		iter = d1.scriptObjects.iterator();
		while (iter.hasNext()) {
			ScriptObject obj = (ScriptObject)iter.next();
			Integer key = new Integer(obj.getObjectId());
			ScriptObject existing = (ScriptObject) objects.get(key);
			if (existing == null) {
				// Object no longer present in the second dump, just ignore
				continue;
			} else if (existing.getSize() <= obj.getSize()) {
				// Object did not grow, ignore object
				objects.remove(key);
			} else {
				// A grown object is marked delta and receives the first dump's size through
				// adjustSize before it is printed.
				existing.delta = true;
				existing.adjustSize(obj.getSize());
			}
		}
		// What remains are the objects new in the second dump plus the grown ones; the percentages
		// still use the second dump's full total.
		Dump(new ArrayList(objects.values()), d2, opts);
	}

	private static void Usage()
	{
		System.out.println("Usage: ahdump [opts] [dump_files]");
		System.out.println("Options:");
		System.out.println("\t -t - sort by type");
		System.out.println("\t -l - sort by location");
		System.out.println("\t -tl - sort by type and location");
		System.out.println("If two dump files are given, objects in the first dump are removed from the second.");
	}
	
	/**
	 * An opts value other than t, l or tl prints nothing.
	 */
	private static void Dump(List objects, Dump d, String opts) {
		if (opts.equals("t")) {
			DumpType(objects, d);
		} else if (opts.equals("l")) {
			DumpLoc(objects, d);
		} else if (opts.equals("tl")) {
			DumpTypeAndLoc(objects, d);
		}
	}

	private static void DumpLoc(List scriptObjects, Dump d) {
		Set allocs = sortByLocation(scriptObjects);
		DumpLocations(allocs, d, true);
	}
		
	private static void DumpType(List scriptObjects, Dump d)
	{
		Collection sortedAllocations = sortByType(scriptObjects, d.stringTable);
		for (Iterator iter = sortedAllocations.iterator(); iter.hasNext(); ) {
			Allocations objs = (Allocations)iter.next();
			ScriptObject typeObj = (ScriptObject)objs.get(0);

			// The percentage uses integer arithmetic and is truncated: a group of 250 bytes out of
			// 1000 prints 25%.
			System.out.println(d.stringTable[typeObj.getClassNameId()] + " -- ("+
							   objs.size()+") " +
							   objs.totalSize +
							   " - " + (100 * objs.totalSize / d.total) + "%");
		}
	}

	private static void DumpTypeAndLoc(List objects, Dump d) {
		Collection sortedAllocations = sortByType(objects, d.stringTable);
		for (Iterator iter = sortedAllocations.iterator(); iter.hasNext(); ) {
			Allocations objs = (Allocations)iter.next();
			ScriptObject typeObj = (ScriptObject)objs.get(0);

			System.out.println(d.stringTable[typeObj.getClassNameId()] + " -- ("+
							   objs.size()+") " +
							   objs.totalSize +
							   " - " + (100 * objs.totalSize / d.total) + "%");
		
			Set locs = sortByLocation(objs);
			DumpLocations(locs, d, false);
		}
	}

	/**
	 * hideTypeAndIndent puts the type name in front of each line for the location-only view;
	 * otherwise the lines are tab-indented under their type heading.
	 */
	private static void DumpLocations(Set locs, Dump d,
									  boolean hideTypeAndIndent) {
		for (Iterator iterator = locs.iterator(); iterator.hasNext(); ) {
			Allocations alloc = (Allocations)iterator.next();
			ScriptObject obj = (ScriptObject)alloc.get(0);
			String locName = "globalordeleted";
			int swfId = obj.getSwfId();
			int line = obj.getAllocationLocation();

			// A negative swf id prints as globalordeleted. Otherwise the movie URL is printed,
			// unless debug info maps the location to a module; then the module name is printed
			// from two characters past its first colon, with the translated line number.
			if (swfId >= 0) {
				locName = d.movies[swfId].url;
				if (d.movies[swfId].metaData != null) {
					MovieMetaData md = d.movies[swfId].metaData;
					DebugModule dm = md.getDebugModule(line);
					if (dm != null) {
						int firstColon = dm.name.indexOf(':');
						locName = dm.name.substring(firstColon + 2);
						line = dm.getLineNumber(line);
					}
				}
			}
			String prefix = "\t";
			if (hideTypeAndIndent) {
				prefix = d.stringTable[obj.getClassNameId()] + ":";
			}
			// A line value of -1 is printed as native.
			String lineStr = (line == -1) ? "native" : line + "";
			System.out.println(prefix + locName + ":" + lineStr + " -- (" +
							   alloc.size() + ") " + alloc.totalSize);
		}
	}

	/**
	 * Groups objects by class name, then orders the groups by descending total size. Ties fall
	 * back to the name, and since names are distinct keys no two groups compare equal, so TreeSet
	 * keeps all of them.
	 */
	private static Collection sortByType(List objs, final String[] ct) {
		// find distinct types
		HashMap typeMap = new HashMap();
		for (Iterator iterator = objs.iterator(); iterator.hasNext(); ) {
			ScriptObject obj = (ScriptObject)iterator.next();
			String className = ct[obj.getClassNameId()];
			Allocations group = (Allocations)typeMap.get(className);
			if (group == null) {
				group = new Allocations();
				typeMap.put(className, group);
			}
			group.add(obj);
		}

		Set sortedAllocations = new TreeSet(new Comparator() {
			public int compare(Object o1, Object o2) {
				Allocations a1 = (Allocations)o1;
				Allocations a2 = (Allocations)o2;
				if (a2.totalSize != a1.totalSize)
					return a2.totalSize - a1.totalSize;
				// equal sizes: order by type name so no group is dropped
				String n1 = ct[((ScriptObject)a1.get(0)).getClassNameId()];
				String n2 = ct[((ScriptObject)a2.get(0)).getClassNameId()];
				return n1.compareTo(n2);
			}
		});
		sortedAllocations.addAll(typeMap.values());
		return sortedAllocations;
	}

	/**
	 * Groups objects by their raw allocation location only, so objects from different movies that
	 * share a location end up in one group, which is shown using its first object's swf id.
	 */
	private static Set sortByLocation(List objs) {
		HashMap byloc = new HashMap();
		for (int i = 0; i < objs.size(); i++) {
			ScriptObject locObj = (ScriptObject)objs.get(i);
			Integer key = new Integer(locObj.getAllocationLocation());
			Allocations allocsInLoc = (Allocations)byloc.get(key);
			if (allocsInLoc == null) {
				allocsInLoc = new Allocations();
				byloc.put(key, allocsInLoc);
			}
			allocsInLoc.add(locObj);
		}

		// Sort locations by total size
		Set locs = new TreeSet(new Comparator() {
			public int compare(Object o1, Object o2) {
				Allocations a1 = (Allocations)o1;
				Allocations a2 = (Allocations)o2;
				// descending
				if (a2.totalSize != a1.totalSize)
					return a2.totalSize - a1.totalSize;
				// equal sizes: order by location so no group is dropped
				int l1 = ((ScriptObject)a1.get(0)).getAllocationLocation();
				int l2 = ((ScriptObject)a2.get(0)).getAllocationLocation();
				// Explicit comparisons give the ascending tie order by location.
				return (l1 < l2) ? -1 : ((l1 == l2) ? 0 : 1);
			}
		});
		locs.addAll(byloc.values());
		return locs;
	}

}
