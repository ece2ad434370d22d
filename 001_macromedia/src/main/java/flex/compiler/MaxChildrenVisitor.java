/*
 * Checks a document's models against the MaxChildren metadata on their types and reports each
 * violation through the thread-local message handler. Child models are visited only beneath a clip
 * whose type carries a MaxChildren parameter. Each walk stops once success turns false, so later
 * violations in that walk go unreported.
 */
package flex.compiler;

import flex.compiler.parser.Model;
import flex.compiler.parser.MovieClip;
import flex.compiler.parser.MxmlDocument;
import flex.compiler.reflect.CustomAttribute;

import java.util.Iterator;
import java.util.List;

public class MaxChildrenVisitor
{
	private MxmlDocument doc;
	private MessageHandler messageHandler;
	
	public MaxChildrenVisitor(MxmlDocument doc)
	{
		this.doc = doc;
		// The handler is captured at construction, so it must already be set on this thread.
		messageHandler = MessageHandler.getThreadLocalMessageHandler();
	}
	
	private boolean followsMaxChildrenLimit(Model model)
	{
		boolean success = true;
		if (model instanceof MovieClip)
		{
			MovieClip movieClip = ((MovieClip) model);
			Iterator iter = movieClip.getType().attributes();
			while (iter.hasNext())
			{
				CustomAttribute md = (CustomAttribute) iter.next();
				// The first parameter of each MaxChildren attribute is read as the limit.
				if (md.getName() != null && md.getName().equals("MaxChildren")) // Found metadata
				{
					// Evaluate
					String maxChildren = md.getParameter(0);
					if (maxChildren != null)
					{
						try
						{
							int max = Integer.parseInt(maxChildren);
							int num = 0;
							if (movieClip.hasChildren())
							{
								List children = movieClip.children();
								num = children.size();
								for (int i = 0; i < num; i++)
								{
									// The && short-circuits, so once one child fails the remaining
									// children are not visited.
									success = success && followsMaxChildrenLimit((Model) children.get(i));
								}
							}
							// For example, a limit of 2 with 3 children reports "allowed = 2,
							// actual = 3".
							if (num > max)
							{
								success = false;
								messageHandler.error(0, model.getXmlLineNumber(), doc.path, "Exceeded max number of children, allowed = " +
																					         max + ", actual = " + num);
							}
						}
						catch (NumberFormatException nfe)
						{
							// A limit that is not an integer is reported as an error and counts as
							// a failure.
							success = false;
							messageHandler.error(0, model.getXmlLineNumber(), doc.path, "Could not parse MaxChildren metadata."); 
						}
					}
				}
			}
		}
		
		return success;
	}
	
	public boolean checkMaxChildren(MxmlDocument doc)
	{
		boolean success = true;
		for (Iterator i = doc.models.iterator(); i.hasNext(); )
		{
			Model model = (Model) i.next();
			// After the first failing model, the remaining models are skipped.
			success = success && followsMaxChildrenLimit(model);
		}
		return success;
	}

}
