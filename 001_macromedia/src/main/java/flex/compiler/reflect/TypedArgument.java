package flex.compiler.reflect;

/**
 * This value pair is used to define argument and return values
 * for script-defined members.
 *  
 * Interface:
 * 
 * <ul>
 * <li>TypedArgument - constructor sets the types
 * </ul>
 */
public class TypedArgument 
{
    /**
     * the argument name
     */
    public String name;
    
    /**
     * the argument type
     */
    public String type;

    /**
     * a constructor that sets the name and type
     * 
     * @param name - the name
     * @param type - the type
     */
    public TypedArgument(String name, String type)
    {
        // Fields are assigned exactly as given; null values are not checked.
        this.name = name;
        this.type = type;
    }
}
