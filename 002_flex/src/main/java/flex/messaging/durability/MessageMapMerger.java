package flex.messaging.durability;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Merges maps of message ids to the lists of the clients receiving each message.
 */
public class MessageMapMerger 
{
    private MessageMapMerger() {
    }

    /**
     * Adds the client ids of added to the lists in stored, each id once, and returns stored.
     */
    public static Map mergeMessageMaps(Map stored, Map added) {
        Iterator iter = added.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            List clientIds = (List)stored.get(entry.getKey());
            // A message id new to stored gets a fresh list. stored's lists change in place, and
            // added's lists are never shared into it.
            if (clientIds == null) {
                clientIds = new ArrayList();
                stored.put(entry.getKey(), clientIds);
            }
            Iterator ids = ((List)entry.getValue()).iterator();
            while (ids.hasNext()) {
                Object clientId = ids.next();
                // Keeps each client id once; contains scans the list, so duplicates are removed
                // only against ids already stored.
                if (!clientIds.contains(clientId)) {
                    clientIds.add(clientId);
                }
            }
        }
        return stored;
    }
}
