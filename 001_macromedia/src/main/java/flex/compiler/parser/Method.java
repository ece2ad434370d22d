/*
 * Holds the settings of one RemoteObject method. The fault and result handler texts each become an
 * EventHandler through Operation.handler with the tag's line, while myRequest is left for callers
 * to set.
 */
package flex.compiler.parser;

/**
 * A method of a RemoteObject tag, with its handlers and its arguments.
 */
public class Method
{
	public String name;
	public EventHandler faultHandler;
	public EventHandler resultHandler;
	public int concurrency;
	public String showBusyCursor;
	public Model myRequest;

	public Method(String name, String faultHandler, String resultHandler, int concurrency,
				  int xmlLine, String showBusyCursor)
	{
		this.name = name;
		this.faultHandler = Operation.handler(faultHandler, xmlLine);
		this.resultHandler = Operation.handler(resultHandler, xmlLine);
		this.concurrency = concurrency;
		this.showBusyCursor = showBusyCursor;
	}
}
