package flex.data.config;

/**
 * A fill or count statement of a SQL destination and the name the client asks for it by.
 */
public class NamedSQLSettings
{
    private final String name;
    private final String sql;

    /**
     * sql keeps the statement text as it was configured.
     */
    public NamedSQLSettings(String name, String sql)
    {
        this.name = name;
        this.sql = sql;
    }

    public String getName()
    {
        return name;
    }

    public String getSQL()
    {
        return sql;
    }
}
