/*
 * An HTTP client POST method whose public setter passes the flag to the protected
 * setConnectionCloseForced.
 */
package flex.server.j2ee.proxy;

import org.apache.commons.httpclient.methods.PostMethod;

public class FlexPostMethod extends PostMethod
{
	public FlexPostMethod(String uri)
	{
		super(uri);
	}
	
	public void setConnectionForced(boolean close)
	{	        
		setConnectionCloseForced(close);
	}
}
