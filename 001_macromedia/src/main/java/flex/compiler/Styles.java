/*
 * Keeps a registry of style names in three static sorted maps, each mapping a style name to the
 * Type that declared it and shared by all callers. Adding a style to one side checks the opposite
 * side. A different class name there throws StyleConflictException. The same class with a higher
 * version moves the style across. Otherwise the existing entry stays and the call has no effect.
 */
package flex.compiler;

import flex.compiler.reflect.Type;

import java.util.Map;
import java.util.TreeMap;

/**
 * Flex style registry. Consolidates and manages all style definitions.
 */
public class Styles 
{
	private static Map colorStyles = new TreeMap();
	private static Map inheritingStyles = new TreeMap();
	private static Map nonInheritingStyles = new TreeMap();
	
	private Styles(){}

	public static void addInheritingStyle(String style, Type type) throws StyleConflictException
	{
		// Example: "fontSize" is stored as non-inheriting by version 1 of a class. Adding it as
		// inheriting from version 2 of that class moves it into inheritingStyles, while adding it
		// from version 1 again changes nothing.
		Type value = (Type)nonInheritingStyles.get(style);
		if(value != null)
		{
			if(!type.getClassName().equals(value.getClassName()))
				throw new StyleConflictException(style, type.getClassName(), false);	
			
			
			if(value.getVersion() < type.getVersion())
			{
				nonInheritingStyles.remove(style);
				inheritingStyles.put(style, type);					
			}				
		}
		else
		{
			inheritingStyles.put(style, type);							
		}
	}
	
	public static void addColorStyle(String style, Type type) throws StyleConflictException
	{
		Type value = (Type)nonInheritingStyles.get(style);
		if(value != null)
		{
			if(!type.getClassName().equals(value.getClassName()))
				throw new StyleConflictException(style, type.getClassName(), false);	
			
			
			if(value.getVersion() < type.getVersion())
			{
				nonInheritingStyles.remove(style);
				colorStyles.put(style, type);					
			}				
		}
		else
		{
			colorStyles.put(style, type);							
		}
		
	}	

	public static void addNonInheritingStyle(String style, Type type) throws StyleConflictException
	{
		// colorStyles is checked before inheritingStyles. The exception here carries the existing
		// entry's class name and true, whereas the other two add methods pass the new type's class
		// name and false.
		Type colorValue = (Type)colorStyles.get(style);
		Type inheritingValue = (Type)inheritingStyles.get(style);		
		if(colorValue != null)
		{
			if(!type.getClassName().equals(colorValue.getClassName()))
				throw new StyleConflictException(style, colorValue.getClassName(), true);	
			
			
			if(colorValue.getVersion() < type.getVersion())
			{
				colorStyles.remove(style);
				nonInheritingStyles.put(style, type);					
			}				
		}
		else if(inheritingValue != null)
		{
			if(!type.getClassName().equals(inheritingValue.getClassName()))
				throw new StyleConflictException(style, inheritingValue.getClassName(), true);	
			
			
			if(inheritingValue.getVersion() < type.getVersion())
			{
				inheritingStyles.remove(style);
				nonInheritingStyles.put(style, type);					
			}				
		}
		else
		{
			nonInheritingStyles.put(style, type);							
		}				
		
	}

	public static Map getColorStyles()
	{
		return colorStyles;
	}
	public static Map getInheritingStyles()
	{
		return inheritingStyles;
	}
	
  /**
   * Color styles count as inheriting here.
   */
  public static boolean isInheritingStyle(String style)
  {
      return colorStyles.containsKey(style) || inheritingStyles.containsKey(style);
  }
}
