package flex.compiler.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Watches a property of its parent's value (of the document at the root).
 */
public class PropertyWatcher extends Watcher
{
	/**
	 * The event name of a value that never changes: nothing dispatches it.
	 */
	static final String NO_CHANGE_EVENT = "__NoChangeEvent__";

	public String property;
	public String pathToProperty;
	public String typeName;
	public boolean isPackage;
	public int loadError;
	public boolean preventBindingExecutionOnCreate;

	private List bindingExpressions = new ArrayList();

	public PropertyWatcher(int id, String property)
	{
		super(id);
		this.property = property;
	}

	/**
	 * A class or package name is reached through its path and is not watched itself.
	 */
	public boolean shouldWriteSelf()
	{
		return !isPackage;
	}

	public void addNoChangeEvent()
	{
		// Matches by name, so the no-change event is added at most once however often this is
		// called.
		for (int i = 0; i < changeEvents.size(); i++)
		{
			if (NO_CHANGE_EVENT.equals(((ChangeEvent) changeEvents.get(i)).name))
				return;
		}
		addChangeEvent(NO_CHANGE_EVENT, false);
	}

	public void addBindingExpression(BindingExpression bindingExpression)
	{
		// Each binding expression is kept once, in first-added order.
		if (!bindingExpressions.contains(bindingExpression))
			bindingExpressions.add(bindingExpression);
	}

	public Collection getBindingExpressions()
	{
		return bindingExpressions;
	}
}
