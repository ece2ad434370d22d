package flex.compiler.parser;

import java.util.ArrayList;
import java.util.Collection;

import macromedia.asc.AsNode;

/**
 * A watcher whose value is computed from an expression; the watchers of
 * that expression trigger it.
 */
public abstract class EvaluationWatcher extends Watcher
{
	public AsNode evaluationNode;
	public Watcher parentWatcher;

	private Collection triggeringWatchers = new ArrayList();

	public EvaluationWatcher(int id, BindingExpression bindingExpression)
	{
		super(id);
	}

	public Collection getTriggeringWatchers()
	{
		return triggeringWatchers;
	}

	public void addTriggeringWatcher(Watcher watcher)
	{
		// A watcher added twice is kept once, at its first place.
		if (!triggeringWatchers.contains(watcher))
			triggeringWatchers.add(watcher);
	}

	/**
	 * The ActionScript text of the expression.
	 */
	public abstract String getEvaluationPart();
}
