/*
 * Adds paging settings to NetworkSettings. Paging is off and the page size is 10 until set, and
 * the reconnect fetch is fixed at IDENTITY with no setter.
 */
package flex.data.config;

import flex.messaging.config.NetworkSettings;

/**
 * The network settings of a data destination: paging ("network/paging"); a reconnecting
 * client fetches the identities of its items again (IDENTITY).
 */
public class DataNetworkSettings extends NetworkSettings
{
    private boolean pagingEnabled;
    /**
     * Default page size when none is configured.
     */
    private int pageSize = 10;
    private boolean customPagedFills;
    private final String reconnectFetch = "IDENTITY";

    public boolean isPagingEnabled()
    {
        return pagingEnabled;
    }

    public void setPagingEnabled(boolean pagingEnabled)
    {
        this.pagingEnabled = pagingEnabled;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

    public boolean isCustomPagedFills()
    {
        return customPagedFills;
    }

    public void setCustomPagedFills(boolean customPagedFills)
    {
        this.customPagedFills = customPagedFills;
    }

    public String getReconnectFetch()
    {
        return reconnectFetch;
    }

    public String toString()
    {
        // The text starts with a space and ends with the parent's text; customPagedFills is not
        // included.
        return " paging=" + pagingEnabled + " pageSize=" + pageSize + super.toString();
    }
}
