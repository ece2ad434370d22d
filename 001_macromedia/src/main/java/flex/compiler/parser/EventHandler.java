package flex.compiler.parser;

import flex.compiler.BaseEvent;

/**
 * An event handler of an MXML document: the id of the object, the name of
 * the event and the ActionScript text that handles it. The id and event
 * name are null for the handlers of a service.
 */
public class EventHandler extends BaseEvent
{
	private String id;
	private String eventName;
	private String eventHandlerText;
	private Script script;

	public EventHandler(String id, String eventName, String eventHandlerText)
	{
		super(0, 0);
		this.id = id;
		this.eventName = eventName;
		this.eventHandlerText = eventHandlerText;
	}

	public String getId()
	{
		return id;
	}

	public String getEventName()
	{
		return eventName;
	}

	public String getEventHandlerText()
	{
		return eventHandlerText;
	}

	/**
	 * The script that holds the handler; its class line number is added to this one's.
	 */
	public void setScript(Script script)
	{
		this.script = script;
	}

	public int getClassLineNumber()
	{
		// An own number of 3 inside a script at 40 gives 43. Without a script it is the own
		// number.
		return super.getClassLineNumber() + (script == null ? 0 : script.getClassLineNumber());
	}

	public boolean shouldAllowXmlLineOffset()
	{
		// Every class line of a handler maps to its start line.
		return false;
	}
}
