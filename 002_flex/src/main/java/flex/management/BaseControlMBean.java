package flex.management;

/**
 * The attributes every management control shows.
 */
public interface BaseControlMBean
{
    /**
     * The full dotted id, including every ancestor's id.
     */
    String getId();

    String getType();

    String getParent();
}
