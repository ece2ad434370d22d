package flex.data.config;

/**
 * The login timeout, in seconds, of a database connection; TIMEOUT_NOT_SET leaves the
 * driver's or the data source's own timeout in force.
 */
public class DatabaseTimeoutSettings
{
    /**
     * -1 marks that no timeout was configured; the setter accepts any int.
     */
    public static final int TIMEOUT_NOT_SET = -1;

    private int loginTimeout = TIMEOUT_NOT_SET;

    public int getLoginTimeout()
    {
        return loginTimeout;
    }

    public void setLoginTimeout(int loginTimeout)
    {
        this.loginTimeout = loginTimeout;
    }
}
