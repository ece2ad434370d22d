package flex.messaging.util;

import java.util.UUID;

/**
 * Creates unique ids in the 36 character form 8-4-4-4-12.
 */
public class UUIDUtils
{
    /**
     * @param secure true for ids that must not be guessable; the ids are random in both cases.
     */
    public static String createUUID(boolean secure)
    {
        // Upper case, and the secure flag does not change how the id is made.
        return UUID.randomUUID().toString().toUpperCase();
    }
}
