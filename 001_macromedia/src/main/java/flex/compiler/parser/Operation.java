package flex.compiler.parser;

/**
 * An operation of a WebService tag, with its handlers and its request.
 */
public class Operation
{
	public String name;
	public EventHandler faultHandler;
	public EventHandler resultHandler;
	public int concurrency;
	public String resultFormat;
	public String showBusyCursor;
	public Model myRequest;

	/**
	 * Handlers are made from the handler texts that are not null, at the given xml line.
	 */
	public Operation(String name, String faultHandler, String resultHandler, int concurrency,
					 String resultFormat, int xmlLine, String showBusyCursor)
	{
		this.name = name;
		// A null text leaves that handler null. Both handlers get the same xml line.
		this.faultHandler = handler(faultHandler, xmlLine);
		this.resultHandler = handler(resultHandler, xmlLine);
		this.concurrency = concurrency;
		this.resultFormat = resultFormat;
		this.showBusyCursor = showBusyCursor;
	}

	static EventHandler handler(String text, int xmlLine)
	{
		if (text == null)
			return null;
		// Only the handler text is given; the first two arguments stay null.
		EventHandler handler = new EventHandler(null, null, text);
		handler.setXmlLineNumber(xmlLine);
		return handler;
	}
}
