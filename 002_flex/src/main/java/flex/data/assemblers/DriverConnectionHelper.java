package flex.data.assemblers;

import flex.data.config.DatabaseDriverSettings;
import flex.data.config.DatabaseTimeoutSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens connections with a JDBC driver class and url (the driver-class settings of a SQL
 * destination). The driver class is loaded with the first connection.
 */
public class DriverConnectionHelper extends AbstractConnectionHelper
{
    /**
     * The login timeout, in seconds, when the destination gives none.
     */
    public static final int TIMEOUT_DEFAULT = 30;

    private final DatabaseDriverSettings settings;
    private boolean driverLoaded;

    public DriverConnectionHelper(DatabaseDriverSettings settings)
    {
        this.settings = settings;
    }

    public Connection getConnection() throws SQLException
    {
        synchronized (this)
        {
            if (!driverLoaded)
            {
                try
                {
                    // Initializing the class runs the driver's static setup, which registers it
                    // with DriverManager. The context class loader lets the application's driver
                    // classes resolve.
                    Class.forName(settings.getDriverClass(), true, Thread.currentThread().getContextClassLoader());
                }
                catch (ClassNotFoundException e)
                {
                    throw new SQLException("Can't load the JDBC driver " + settings.getDriverClass() + ": " + e);
                }
                // Set only after a successful load, so a failed load is retried on the next call.
                driverLoaded = true;
            }
        }
        // DriverManager's login timeout is global to the JVM and is set again on every call, so it
        // affects every other DriverManager connection too.
        if (settings.getLoginTimeout() != DatabaseTimeoutSettings.TIMEOUT_NOT_SET)
            DriverManager.setLoginTimeout(settings.getLoginTimeout());
        return DriverManager.getConnection(settings.getUrl(), settings.getUser(), settings.getPassword());
    }
}
