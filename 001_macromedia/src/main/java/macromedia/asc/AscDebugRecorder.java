/*
 * Collects debug data per module index and writes it through this recorder's AsRecorder output. An
 * AscActionScriptDebug is created the first time any add method names an index, and scripts,
 * offsets, breakpoints and registers are all forwarded to that module's object. adjustOffsets
 * shifts recorded offsets, and writeAllDebugInfo emits each module and then clears it.
 */
package macromedia.asc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * This compiles the debug information for a given SWF into a stream of bytes
 */

public class AscDebugRecorder extends AsRecorder
{
	public AscDebugRecorder(int outputFormatVersion)
	{
		super(outputFormatVersion);
	}

	/**
	 * Keyed by Integer module index; entries stay after writeAllDebugInfo and are removed only by
	 * clear.
	 */
	Map m_debugModules = new HashMap();

	public void addScript(int moduleIndex, AscAsScript script)
	{
		AscActionScriptDebug debugModule = (AscActionScriptDebug)m_debugModules.get( new Integer( moduleIndex ) );
		if ( debugModule == null )
		{
			debugModule = new AscActionScriptDebug();
			m_debugModules.put( new Integer( moduleIndex ), debugModule );
		}
		debugModule.addScript( script );
	}

	public void addOffset(int moduleIndex, AsDebugOffset offset)
	{
		AscActionScriptDebug debugModule = (AscActionScriptDebug)m_debugModules.get( new Integer( moduleIndex ) );
		if ( debugModule == null )
		{
			debugModule = new AscActionScriptDebug();
			m_debugModules.put( new Integer( moduleIndex ), debugModule );
		}
		debugModule.addOffset( offset );
	}

	public void addBreakpoint(int moduleIndex, int offset)
	{
		AscActionScriptDebug debugModule = (AscActionScriptDebug)m_debugModules.get( new Integer( moduleIndex ) );
		if ( debugModule == null )
		{
			debugModule = new AscActionScriptDebug();
			m_debugModules.put( new Integer( moduleIndex ), debugModule );
		}
		debugModule.addBreakpoint( offset );
	}

	public void addRegisters(int moduleIndex, AsDebugRegister register)
	{
		AscActionScriptDebug debugModule = (AscActionScriptDebug)m_debugModules.get( new Integer( moduleIndex ) );
		if ( debugModule == null )
		{
			debugModule = new AscActionScriptDebug();
			m_debugModules.put( new Integer( moduleIndex ), debugModule );
		}
		debugModule.addRegisters( register );
	}

	public void adjustOffsets(int moduleIndex, int adjustment, int offset)
	{
		// An index of -1 applies the adjustment to all modules and passes the offset on. A single
		// module gets -1 as its offset instead, and an unknown index is ignored.
		if ( moduleIndex == -1 )
		{
			Iterator modules = m_debugModules.values().iterator();
			while ( modules.hasNext() )
			{
				AscActionScriptDebug asdebug = (AscActionScriptDebug) modules.next();
				asdebug.adjustOffsets(adjustment, offset);
			}
		}
		else
		{
			AscActionScriptDebug debugModule = (AscActionScriptDebug)m_debugModules.get( new Integer( moduleIndex ) );
			if ( debugModule != null )
			{
				debugModule.adjustOffsets(adjustment, -1);
			}
		}
	}

	public void writeAllDebugInfo()
	{
		// Modules are written in HashMap iteration order, which is not tied to module index.
		Iterator modules = m_debugModules.values().iterator();
		while ( modules.hasNext() )
		{
			AscActionScriptDebug debugModule = (AscActionScriptDebug) modules.next();
			debugModule.writeDebugInfo( this );
			debugModule.clearDebugInfo();
		}
	}

	void clear()
	{
		m_debugModules.clear();
	}

	void copy(AscDebugRecorder debugRecorder)
	{
		// Pushes this recorder's modules into the given recorder, sharing the same
		// AscActionScriptDebug objects. Indexes the target already holds keep their own entry,
		// because addActionScriptDebug only fills absent keys.
		Iterator it = m_debugModules.entrySet().iterator();
		while ( it.hasNext() )
		{
			Map.Entry entry = (Map.Entry) it.next();
			int key = ( ( Integer ) entry.getKey() ).intValue();
			AscActionScriptDebug asdebug = (AscActionScriptDebug) entry.getValue();
			debugRecorder.addActionScriptDebug( key, asdebug );
		}
	}

	void addActionScriptDebug( int key, AscActionScriptDebug asdebug )
	{
		Integer intKey = new Integer( key );
		if ( !m_debugModules.containsKey( intKey ) )
		{
			m_debugModules.put( intKey, asdebug );
		}
	}
}
