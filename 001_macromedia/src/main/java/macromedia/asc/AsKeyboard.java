/*
 * Maps named keys such as "<Enter>" to integer key codes through a singleton that fills its tables
 * lazily. After the first getInstance fills the tables, lookupKeyCode matches names in any case
 * and otherwise falls back to the code of a single printable character.
 */
package macromedia.asc;

import java.util.HashMap;
import java.util.Map;

class AsKeyboard
{

	private static AsKeyboard s_instance = new AsKeyboard();

	private boolean m_initialized;

	/**
	 * Every call runs initialize, but the m_initialized guard means only the first call fills the
	 * maps.
	 */
	public static AsKeyboard getInstance()
	{
		s_instance.initialize();
		return s_instance;
	}

	private Map m_stringToKeycode = new HashMap();
	private Map m_keycodeToString = new HashMap();

	public static final int kLEFT = 1;
	public static final int kRIGHT = 2;
	public static final int kHOME = 3;
	public static final int kEND = 4;
	public static final int kINSERT = 5;
	public static final int kDELETE = 6;
	public static final int kBACKSPACE = 8;
	public static final int kENTER = 13;
	public static final int kUP = 14;
	public static final int kDOWN = 15;
	public static final int kPAGEUP = 16;
	public static final int kPAGEDOWN = 17;
	public static final int kTAB = 18;
	public static final int kESCAPE = 19;

	void initialize()
	{
		if ( m_initialized )
			return;
		// The flag is set before any key is registered, so a repeated call returns at once instead
		// of registering the keys again.
		m_initialized = true;
		registerKeycode( kLEFT, "<Left>" );
		registerKeycode( kRIGHT, "<Right>" );
		registerKeycode( kHOME, "<Home>" );
		registerKeycode( kEND, "<End>" );
		registerKeycode( kINSERT, "<Insert>" );
		registerKeycode( kDELETE, "<Delete>" );
		registerKeycode( kBACKSPACE, "<Backspace>" );
		registerKeycode( kENTER, "<Enter>" );
		registerKeycode( kUP, "<Up>" );
		registerKeycode( kDOWN, "<Down>" );
		registerKeycode( kPAGEUP, "<PageUp>" );
		registerKeycode( kPAGEDOWN, "<PageDown>" );
		registerKeycode( kTAB, "<Tab>" );
		registerKeycode( kESCAPE, "<Escape>" );
		// Space has no named constant, so it is registered with its character code 32.
		registerKeycode( 32, "<Space>" );
	}

	void registerKeycode( int keycode, String keystr )
	{
		// Names are stored lower-cased, and lookupKeyCode lower-cases its input too, so "<ENTER>"
		// and "<enter>" both give 13.
		String key = keystr.toLowerCase();
		m_stringToKeycode.put( key, new Integer( keycode ) );
		m_keycodeToString.put( new Integer( keycode ), key );
	}

	public int lookupKeyCode( String keystr )
	{
		int result = -1;

		// A registered name wins. Otherwise a one-character string at or above space gives its own
		// code, so "a" gives 97. Anything else, including the empty string or an unregistered
		// multi-character name, gives -1.
		String key = keystr.toLowerCase();
		Integer keycode = (Integer)m_stringToKeycode.get( key );
		if ( keycode != null )
			result = keycode.intValue();
		else if ( keystr.length() == 1 && keystr.charAt( 0 ) >= ' ' )
			result = (int)keystr.charAt( 0 );

		return result;
	}
}
