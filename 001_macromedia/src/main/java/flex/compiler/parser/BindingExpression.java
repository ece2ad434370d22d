package flex.compiler.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import macromedia.asc.AsString;

/*
 * A binding expression is the AS code expression that defines the value for
 * a binding, together with the destination model and property it is assigned to.
 */
public class BindingExpression
{
	/**
	 * Prefix for temporary declarations of binding expressions.
	 */
	static public final String TEMP_DECL_BASE = "bexpr";

	private String srcExpression;
	// The model containing this property
	private Model destination;
	private String destProperty;

	// boolean indicating that the binding has an array style access
	private boolean arrayAccess = false;

	// If the dest expression is a valid L value then the name is stored here
	private String destLValue;

	public int id;
	public boolean isDestLiteralXML;
	public int xmlLineNumber;

	public boolean executeOnCreate;

	/**
	 * The UIComponent's most nested watcher.
	 */
	private Watcher uiComponentWatcher;

	/**
	 * Set when more than one distinct UIComponent watcher has been associated
	 * with this binding.
	 */
	private boolean multipleUIComponentWatchers;

	//--------------------------------------------------------------------
	//
	//  Constructor
	//
	//--------------------------------------------------------------------

	public BindingExpression(String bindingExpression)
	{
		srcExpression = bindingExpression;

		multipleUIComponentWatchers = false;

		// normally we execute on create
		executeOnCreate =  true;
	}

	//--------------------------------------------------------------------
	//
	//  Public Methods
	//
	//--------------------------------------------------------------------

	/**
	 * Returns the source expression.
	 */
	public String getSrcExpression()
	{
		return srcExpression;
	}
	
	//--------------------------------------------------------------------
	/**
	 * Returns the source expression without one enclosing pair of parentheses.
	 */
	public String getSearchableSrcExpression()
	{
		// Strips only one outer pair; "(a)+(b)" also matches and loses its first and last
		// characters.
		if (srcExpression.startsWith("(") && srcExpression.endsWith(")"))
		{
			return srcExpression.substring(1, srcExpression.length() - 1);
		}
		else
		{
			return srcExpression;
		}
	}
	
	//--------------------------------------------------------------------
	/**
	 * Use to reset the search expression variable in order to specify
	 * a search expression that is different from the expression defined in mxml.
	 */
	public void resetSrcExpression(String newSrcExpression)
	{
		srcExpression = newSrcExpression;
	}

	//--------------------------------------------------------------------

	/**
	 * Setter method for the name of the property being assigned.
	 */
	public void setDestProperty(String destProperty)
	{
		this.destProperty = destProperty;
	}

	//--------------------------------------------------------------------

	public void setDestProperty(int destProperty)
	{
		this.destProperty = Integer.toString(destProperty);
		arrayAccess = true;
	}

	//--------------------------------------------------------------------

	/**
	 * Getter method for the name of the property being assigned.
	 */
	public String getDestProperty()
	{
		return destProperty;
	}

	//--------------------------------------------------------------------

	/**
	 * Getter method for if the binding is array style access
	 */
	public boolean isArrayAccess()
	{
		return arrayAccess;
	}

	//--------------------------------------------------------------------

	/**
	 * Getter method for the LValue of the destination.
	 *
	 * If there is none then null is returned.
	 */
	public String getDestLValue()
	{
		return destLValue;
	}

	//--------------------------------------------------------------------

	/**
	 * Setter method for the LValue of the destination.
	 */
	public void setDestLValue(String lvalue)
	{
		destLValue = lvalue;
	}
	//--------------------------------------------------------------------

	/**
	 * Returns the model that this binding starts from.
	 */
	public Model getDestination()
	{
		return destination;
	}

	//--------------------------------------------------------------------

	/**
	 * Sets the model that this binding starts from
	 */
	public void setDestination(Model newDestination)
	{
		destination = newDestination;
		// Takes the line number from the model, so newDestination must not be null.
		xmlLineNumber = newDestination.getXmlLineNumber();
	}

	/**
	 * Remembers the first UIComponent watcher associated with this binding; a different
	 * watcher afterwards marks the binding as having multiple UIComponent watchers.
	 */
	public void setUIComponentWatcher(Watcher watcher)
	{
		// Remember the first uicomponentwatcher we are associated with
		if (uiComponentWatcher == null)
		{
			uiComponentWatcher = watcher;
		}
		// This is a binding that is associated with more than one UIComponent root watcher.
		else if (uiComponentWatcher != watcher)
		{
			multipleUIComponentWatchers = true;
		}
	}

	/**
	 * Returns the UIComponent watcher of this binding, or null if the binding is
	 * associated with more than one UIComponent watcher.
	 */
	public Watcher getUIComponentWatcher()
	{
		if (multipleUIComponentWatchers)
			return null;

		return uiComponentWatcher;
	}

	/**
	 * Returns true iff this binding is associated with more than one UIComponent watcher
	 */
	public boolean hasMultipleUIComponentWatchers()
	{
		return multipleUIComponentWatchers;
	}

	/** 
	 * Determines if the binding expression is for a repeatable node
	 * 
	 * Returns true if the destination is a MovieClip with a repeater level above zero
	 */
	public boolean isRepeatable()
	{		
		return ((destination instanceof MovieClip) && (((MovieClip) destination).getRepeaterLevel() > 0));	
	}
	
	/** 
	 * Determines the repeater level for a given variable
	 * @param var: the variable name for the expression
	 */
	public int getRepeaterLevel(String var)
	{
		// strip off array subscript list.
		if (var.indexOf("[_indices") > -1)
		{
			var = var.substring(0, var.indexOf("["));
		}
		                          
		int repeaterLevel;             
		Model r;                       
		// Assumes the destination is a MovieClip. Searches the stack from the innermost repeater
		// out.
		Stack repeaters = ((MovieClip) destination).getRepeaterStack();
		for (repeaterLevel = repeaters.size() - 1; repeaterLevel >= 0; repeaterLevel--)
		{                    
		    r = (Model)repeaters.get(repeaterLevel);         		    	
		    if( var.equals( r.id) ) // if the repeater id is found, quit
		    {                
		      break;
		    }            
		}
		// Returns -1 when no repeater id matches.
		return repeaterLevel;
	}
	
	private List stringsToReset; 
	
	public void addStringToReset(AsString str)
	{
		if (stringsToReset == null)
		{
			stringsToReset = new ArrayList();
		}
		stringsToReset.add(str);
	}
	
	/**
	 * Restores every registered string once, then forgets them, so a second call does nothing.
	 */
	public void resetStrings()
	{
		if (stringsToReset == null)
			return;
		
		Iterator iterator = stringsToReset.iterator();
		while (iterator.hasNext())
		{
			AsString asString = (AsString)iterator.next();
			asString.resetFromTemporaryString();
		}
		stringsToReset.clear();
		stringsToReset = null;
	}
}
