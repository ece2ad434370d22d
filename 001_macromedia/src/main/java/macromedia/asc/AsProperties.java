/*
 * Two-way table between numeric sprite property codes and their lowercase names such as _x or
 * _alpha. getInstance builds one shared instance and fills it through initialize. After that,
 * lookupProperty maps a name to its code and getPropertyVariable maps a code back to its name.
 */
package macromedia.asc;

import java.util.HashMap;
import java.util.Map;

public class AsProperties implements SpriteConstants
{	
	public static final int kReadOK = 1;
	public static final int kWriteOK = 2;

	private static AsProperties s_instance;
	private boolean m_initialized;
	private Map m_properties; 
	private Map m_stringToProperty;    

	public AsProperties()
	{
		m_properties = new HashMap();
		m_stringToProperty = new HashMap();	    
		m_initialized = false;
	}

	public static AsProperties getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new AsProperties();
			s_instance.initialize();
		}
		return s_instance;
	}

	public void initialize()
	{
		// The flag turns repeated calls into no-ops, so the maps are filled only once.
		if (m_initialized)
			return;
		m_initialized = true;
			
		registerProperty(0, "_x", 3, 4);
		registerProperty(1, "_y", 3, 4);
		registerProperty(20, "_xmouse", 1, 5);
		registerProperty(21, "_ymouse", 1, 5);
		registerProperty(2, "_xscale", 3, 4);
		registerProperty(3, "_yscale", 3, 4);
		registerProperty(8, "_width", 3, 4);
		registerProperty(9, "_height", 3, 4);
		registerProperty(6, "_alpha", 3, 4);
		registerProperty(7, "_visible", 3, 4);
		registerProperty(11, "_target", 1, 4);
		registerProperty(10, "_rotation", 3, 4);
		registerProperty(13, "_name", 3, 4);
		registerProperty(12, "_framesloaded", 1, 4);
		registerProperty(14, "_droptarget", 1, 4);
		registerProperty(4, "_currentframe", 1, 4);
		registerProperty(5, "_totalframes", 1, 4);
		registerProperty(16, "_highquality", 3, 4);
		registerProperty(19, "_quality", 3, 5);
		registerProperty(17, "_focusrect", 3, 4);
		registerProperty(18, "_soundbuftime", 3, 4);
		registerProperty(15, "_url", 1, 4);
	}

	public void registerProperty(int property, String s, int flags, int version)
	{
		m_properties.put(new Integer(property), s);
		m_stringToProperty.put(s, new Integer(property));
	}

	public int lookupProperty(String name)
	{
		// Keys are stored in lowercase, so matching ignores case: "_XScale" becomes "_xscale" and
		// yields 2, while an unregistered name yields -1.
		String key = name.toLowerCase();
		Integer value = (Integer)m_stringToProperty.get(key);
		if (value != null)
			return value.intValue();
		else
			return -1;
	}

	/**
	 * Returns the registered name for a code, so 20 gives "_xmouse"; an unregistered code gives
	 * null from the map.
	 */
	public final String getPropertyVariable(int property)
	{
		return (String)m_properties.get(new Integer(property));
	}
}
