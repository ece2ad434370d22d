package flex.compiler.parser;

import flex.compiler.reflect.Type;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A RemoteObject tag. Methods are keyed by name, so a name appears at most once.
 */
public class RemoteObject extends Model
{
	public String source;
	public String name;
	public String type;
	public String endpointUrl;
	/** the class of the object that relays results and faults to the document's handlers */
	public String responderClass = "mx.remoting.RelayResponder";
	public int defaultConcurrency;
	public boolean showBusyCursor;
	public EventHandler resultHandler;
	public EventHandler faultHandler;
	/**
	 * Methods keep the order in which they were added.
	 */
	public Map methods = new LinkedHashMap();

	public RemoteObject(Type type)
	{
		super(type);
	}

	/**
	 * A duplicate name returns false and keeps the first method registered.
	 */
	public boolean addMethod(Method method)
	{
		// The check comes before put, which would otherwise replace the first method.
		if (methods.containsKey(method.name))
			return false;
		methods.put(method.name, method);
		return true;
	}
}
