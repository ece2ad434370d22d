/*
 * Service model holding endpoint, handler and port settings plus its operations keyed by name.
 */
package flex.compiler.parser;

import flex.compiler.reflect.Type;

import java.util.HashMap;
import java.util.Map;

public class Service extends Model
{
	public String proxyUrl;
	public String wsdlURL;
    public int defaultConcurrency;
	public EventHandler resultHandler;
	public EventHandler faultHandler;
	public EventHandler loadHandler;
	public String port;
	public String service;
	public String serviceName;
	public Map operations = new HashMap();
	public boolean showBusyCursor = false;
    public boolean useProxy = true;

	public Service( Type type)
		{ super( type ); }

	/**
	 * Duplicate names are refused: returns false and keeps the first operation, otherwise stores
	 * it and returns true.
	 */
	public boolean addOperation( Operation oper )
	{
		if (operations.containsKey(oper.name))
			return false;
		else
			operations.put( oper.name, oper );
		return true;
	}
}
