package flex.data;

import java.util.Arrays;

/**
 * The key of a fill given by its parameters: equal when the parameters are equal.
 */
class FillArrayKey extends FillKey
{
    FillArrayKey(String dest, Object[] fillParameters)
    {
        super(dest, fillParameters);
    }

    boolean collectionIdEquals(Object otherId)
    {
        // Fill parameters compare by content, including nested arrays.
        return Arrays.deepEquals((Object[])collectionId, (Object[])otherId);
    }

    int collectionIdHashCode()
    {
        // deepHashCode gives 0 for a null array, the same as FillKey's null hash.
        return Arrays.deepHashCode((Object[])collectionId);
    }
}
