/*
 * Servlet that lets a Flash client store, read and remove attributes of its HTTP session. service
 * takes up to three values from the FLASH.PARAMS request attribute, an action name followed by two
 * optional arguments, and hands them to setAction, getAction or removeAction. A non-null get
 * result is returned through the FLASH.RESULT request attribute. Each malformed call is rejected
 * with a RuntimeException carrying one of the message constants.
 */
package flex.server.j2ee.remote;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This simple servlet exposes the HttpSession through three operations: 
 * 	Set: to store attributes in the session
 * 	Get: to get attributes from the session
 * 	Remove: to remove attributes from the session
 */
public class Session extends GenericServlet
{
	private static final String NEED_ACTION = "'set', 'get', or 'remove' must be specified in the first argument.";
	private static final String NEED_NAME = "The name of the session attribute should be specified in the second argument.";
	private static final String NEED_VALUE = "The name of the value should be specified in the third argument.";
	private static final String BAD_SET_CALL = "The syntax for the set call is incorrect. The name of the session attribute should be specified in the second argument. The name of the value should be specified in the third argument. Optionally, a map of names and values may be given in the second argument.";
	private static final String BAD_GET_CALL = "The syntax for the get call is incorrect. The name of the session attribute should be specified in the second argument.  Optionally, an Array of the names to retrieve may be given in the second argument.";
	private static final String BAD_REMOVE_CALL = "The syntax for the remove call is incorrect. The name of the session attribute should be specified in the second argument.  Optionally, an Array of the names to remove may be given in the second argument.";
	private static final String TOO_MANY_ARGUMENTS = "Received too many arguments: . ";
	
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
	// Arguments come from a request attribute, not from request parameters. A value that is not a
	// List leaves the action null, which fails below.
	Object flashParams = request.getAttribute("FLASH.PARAMS");
	String action = null;
	Object arg1 = null;
	Object arg2 = null;

	if (flashParams instanceof List)
	{
		List args = (List)flashParams;
		// The action is taken with toString, so a null first element throws NullPointerException.
		if (args.size() > 0)
			action = args.get(0).toString();
		if (args.size() > 1)
			arg1 = args.get(1);
		if (args.size() > 2)
			arg2 = args.get(2);
		// More than three values are rejected. The count in the message is the list size plus one,
		// so four values report 5.
		if (args.size() > 3)
			throw new RuntimeException(new StringBuffer().append(TOO_MANY_ARGUMENTS).append(args.size() + 1).toString());
	}
	if (action == null)
	{
		throw new RuntimeException(NEED_ACTION);
	}

	Object result = null;
	// The cast limits the servlet to HTTP requests, and getSession creates a session when none
	// exists.
	HttpSession session = ((HttpServletRequest)request).getSession();
	// Action names match ignoring case, so SET and Get are both accepted.
	if ("set".equalsIgnoreCase(action))
	{
		setAction(arg1, arg2, session);
	}
	else if ("get".equalsIgnoreCase(action))
	{
		result = getAction(arg1, arg2, session);
	}
	else if ("remove".equalsIgnoreCase(action))
	{
		removeAction(arg1, arg2, session);
	}else{
		throw new RuntimeException(NEED_ACTION);
	}
	
	// set, remove and a get of a missing attribute leave FLASH.RESULT unset.
	if (result != null)
		request.setAttribute("FLASH.RESULT", result);
	}

	private void setAction(Object arg1, Object arg2, HttpSession session)
	{
		boolean goodArgs = false;
		// A map alone stores each entry under its key, which must be a String. A non-String key
		// throws partway, after earlier entries are already stored. A String name with a non-null
		// value stores one attribute. A null value, or a map with a second argument, is rejected.
		if (arg1 instanceof Map && arg2 == null)
		{
			goodArgs = true;
			Map map = (Map)arg1;
			Iterator iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry)iterator.next();
				session.setAttribute((String)entry.getKey(), entry.getValue());
			}
		}
		else if (arg1 instanceof String && arg2 != null) {
			goodArgs = true;
			session.setAttribute((String)arg1, arg2);
		}
		if (!goodArgs)
		{
			throw new RuntimeException(BAD_SET_CALL);
		}
	}

	private Object getAction(Object arg1, Object arg2, HttpSession session)
	{
		Object result = null;
		boolean goodArgs = false;
		// With no name, every session attribute is copied into a new map; in this case arg2 is not
		// checked.
		if (arg1 == null) 
		{
			goodArgs = true;
			Enumeration names = session.getAttributeNames();
			HashMap map = new HashMap();
			while (names.hasMoreElements()) {
				String str = (String)names.nextElement();
				map.put(str, session.getAttribute(str));
			}
			result = map;
		} 
		else if (arg1 instanceof Collection && arg2 == null)
		{
			// A collection of names gives one map entry per name, with absent attributes mapped to
			// null. A non-String element throws ClassCastException.
			goodArgs = true; 
			HashMap map = new HashMap();
			Collection col = (Collection)arg1;
			Iterator iterator = col.iterator();
			while(iterator.hasNext())
			{
				String str = (String)iterator.next();
				map.put(str, session.getAttribute(str));
			}
			result = map;
		}
		else if (arg1 instanceof String && arg2 == null)
		{
			goodArgs = true; 
			// A single name returns that attribute directly, or null when it is absent.
			result = session.getAttribute((String)arg1);
		}
		if (!goodArgs)
		{
			throw new RuntimeException(BAD_GET_CALL);
		}
		return result;
	}

	/**
	 * Removes each name in a collection, or one named attribute. A second argument, or any other
	 * first argument including null, is rejected.
	 */
	private void removeAction(Object arg1, Object arg2, HttpSession session)
	{
		boolean goodArgs = false;
		// Support remove(with collection)
		if (arg1 instanceof Collection && arg2 == null)
		{
			goodArgs = true;
			Collection col = (Collection)arg1;
			Iterator iterator = col.iterator();
			while(iterator.hasNext())
			{
				String str = (String)iterator.next();
				session.removeAttribute(str);
			}
		}else 
		// Support remove(without collection)
		if (arg1 instanceof String && arg2 == null)
		{
			goodArgs = true; 
			session.removeAttribute((String)arg1);
		}

		if (!goodArgs)
		{
			throw new RuntimeException(BAD_REMOVE_CALL);
		}
	}
}
