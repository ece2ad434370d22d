/*
 * Hands out connections from one DataSource, found by a JNDI lookup on the first call and kept for
 * every later call.
 */
package flex.data.assemblers;

import flex.data.config.DatabaseTimeoutSettings;
import flex.data.config.DatasourceSettings;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Takes connections from a javax.sql.DataSource, looked up in JNDI under the destination's
 * datasource name with the first connection.
 */
public class DataSourceConnectionHelper extends AbstractConnectionHelper
{
    private final DatasourceSettings settings;
    private DataSource dataSource;

    public DataSourceConnectionHelper(DatasourceSettings settings)
    {
        this.settings = settings;
    }

    public Connection getConnection() throws SQLException
    {
        // The lock lets only one thread look up the DataSource and set its login timeout, even
        // when first calls race. The connection itself is taken outside the lock.
        synchronized (this)
        {
            if (dataSource == null)
            {
                try
                {
                    dataSource = (DataSource)new InitialContext().lookup(settings.getDatasource());
                }
                catch (NamingException e)
                {
                    // A failed lookup leaves dataSource null, so the next call tries the lookup
                    // again. The naming error's text is added to the message.
                    throw new SQLException("Can't find the data source " + settings.getDatasource() + ": " + e);
                }
                if (settings.getLoginTimeout() != DatabaseTimeoutSettings.TIMEOUT_NOT_SET)
                    dataSource.setLoginTimeout(settings.getLoginTimeout());
            }
        }
        return dataSource.getConnection();
    }
}
