package flex.data.assemblers;

/**
 * A parameter of a SQL statement or procedure call, in the order of its place holders. Its
 * name is the property of the item (or of the fill parameters) whose value it takes; a name
 * "_PREV.property" takes the value from the previous version of the item. A procedure's OUT
 * and INOUT parameters are read back into the item after the call.
 */
public class SQLParam
{
    String name;
    private final boolean input;
    /**
     * output is true for OUT and INOUT, input for IN and INOUT.
     */
    final boolean output;
    final int sqlType;

    SQLParam(String name)
    {
        // A #name# place holder: input only, with SQL type OTHER.
        this(name, true, false, java.sql.Types.OTHER);
    }

    SQLParam(String name, boolean input, boolean output, int sqlType)
    {
        this.name = name;
        this.input = input;
        this.output = output;
        this.sqlType = sqlType;
    }

    public String getName()
    {
        return name;
    }

    public boolean isInputParam()
    {
        return input;
    }
}
