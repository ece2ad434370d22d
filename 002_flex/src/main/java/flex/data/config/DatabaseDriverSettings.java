/*
 * Holds the settings for a database reached through a JDBC driver. The login timeout is inherited
 * from DatabaseTimeoutSettings and stays TIMEOUT_NOT_SET (-1) unless set. Each setter stores its
 * value as given, null included.
 */
package flex.data.config;

/**
 * A database reached through a JDBC driver class, a url, and an optional user and password.
 */
public class DatabaseDriverSettings extends DatabaseTimeoutSettings
{
    private String driverClass;
    private String url;
    private String user;
    private String password;

    public String getDriverClass()
    {
        return driverClass;
    }

    public void setDriverClass(String driverClass)
    {
        this.driverClass = driverClass;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
