package flex.compiler.optimizer;

import macromedia.swf.Action;
import macromedia.swf.ActionConstants;
import macromedia.swf.actions.DefineFunction;
import macromedia.swf.types.ActionList;

/**
 * A peephole optimizer of action lists: a value pushed and popped at once
 * is dropped, in function bodies too. The list is changed in place and
 * returned.
 */
public class ActionOptimizer
{
	public static ActionList optimize(ActionList list)
	{
		int i = 0;
		while (i < list.size())
		{
			Action action = list.getAction(i);
			if (action instanceof DefineFunction)
			{
				// Function bodies are optimized recursively before the outer list moves on.
				optimize(((DefineFunction) action).actionList);
			}
			if (action.code == ActionConstants.actionPush && i + 1 < list.size()
				&& list.getAction(i + 1).code == ActionConstants.actionPop)
			{
				list.remove(i + 1);
				list.remove(i);
				// Step back so that the action before the removed pair can pair with the one after
				// it. Push, push, pop, pop thus all go.
				if (i > 0)
					i--;
			}
			else
			{
				i++;
			}
		}
		return list;
	}
}
