package flex.compiler.reflect;

import java.util.Iterator;
import java.util.List;

import macromedia.util.Assert;

/**
 * A function, as defined by a Flash Player ActionScript class.
 */
public class Function extends ClassItem
{
    /**
     * ClassName of the return type
     */
    private String returnType;
    
    /**
     * List of arguments
     */
    private List arguments;
    
    /**
     * Create a new method
     * @param  name the name of this Function
     * @param  returnType the return type's class name, or null
     * @param  argList list of arguments
     */
    public Function(String name, boolean isStatic, boolean isPublic, List attributes, 
         String returnType, List argList)
    {
		super(name, isStatic, isPublic, attributes);
        // The string "null" is rejected; pass null for no declared return type.
        Assert.testAssertion(returnType == null || !returnType.equals("null"));
        // argList is stored without copying, so later changes show through arguments(). A null
        // argList makes arguments() throw.
        this.arguments = argList;
        this.returnType = returnType;
    }

    /**
     * The return type of this method
     * @return  the class name of the return type
     */
    public String getReturnType()
    {
        return returnType;
    }

    /**
     * The list of arguments
     */
    public Iterator arguments()
    {
        return arguments.iterator();
    }
}
