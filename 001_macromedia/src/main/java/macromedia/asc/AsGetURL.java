/*
 * Node for a getURL call, holding the url and an optional window as children and the request
 * method as an int.
 */
package macromedia.asc;

// getURL(url, window);
public class AsGetURL extends AsParentNode
{
	private int m_method;

	public AsGetURL(AsNode url, AsNode window, int method)
	{
		addChild(url);
		addChild(window);
		m_method = method;
	}

	int getStatementType()
	{
		return 25;
	}

	/**
	 * Builds the arguments in call order: the url, then the window if present. Method 1 adds GET,
	 * 2 adds POST and any other value adds nothing. Without a window, the method is dropped.
	 */
	AsList getParameterList()
	{
		AsList paramList = new AsList();
		paramList.append(getURL());
		if (getWindow() != null)
		{
			paramList.append(getWindow());
			// method 1 is GET, method 2 is POST
			if (m_method == 1)
				paramList.append(new AsString("GET"));
			else if (m_method == 2)
				paramList.append(new AsString("POST"));
		}

		return paramList;
	}

	AsNode getURL()
	{
		return getChild(0);
	}

	AsNode getWindow()
	{
		return getChild(1);
	}

	int getMethod()
	{
		return m_method;
	}

    public int getType()
	{
		return kGetURL;
	}

}
