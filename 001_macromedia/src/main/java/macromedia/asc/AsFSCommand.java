/*
 * Node for an fscommand call, holding the command expression and then its arguments as children.
 */
package macromedia.asc;

public class AsFSCommand extends AsParentNode
{
	public AsFSCommand(AsNode command, AsNode args)
	{
		addChild(command);
		addChild(args);
	}

	public AsNode getCommand()
	{
		return getChild(0);
	}

	public AsNode getArgs()
	{
		return getChild(1);
	}

	public int getType()
	{
		return kFSCommand;
	}

}
