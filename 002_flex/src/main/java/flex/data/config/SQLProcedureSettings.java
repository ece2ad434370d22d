package flex.data.config;

import java.util.List;

/**
 * A stored procedure of a SQL destination: its name and its parameters, in call order (a List
 * of flex.data.assemblers.SQLParam).
 */
public class SQLProcedureSettings
{
    private final String name;
    private final List procedureParamsSettings;

    public SQLProcedureSettings(String name, List procedureParamsSettings)
    {
        this.name = name;
        this.procedureParamsSettings = procedureParamsSettings;
    }

    public String getName()
    {
        return name;
    }

    public List getProcedureParamsSettings()
    {
        // The list given to the constructor, not a copy; SQLFactory always passes a non-null list,
        // which may be empty.
        return procedureParamsSettings;
    }
}
