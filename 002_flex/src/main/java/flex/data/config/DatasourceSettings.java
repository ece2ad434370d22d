package flex.data.config;

/**
 * A database reached through a javax.sql.DataSource bound in JNDI under the "datasource" name.
 */
public class DatasourceSettings extends DatabaseTimeoutSettings
{
    /**
     * The JNDI name; null until it is set.
     */
    private String datasource;

    public String getDatasource()
    {
        return datasource;
    }

    public void setDatasource(String datasource)
    {
        this.datasource = datasource;
    }
}
