/*
 * An HTTP client GET method whose public setter passes the flag to the protected
 * setConnectionCloseForced.
 */
package flex.server.j2ee.proxy;

import org.apache.commons.httpclient.methods.GetMethod;

public class FlexGetMethod extends GetMethod
{
	public FlexGetMethod(String uri)
	{
		super(uri);
	}
	
	public void setConnectionForced(boolean close)
	{	        
		setConnectionCloseForced(close);
	}
}
