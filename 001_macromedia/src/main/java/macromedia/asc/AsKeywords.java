/*
 * Holds the reserved words and built-in function names of the script language, each paired with an
 * integer code, in forward and reverse maps on a lazily filled singleton. getInstance fills the
 * tables once. After that, lookupKeyword and lookupFunction turn a source word into its code or
 * -1, and getKeyword and getFunction turn a code back into text. Keywords must match case exactly,
 * while function names match in any case.
 */
package macromedia.asc;

import java.util.HashMap;
import java.util.Map;

public class AsKeywords implements Functions
{
	/**
	 * Forward maps go from text to boxed code and reverse maps from code to text; each add method
	 * writes one entry into each map of its pair.
	 */
	private Map m_stringToKeyword = new HashMap();
	private Map m_stringToFunction = new HashMap();
	private Map m_keywordToString = new HashMap();
	private Map m_functionToString = new HashMap();

	private static AsKeywords s_instance = new AsKeywords();

	/**
	 * Each call runs initialize, whose flag makes only the first call fill the tables.
	 */
	public static AsKeywords getInstance()
	{
		s_instance.initialize();
		return s_instance;
	}

	private boolean m_initialized = false;

    /**
     * Keyword text is stored as given, so keyword lookup is case-sensitive. Adding a name again
     * replaces its code, and adding a code again makes the reverse map keep the later name.
     */
    public void addKeyword(int keyword, String name)
	{
		m_stringToKeyword.put(name, new Integer(keyword));
    	m_keywordToString.put(new Integer(keyword), name);
	}

	/**
	 * Only the lookup key is lower-cased, while the reverse map keeps the spelling passed in. So
	 * after this, getFunction(34) gives "printNum" while lookupFunction("PRINTNUM") gives 34.
	 */
	public void addFunction(int functionCode, String name)
	{
		String key = name.toLowerCase();
		m_stringToFunction.put(key, new Integer(functionCode));
    	m_functionToString.put(new Integer(functionCode), name);
	}

	public String getKeyword( int keyword )
	{
		// Gives null for a code that was never added.
		return (String) m_keywordToString.get( new Integer( keyword ) );
	}

    public String getFunction( int functionCode )
	{
		return (String) m_functionToString.get( new Integer( functionCode ) );
	}

	/**
	 * The name is matched as given, with no lowering: "if" gives 100024, while "If" gives -1.
	 */
	public int lookupKeyword(String name)
	{
		Integer code = (Integer) m_stringToKeyword.get(name);
		if (code != null)
			return code.intValue();
		return -1;
	}

	/**
	 * Lowers the name to match the keys built by addFunction, so "GotoAndPlay" gives 1; a null
	 * name throws rather than giving -1.
	 */
	public int lookupFunction(String name)
	{
		String key = name.toLowerCase();
        Integer code = (Integer) m_stringToFunction.get(key);
		if (code != null)
			return code.intValue();
		return -1;
	}

