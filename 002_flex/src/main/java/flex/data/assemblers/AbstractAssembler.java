package flex.data.assemblers;

import flex.messaging.FlexComponent;
import flex.messaging.config.ConfigMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A base for assemblers: every operation is unsupported until a subclass overrides it; fills
 * are refreshed automatically and not paged. A fill with start index -1 is the whole fill.
 */
public abstract class AbstractAssembler implements Assembler, FlexComponent
{
    /**
     * Indexed by the refreshFill result, 0 to 3, with the same codes as Assembler.refreshFill.
     */
    private static final String[] REFRESH_FILL_NAMES = {"DO_NOT_EXECUTE_FILL", "EXECUTE_FILL", "APPEND_TO_FILL", "REMOVE_FROM_FILL"};

    /**
     * Set by start and cleared by stop. None of the operations below check it.
     */
    private boolean started;

    /**
     * Takes no settings; an assembler that has some overrides this.
     */
    public void initialize(String id, ConfigMap properties)
    {
    }

    public void start()
    {
        started = true;
    }

    public void stop()
    {
        started = false;
    }

    public boolean isStarted()
    {
        return started;
    }

    public int count(List countParameters)
    {
        throw new UnsupportedOperationException("count");
    }

    /**
     * The whole fill: fill(fillParameters, -1, -1).
     */
    public Collection fill(List fillParameters)
    {
        // A subclass that overrides only the paged fill serves both forms, since -1, -1 asks for
        // the whole fill.
        return fill(fillParameters, -1, -1);
    }

    public Collection fill(List fillParameters, int startIndex, int count)
    {
        throw new UnsupportedOperationException("fill");
    }

    public boolean useFillPage(List fillParameters)
    {
        // Fills are never paged unless a subclass returns true here.
        return false;
    }

    public Object getItem(Map identity)
    {
        throw new UnsupportedOperationException("getItem");
    }

    public void createItem(Object newVersion)
    {
        throw new UnsupportedOperationException("createItem");
    }

    public void updateItem(Object newVersion, Object previousVersion, List changes)
    {
        throw new UnsupportedOperationException("updateItem");
    }

    public void deleteItem(Object previousVersion)
    {
        throw new UnsupportedOperationException("deleteItem");
    }

    public boolean autoRefreshFill(List fillParameters)
    {
        // Every fill is refreshed automatically unless a subclass returns false.
        return true;
    }

    /**
     * @return 1, run the fill again
     */
    public int refreshFill(List fillParameters, Object item, boolean isCreate)
    {
        // Returning 1 runs the whole fill again for any changed item. A subclass can return 0, 2
        // or 3 instead.
        return 1;
    }

    public void addItemToFill(List fillParameters, int position, Map identity)
    {
        throw new UnsupportedOperationException("addItemToFill");
    }

    public void removeItemFromFill(List fillParameters, int position, Map identity)
    {
        throw new UnsupportedOperationException("removeItemFromFill");
    }

    /**
     * The name of a refreshFill result, for logging.
     */
    public static String refreshFillStatusToName(int status)
    {
        // An out-of-range status, such as -1 or 7, comes back as its number in text.
        return status >= 0 && status < REFRESH_FILL_NAMES.length ? REFRESH_FILL_NAMES[status] : String.valueOf(status);
    }
}
