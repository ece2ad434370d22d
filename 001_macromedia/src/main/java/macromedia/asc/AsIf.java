/*
 * Node for an if statement with condition, body and else-body children; the two-argument
 * constructor leaves the else position null.
 */
package macromedia.asc;

public class AsIf extends AsParentNode
{
	
	public AsIf(AsNode condition, AsNode body)
	{
	    this(condition, body, null);
	}
	
	public AsIf(AsNode condition, AsNode body, AsNode elseBody)
	{
		addChild(condition);
		addChild(body);
		addChild(elseBody);
	}

	public AsNode getCondition()
	{
		return getChild(0);
	}

	public AsNode getBody()
	{
		return getChild(1);
	}
	
	/**
	 * The body and else positions can be replaced after construction, while the condition cannot.
	 */
	public void setBody(AsNode body)
	{
		setChild(1, body);
	}

	public AsNode getElseBody()
	{
		return getChild(2);
	}
	
	public void setElseBody(AsNode node)
	{
	    setChild(2, node);
	}

	public int getType()
	{
		return kIf;
	}


}