	public void initialize()
	{
		if (m_initialized)
			return;
		// The flag is set before any entry is added, so a second call returns at once and never
		// re-adds entries.
		m_initialized = true;

		addKeyword(100028, "do");
		addKeyword(100027, "for");
		addKeyword(100026, "in");
		addKeyword(100042, "new");
		addKeyword(100047, "function");
		addKeyword(100046, "return");

		addKeyword(100025, "while");
		addKeyword(100024, "if");
		addKeyword(100030, "else");

		addKeyword(100022, "and");
		addKeyword(100023, "or");
		addKeyword(100040, "not");

		addKeyword(100050, "on");
		addKeyword(100051, "ifFrameLoaded");
		addKeyword(100049, "tellTarget");
		addKeyword(100048, "onClipEvent");

		addKeyword(100045, "var");

		addKeyword(100029, "break");
		addKeyword(100053, "continue");
		addKeyword(100054, "switch");
		addKeyword(100056, "try");
		addKeyword(100057, "catch");
		addKeyword(100058, "throw");
		addKeyword(100041, "void");
		addKeyword(100055, "with");
		addKeyword(100044, "delete");
		addKeyword(100032, "typeof");

		addKeyword(100033, "add");
		addKeyword(100034, "eq");
		addKeyword(100035, "ne");
		addKeyword(100036, "le");
		addKeyword(100037, "ge");
		addKeyword(100039, "gt");
		addKeyword(100038, "lt");

		addKeyword(100031, "this");

		addKeyword(100065, "default");
		addKeyword(100066, "case");

		addKeyword(100071, "instanceof");

		addKeyword(100072, "class");
		addKeyword(100073, "extends");
		addKeyword(100074, "public");
		// Protected is given 199999 rather than a code next to the other access words, so code
		// comparing keyword codes sees that value for it.
		addKeyword(199999, "protected");
		addKeyword(100075, "private");
		addKeyword(100076, "static");
		addKeyword(100077, "interface");
		addKeyword(100078, "implements");
		addKeyword(100080, "import");
		addKeyword(100081, "dynamic");
		addKeyword(100085, "intrinsic");

		addKeyword(100082, "finally");

		// Function codes are small integers with their own numbering, separate from the keyword
		// codes. Event names share this one map with callable built-ins, so a lookup alone does
		// not tell the two kinds apart.
		addFunction(18, "press");
        addFunction(19, "release");
        addFunction(16, "set");
        addFunction(8, "play");
        addFunction(9, "stop");
        addFunction(10, "fscommand");
        addFunction(11, "trace");
        addFunction(32, "print");
        addFunction(34, "printNum");
        addFunction(33, "printAsBitmap");
        addFunction(35, "printAsBitmapNum");
        addFunction(36, "load");
        addFunction(38, "unload");
        addFunction(44, "data"); // event handler
        addFunction(5, "nextScene");
        addFunction(4, "prevScene");
        addFunction(3, "nextFrame");
        addFunction(2, "prevFrame");
        addFunction(17, "setProperty");
        addFunction(14, "duplicateMovieClip");
        addFunction(15, "removeMovieClip");
        addFunction(12, "startDrag");
        addFunction(13, "stopDrag");
        addFunction(6, "toggleHighQuality");
        addFunction(7, "stopAllSounds");

        addFunction(20, "releaseOutside");  // event handler
        addFunction(22, "rollOver");        // event handler
        addFunction(21, "rollOut");         // event handler
        addFunction(23, "dragOver");        // event handler
        addFunction(24, "dragOut");         // event handler

        addFunction(37, "enterFrame"); // event handler
        addFunction(39, "mouseMove");
        addFunction(40, "mouseDown");
        addFunction(41, "mouseUp");
        addFunction(42, "keyDown");
        addFunction(43, "keyUp");

        addFunction(25, "getURL");
        addFunction(26, "loadMovie");
        addFunction(27, "loadMovieNum");
        addFunction(28, "loadVariables");
        addFunction(29, "loadVariablesNum");
        addFunction(30, "unloadMovie");
        addFunction(31, "unloadMovieNum");

        addFunction(1, "gotoAndPlay");
        addFunction(0, "gotoAndStop");

		addFunction(45, "call");
		addFunction(63, "Number");
		addFunction(64, "String");

        addFunction(47, "get");
        addFunction(48, "eval");

        addFunction(49, "substring");
        addFunction(50, "mbsubstring");
        addFunction(51, "int");
        addFunction(52, "length");
        addFunction(53, "mblength");
        addFunction(54, "random");
        addFunction(55, "getProperty");
        addFunction(56, "ord");
        addFunction(57, "chr");
        addFunction(58, "mbord");
        addFunction(59, "mbchr");

        addFunction(61, "getVersion");
        addFunction(66, "getTimer");
        addFunction(62, "targetPath");
		addFunction(67, "initialize");
		addFunction(68, "construct");
	}

}
