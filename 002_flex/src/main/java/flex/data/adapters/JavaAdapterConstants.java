package flex.data.adapters;

/**
 * The names of the Java adapter's configuration properties (under "server").
 */
public interface JavaAdapterConstants
{
    /**
     * Each key names a nested map or a list of maps under the "server" entry.
     */
    String COUNT_METHOD = "count-method";
    String FILL_METHOD = "fill-method";
    String GET_METHOD = "get-method";
    String SYNC_METHOD = "sync-method";
}
