package flex.compiler.parser;

import java.util.Iterator;

/**
 * The AnonymousObjectGraph represents custom, anonymous class declarations that 
 * exist within MXML.
 *
 * This class is stored as a Model with the METADATA and setIsExternallyDefined()
 * property.  The Model has a pointer to the declaration in the properties list.
 *
 * The ignoreRoot Property becomes true when the first property refers to a
 * nested Model.  The root component of the document must then be ignored and
 * the contained Model expanded.
 */
public class AnonymousObjectGraph extends Model
{
	public static final String METADATA = "AnonymousObjectGraph";
	private boolean ignoreRoot = false;
	
	public AnonymousObjectGraph()
	{
		// Modeled as a plain Object type.
		super(BuiltinLoader.ObjectType);
	}
	
	public boolean shouldIgnoreRoot()
	{
		return ignoreRoot;
	}
	
	/**
	 * Validates the anonymous class declaration    
	 */
	public boolean setIsExternallyDefined()
	{
		 //check the first property, which should refer to the
		 //class declaration
		 
		Iterator propIter = propertyNames();
		if( propIter.hasNext() )
		{
			String propName = (String)propIter.next();
			Object propValue = getProperty(propName);
			
			//root
			if( propValue != null && propValue instanceof Model )
			{
				//the root of the graph really represent the sub class.
				//move the this pointer of the graph down to the subgraph declaration
				//
				ignoreRoot = true;	
				
			}
			//simple properties
			else
			{
				if( propValue instanceof String  && ((String)propValue).trim().length()>0 )
				{
					//make this an error
					return false;
				}	
				// A blank or non-string first property is removed.
				removeProperty(propName);	
			}
		}

		return true;
	}

}
