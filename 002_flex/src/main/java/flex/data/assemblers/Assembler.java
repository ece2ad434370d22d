package flex.data.assemblers;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The application object that serves a data destination through the Java adapter: it fills
 * collections, gets, creates, updates and deletes items. A method it does not support throws
 * UnsupportedOperationException.
 */
public interface Assembler
{
    /**
     * The number of items the fill with these parameters gives.
     */
    int count(List countParameters);

    /**
     * The whole fill.
     */
    Collection fill(List fillParameters);

    /**
     * Up to count items of the fill, from position startIndex; used when useFillPage says so.
     */
    Collection fill(List fillParameters, int startIndex, int count);

    /**
     * Whether the fill with these parameters is fetched a page at a time.
     */
    boolean useFillPage(List fillParameters);

    Object getItem(Map identity);

    void createItem(Object newVersion);

    /**
     * @param changes the names of the changed properties
     */
    void updateItem(Object newVersion, Object previousVersion, List changes);

    void deleteItem(Object previousVersion);

    /**
     * Whether the fill is refreshed automatically when items change.
     */
    boolean autoRefreshFill(List fillParameters);

    /**
     * How a changed item affects the fill: 0 leave it, 1 run the fill again, 2 append the item,
     * 3 remove the item.
     */
    int refreshFill(List fillParameters, Object item, boolean isCreate);

    /**
     * Adds the item with this identity to the fill at position.
     */
    void addItemToFill(List fillParameters, int position, Map identity);

    /**
     * Removes the item with this identity from the fill at position.
     */
    void removeItemFromFill(List fillParameters, int position, Map identity);
}
