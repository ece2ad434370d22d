/*
 * Decides whether a cached entry must be rebuilt by asking the DependencyChecker whether its
 * dependencies changed since the content's last-modified time. That check runs at most once per
 * maxage seconds while the last answer was fresh, and on every call while it was stale. init must
 * run before needsRefresh.
 */
package flex.server.j2ee.cache;

import com.opensymphony.oscache.base.CacheEntry;
import com.opensymphony.oscache.base.EntryRefreshPolicy;

/**
 * Class to determine if a cached swf needs refreshing.
 *
 */
public class CacheEntryRefreshPolicy implements EntryRefreshPolicy
{
    private String dependencyKey;
    private DependencyChecker checker;
    private long lastCheck;
    private long maxage;
    private boolean stale = true;

    public void init(DependencyChecker checker, String dependencyKey, long maxage) 
    {
        this.checker = checker;
        this.dependencyKey = dependencyKey;
        this.maxage = maxage;
        // Times are kept in whole seconds so they compare directly with maxage.
        lastCheck = System.currentTimeMillis() / 1000l;
    }

    public boolean needsRefresh(CacheEntry entry)
    {
        ContentEntry content = (ContentEntry)entry.getContent();

        long now = System.currentTimeMillis() / 1000l;
        // With maxage 60, a fresh answer is reused until more than 60 seconds have passed since
        // the last check. Because stale starts true, the first call always checks.
        if (now - lastCheck > maxage || stale)
        {
            stale = checker.needsRecompile(dependencyKey, content.getLastModified());
            lastCheck = now;
        }
        return stale;
    }
}
