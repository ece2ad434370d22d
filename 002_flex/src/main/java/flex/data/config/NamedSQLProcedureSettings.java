package flex.data.config;

/**
 * A fill or count procedure of a SQL destination and the name the client asks for it by.
 */
public class NamedSQLProcedureSettings
{
    private final String name;
    private final SQLProcedureSettings procedureSettings;

    /**
     * name is the key a client asks by; procedureSettings holds the procedure name and its
     * parameters.
     */
    public NamedSQLProcedureSettings(String name, SQLProcedureSettings procedureSettings)
    {
        this.name = name;
        this.procedureSettings = procedureSettings;
    }

    public String getName()
    {
        return name;
    }

    public SQLProcedureSettings getProcedureSettings()
    {
        return procedureSettings;
    }
}
