package flex.data;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import flex.data.adapters.JavaAdapter;
import flex.data.config.AssociationSetting;
import flex.data.config.DataNetworkSettings;
import flex.data.messages.DataMessage;
import flex.data.messages.SequencedMessage;
import flex.data.messages.UpdateCollectionMessage;
import flex.messaging.MessageClient;
import flex.messaging.MessageClientListener;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceAdapter;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Tracks, for one destination, the sequences clients are subscribed to (fills, association
 * collections and single managed objects), the cached items, and the indices linking them.
 * Monitors nest in the order this then sequences, and this then itemIdToSequencesIndex. Within
 * this class, aiiToSequenceIndex, subscriberToSequencesIndex, clientIdToClientIdMapIndex and
 * numSMOSequences change only inside the monitor on this, while items and fillToSequenceIndex are
 * concurrent maps. Each sequence's item ids are guarded by that sequence's own read/write lock.
 * Removing an item while holding itemIdToSequencesIndex can enter the monitors of nested
 * destinations' managers.
 */
public class SequenceManager implements MessageClientListener
{
    private DataDestination destination;
    /**
     * A map with ItemIdentity as the keys and Item as the values
     */
    private Map items = new ConcurrentHashMap();
    //helper class which delegates relevant paging work to this class
    private PagingManager pagingManager;
    /**
     * A list of Sequence objects, where the index into the list is the SequenceId.
     * Each Sequence object represents the id, subscribers, and associations to a fill.
     * Type = List<Sequence>.  Mutable.
     */
    private List sequences = new ArrayList();
    /**
     * This index is for looking up sequences by itemId.
     * Each entry is a list of all the sequences an itemId is contained in.
     * This index is used to update instances in sequences when
     * a value is modified.
     * Type = Map<itemid, List<Sequence>>
     */
    private Map itemIdToSequencesIndex = new HashMap(64);
    /**
     * This index is for finding existing sequences for fill parameters.
     * Type = Map<ArrayKey of fill parameters, Sequence>
     */
    private Map fillToSequenceIndex = new ConcurrentHashMap();
    /**
     * This index is for finding existing sequences for associations;
     * key is itemId + field and value is Sequence.
     * Type=Map<AssociatedItemIndex, Sequence>
     */
    private Map aiiToSequenceIndex = new HashMap();
    /**
     * This index is for looking up sequences by client id.  Every client id which
     * is currently subscribed will map to a set of Sequences.
     * This index is used for pushing updates.
     * Type = Map<String clientId, Set<Sequence>>
     */
    private Map subscriberToSequencesIndex = new HashMap();
    /**
     * This index is for looking up the client id map given a parent client id.
     * Type = Map<parent clientId, clientIdMap>
     */
    private Map clientIdToClientIdMapIndex = new HashMap();
    /**
     * A counter which indicates how many sequences have been created for SMO subscribers.
     * Type = int
     */
    private int numSMOSequences = 0; 
    /**
     * These values match the literal header names read in getPageFromSequence and manageSequence.
     */
    public static final String SEQUENCE_POLL_HEADER = "sequenceId";
    public static final String SEQUENCE_PROXY_HEADER = "sequenceProxy";
    public static final String SYNC_HEADER = "sync";

    /**
     * A wrapped instance of one of the object values from a get or update.
     * @exclude
     */
    static class Item
    {
        /**
         * instance is null when the destination does not cache items. proxies has one slot per
         * sequenced association, in setting order, and is null until created or after a nested
         * sequence was removed.
         */
        Object instance;
        /**
         * The ids of the nested sequences of this item, one per sequenced association.
         */
        int[] proxies;

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("instance: " + instance);
            return sb.toString();
        }
    }

    /**
     * The page size is read once; the network settings must be DataNetworkSettings.
     */
    public SequenceManager(DataDestination destination)
    {
        this.destination = destination;
        DataNetworkSettings dataNetworkSettings = (DataNetworkSettings)destination.getNetworkSettings();
        pagingManager = new PagingManager(this, dataNetworkSettings.getPageSize());
    }

    /**
     * find an item based on its id
     */
    public Item getItem(Map itemId)
    {
        // The cache is keyed by ItemIdentity, so the map is converted first.
        return (Item) items.get(toItemIdentity(itemId));
    }

    public void putItem(ItemIdentity itemId, Item item)
    {
        // Replaces any cached Item, including its proxies.
        items.put(itemId, item);
    }

    public Map getIdentityForInstance(Object o)
    {
        return ItemIdentity.getIdentityFor(o, destination);
    }

    final ItemIdentity getItemIdentityForInstance(Object o)
    {
        return toItemIdentity(getIdentityForInstance(o));
    }

    public void setIdentityForInstance(Object o, Map identity)
    {
        // Only identity properties are written; keys absent from identity are written as null.
        List idPropNames = destination.getMetadataSettings().getIdentityPropertyNames();
        for (int i = 0; i < idPropNames.size(); ++i)
        {
            String idPropName = (String)idPropNames.get(i);
            DataService.setPropertyOnClientObject(o, idPropName, identity.get(idPropName));
        }
    }

    /**
     * Look up an existing sequence by its id.
     *
     * @param sequenceId The sequence id.
     *
     * @return The Sequence object
     */
    public Sequence getSequence(int sequenceId)
    {
        // A freed slot holds null, and ids past the end also give null; both mean there is no live
        // sequence.
        Sequence sequence;
        synchronized (sequences)
        {
            if (sequenceId < sequences.size())
                sequence = (Sequence)sequences.get(sequenceId);
            else
                sequence = null;
        }
        return sequence;
    }

    private DataDestination getDestination(String name)
    {
        Service service = destination.getService();
        return (DataDestination)service.getDestination(name);
    }

    /**
     * Add a subscriber to the set of subscribers for a sequence.
     *
     * @param sequenceId The sequence id.
     * @param clientId The subscriber id.
     * @param endpoint channel id to have the proxy point subscribe to
     */
    public void addSubscriberToSequence(int sequenceId, Object clientId, Object endpoint)
    {
        // -1 is the id of untracked results (see getNoSyncSequencedMessage), so it is ignored
        // without logging.
        if (sequenceId == -1)
            return;
        Sequence s;
        synchronized (sequences)
        {
            if (sequenceId >= sequences.size() || sequenceId < 0)
            {
                Log.getLogger("Service.Data.General").error("Attempt to subscribe to out of range sequence: " + sequenceId + " clientId: " +  clientId);
                return;
            }
            s = (Sequence)sequences.get(sequenceId);
        }
        if (s != null)
        {
            addSubscriberToSequence(s, clientId, endpoint);
        }
        else
        {
            Log.getLogger("Service.Data.General").error("Attempt to subscribe to null sequence: " + sequenceId + " clientId: " +  clientId);
        }
    }

    private void addSubscriberToSequence(Sequence s, Object clientId, Object endpoint)
    {
        synchronized (this)
        {
            //This coarse grain lock is necessary to protect the rare
            //cases where the sequence is removed in between checking
            //null on the sequence and adding the sequence to the subscribers
            //index.
            if (s.addSubscriber(clientId))
            {
                // The index is updated only when addSubscriber reports a change. The endpoint
                // binding happens once, when the client gains its first sequence here.
                Set sequencesForSubscriber = (Set)subscriberToSequencesIndex.get(clientId);
                if (sequencesForSubscriber == null)
                {
                    if (endpoint != null)
                        subscribeToEndpoint(clientId, endpoint);
                    sequencesForSubscriber = new HashSet();
                    subscriberToSequencesIndex.put(clientId, sequencesForSubscriber);
                }
                sequencesForSubscriber.add(s);
            }
        }
    }


    /**
     * Synchronized on this, like every other change to subscriber state.
     */
    private synchronized void setNestedLazySubscription(Sequence s, Object clientId, boolean nested)
    {
        s.setNestedLazySubscription(clientId, nested);
    }

    /**
     * Remove a subscriber from the set of subscribers for a sequence.
     *
     * @param sequenceId The sequence id.
     * @param clientId The subscriber id.
     * @return true if the sequence was removed because it has no subscribers left
     */
    public boolean removeSubscriberFromSequence(int sequenceId, Object clientId)
    {
        Sequence s = getSequence(sequenceId);
        if (s == null)
        {
            Log.getLogger("Service.Data.General").warn("Warning - attempt to remove client: " + clientId + " from sequence: " + sequenceId + " which does not exist");
            return false;
        }
        return removeSubscriberFromSequence(s, clientId);
    }

    /**
     * Returns true only when the sequence itself was removed. handleSubscribeForProxies relies on
     * this to drop stale proxies.
     */
    private boolean removeSubscriberFromSequence(Sequence s, Object clientId)
    {
        boolean sequenceRemoved = false;
        synchronized (this)
        {
            // The indices change only when removeSubscriber reports a change.
            if (s.removeSubscriber(clientId))
            {
                Set sequencesForSubscriber = (Set)subscriberToSequencesIndex.get(clientId);
                if (sequencesForSubscriber == null || !sequencesForSubscriber.remove(s))
                {
                    if (Log.isDebug())
                        Log.getLogger("Service.Data.General").debug("attempt to unsubscribe client not found in subscribers index: " + clientId + " from sequence: " + s.getSequenceId());
                }
                else
                {
                    if (sequencesForSubscriber.size() == 0)
                    {
                        subscriberToSequencesIndex.remove(clientId);
                        // The client's nested client id map is forgotten once the client is
                        // subscribed to nothing here.
                        disassociateClientIdFromClientIdMap(clientId);
                    }
                    if (s.getNumSubscribers() == 0)
                    {
                        //The sequence has no subscribers anymore!
                        //Remove all references to sequence including itemIdIndex references.
                        sequenceRemoved = unsafeRemoveReferencesToSequence(s, s.getSequenceId());
                        // The write lock is taken inside the monitor, before the sequence can be
                        // seen half removed. The id removal below runs outside the monitor and may
                        // cascade into nested destinations, because items left in no sequence lose
                        // their nested sequences.
                        if (sequenceRemoved)
                            s.acquireWriteLockForItemIdentities();
                    }
                }
            }
        }
        if (sequenceRemoved)
        {
            try
            {
                unsafeRemoveItemIdentitiesFromSequence(s);
            }
            finally
            {
                s.releaseWriteLockForItemIdentities();
            }
        }
        return sequenceRemoved;
    }

    /**
     * Remove a subscriber from the list of subscribers for all sequences in the destination.
     * Called when a client disconnects without unsubscribing.
     */
    public void unsubscribeClient(Object clientId)
    {
        //First make all operations against subscriberToSequencesIndex-> sequence mutually exclusive
        //for this subscriber.
        synchronized (this)
        {
            Set sequencesForSubscriber = (Set)subscriberToSequencesIndex.get(clientId);
            if (sequencesForSubscriber == null)
                return;
            //Remove client from subscriber mappings
            subscriberToSequencesIndex.remove(clientId);

            synchronized (sequences)
            {
                Iterator itr = sequencesForSubscriber.iterator();
                while (itr.hasNext())
                {
                    //Remove client from all subscriber mappings
                    Sequence s = (Sequence)itr.next();
                    // Drops every subscription count of the client at once, unlike
                    // removeSubscriber.
                    s.removeAllSubscriberReferences(clientId);
                    //If the sequence has no subscribers anymore, remove it from all other indices
                    if (s.getNumSubscribers() == 0 && getSequence(s.getSequenceId()) == s)
                    {
                        // The slot check above keeps a sequence that was already removed, whose id
                        // may now belong to another sequence, from being removed again.
                        removeSequence(s);
                    }
                }
            }
            //Remove any existing clientIdMap
            disassociateClientIdFromClientIdMap(clientId);
        }
    }

    public void unsubscribeClientFromSequence(DataMessage dmsg, int sequenceId, Object collectionId, boolean releaseItem)
    {
        Sequence seq = getSequence(sequenceId);
        if (seq == null)
        {
            Log.getLogger("Service.Data.General").warn("Warning - attempt to unsubscribe client " + dmsg.getClientId() + " from collectionId: " + collectionId + " for sequence: " + sequenceId + " where sequence is missing.");
            return;
        }
        // Ids are copied before the subscriber is removed, because removing the last subscriber
        // clears the sequence's ids.
        List itemIds = null;
        if (destination.getNumSequencedAssociations() > 0)
            itemIds = seq.getItemIdentitiesFrozenCopy();
        // A Map collection id is a single item fetched from a collection. Its sequence
        // subscription is kept unless releaseItem is set, while nested subscriptions are released
        // either way. The destClientIds header maps nested destinations to client ids.
        if (!(collectionId instanceof Map) || releaseItem)
            removeSubscriberFromSequence(seq, dmsg.getClientId());
        if (destination.getNumSequencedAssociations() > 0)
            unsubscribeClientFromNestedSequences(seq, itemIds, (Map)dmsg.getHeader("destClientIds"), new HashMap());
    }

    /**
     * Given a list of item identities of this destination and the client ids
     * for the nested destinations, remove the nested client ids from the
     * sequences of the sequenced associations of those items.
     *
     * This is used when unsubscribing a client from an item.
     */
    public void unsubscribeClientFromNestedSequences(Sequence parentSeq, List itemIds, Map clientIds, Map pendingUnsubs)
    {
        for (int i = 0; i < itemIds.size(); ++i)
        {
            ItemIdentity itemIdentity = toItemIdentity((Map)itemIds.get(i));
            ProxyInfoKey key = new ProxyInfoKey(itemIdentity, destination);
            // pendingUnsubs, keyed on item identity plus destination, stops at items already
            // visited, so cyclic associations terminate.
            if (pendingUnsubs.get(key) != null)
                continue;
            pendingUnsubs.put(key, Boolean.TRUE);
            //walk association fields on the item and remove subscription for each sequence
            List associationSettings = destination.getMetadataSettings().getAssociationSettings();
            Iterator nestedIter = associationSettings.iterator();
            while (nestedIter.hasNext())
            {
                AssociationSetting associationSetting = (AssociationSetting) nestedIter.next();
                if (!associationSetting.getSequenced())
                    continue;
                String propName = associationSetting.getProperty();
                String nestedDestName = associationSetting.getDestination();
                DataDestination nestedDestination = getDestination(nestedDestName);
                SequenceManager nestedSequenceManager = nestedDestination.getSequenceManager();
                AssociatedItemIndex itemIndex = new AssociatedItemIndex(destination, itemIdentity, propName, associationSetting.getRelation(), associationSetting.getLazy(), associationSetting.getCacheReferencedItems());
                Sequence nestedSequence = nestedSequenceManager.getAssociationSequence(itemIndex);
                if (nestedSequence != null)
                {
                    // The nested client id is looked up by the association's destination name.
                    Object clientId = clientIds.get(nestedDestName);
                    List nestedIds = null;
                    // The nested ids are copied before removal for the same reason as in
                    // unsubscribeClientFromSequence. Lazy associations are not walked further.
                    if (!associationSetting.getLazy() && nestedDestination.getNumSequencedAssociations() > 0)
                        nestedIds = nestedSequence.getItemIdentitiesFrozenCopy();
                    nestedSequenceManager.removeSubscriberFromSequence(nestedSequence, clientId);
                    if (!associationSetting.getLazy() && nestedDestination.getNumSequencedAssociations() > 0)
                        nestedSequenceManager.unsubscribeClientFromNestedSequences(nestedSequence, nestedIds, clientIds, pendingUnsubs);
                }
                else
                {
                    if (Log.isDebug() && !associationSetting.getLazy())
                        Log.getLogger("Service.Data.General").debug("In unsubscribe client from collection.  Could not find child sequence for association: " + itemIndex);
                }
            }
        }
    }

    /**
     * Removes all data for a specified sequence including
     * references from itemIdsIndex to this sequence.
     *
     * @param s The sequence to be removed.
     */
    private void removeSequence(Sequence s)
    {
        removeSequence(s, s.getSequenceId());
    }

    /**
     * Same two-phase removal as removeSubscriberFromSequence, but whatever the subscriber count.
     */
    private void removeSequence(Sequence s, int sequenceId)
    {
        boolean sequenceRemoved;
        synchronized (this)
        {
            sequenceRemoved = unsafeRemoveReferencesToSequence(s, sequenceId);
            if (sequenceRemoved)
                s.acquireWriteLockForItemIdentities();
        }
        if (sequenceRemoved)
        {
            try
            {
                unsafeRemoveItemIdentitiesFromSequence(s);
            }
            finally
            {
                s.releaseWriteLockForItemIdentities();
            }
        }
    }

    /**
     * This removes a sequence from all indices _except_ the itemIdIndex.
     * Call unsafeRemoveItemIdentitiesFromSequence() after acquiring a write
     * lock on the sequence item identities to remove the item id references as well.
     */
    private boolean unsafeRemoveReferencesToSequence(Sequence s, int sequenceId)
    {
        //Remove sequence from sequences list
        synchronized (sequences)
        {
            // The slot must hold this very object. If it is empty or holds another sequence,
            // nothing is removed and false is returned. A null s means remove whatever is at
            // sequenceId.
            Sequence recordedSeq = getSequence(sequenceId);
            if (s == null)
            {
                s = recordedSeq;
            }
            if (recordedSeq == null || recordedSeq != s)
            {
                Log.getLogger("Service.Data.General").error("Missing sequence in removeSequence call: " + sequenceId);
                return false;
            }
            // Trailing nulls are trimmed after the clear. Removing id 2 from [A, null, B] leaves
            // [A]; removing id 0 leaves [null, null, B].
            sequences.set(sequenceId, null);
            //move the end of the sequences list back to the last non-null entry
            for (int i = sequences.size() - 1;
                 i >= 0 && sequences.get(i) == null;
                 i--)
            {
                //chop off trailing null entries
                sequences.remove(i);
            }
        }

        //Remove sequence from fill index
        if (s.getFillParameters() != null)
        {
            //This is a dataservice fill - clear it out from its index.
            ArrayKey fillKey = new ArrayKey(s.getFillParameters());
            // The key is rebuilt from the stored parameters and so equals the key used at
            // creation.
            fillToSequenceIndex.remove(fillKey);
        }
        else if (s.getAssociatedItemIndex() != null)
        {
            //This is an association sequence - clear it out from its index
            if (aiiToSequenceIndex.remove(s.getAssociatedItemIndex()) == null)
            {
                System.out.println("**** Unable to find sequence in association index to remove: " + s);
            }
        }
        else
        {
            //This is a managed object sequence
            --numSMOSequences;
        }

        //For each subscriber for this sequence, remove it from their sequence index
        //and remove any references of those subscribers in the sequence. This is
        //necessary to prevent them from being used as stale targets.
        synchronized (this)
        {
            // Each subscriber is dropped from the sequence. Its index entry and client id map go
            // only when it lists no sequences.
            if (s.getNumSubscribers() > 0)
            {
                Iterator it = s.getSubscriberIds().iterator();
                while (it.hasNext())
                {
                    Object clientId = it.next();
                    Set sequencesForSubscriber = (Set)subscriberToSequencesIndex.get(clientId);
                    if (sequencesForSubscriber != null)
                        sequencesForSubscriber.remove(s);
                    if (sequencesForSubscriber == null || sequencesForSubscriber.size() == 0)
                    {
                        disassociateClientIdFromClientIdMap(clientId);
                        subscriberToSequencesIndex.remove(clientId);
                    }
                    it.remove();
                }
            }
        }
        return true;
    }

    /**
     * The caller must hold the sequence's write lock. Ids are removed from the end so earlier
     * entries never shift. Each removal passes removeNestedSequences=true, so items in no other
     * sequence leave the cache along with their nested sequences.
     */
    private void unsafeRemoveItemIdentitiesFromSequence(Sequence s)
    {
        //Remove sequence from all of its item ids from itemIdToSequences
        List itemIds = s.getInternalItemIdentities();
        while (itemIds.size() > 0)
        {
            //Remove the last element so that minimal shifting is done
            int idx = itemIds.size() - 1;
            removeItemIdentityFromSequence(s, idx, (ItemIdentity)itemIds.get(idx), null, null, true /*removeNestedSequences*/);
        }
    }

    /**
     * Entry point to perform operations on sequences
     */
    public AcknowledgeMessage manageSequence(DataMessage incomingMessage, Collection outgoingResult)
    {
        return manageSequence(incomingMessage, outgoingResult, null);
    }

    public AcknowledgeMessage manageSequence(DataMessage incomingMessage, Collection outgoingResult, DataServiceTransaction dtx)
    {
        AcknowledgeMessage ack = null;
        // Operations 1 and 2 create or update a tracked sequence, and 15 returns ids from an
        // existing one. Any other operation treats outgoingResult as a List of messages to sync
        // and push. A sync header on 1, 2 or 15 gives an untracked reply with sequence id -1.
        if (incomingMessage.getOperation() == 1)
        {
            if (incomingMessage.getHeader("sync") != null)
            {
                ack = getNoSyncSequencedMessage(incomingMessage, outgoingResult);
            }
            else
            {
                // Fill parameters come from the message body; the transaction records changes to
                // this fill.
                Sequence sequence = createSequence(outgoingResult, getFillParameters(incomingMessage), null, dtx, incomingMessage.getClientId(), (Map)incomingMessage.getHeader("destClientIds"), incomingMessage.getHeader("DSEndpoint"));
                ack = getSequencedMessage(incomingMessage, sequence, outgoingResult);
            }
        }
        else if (incomingMessage.getOperation() == 2)
        {

            if (incomingMessage.getHeader("sync") != null)
            {
                ack = getNoSyncSequencedMessage(incomingMessage, outgoingResult);
            }
            else
            {
                // With neither fill parameters nor an association index, this is a managed-object
                // sequence keyed by the first result's identity, updated without a transaction.
                Sequence sequence = createSequence(outgoingResult, null, null, null, incomingMessage.getClientId(), (Map)incomingMessage.getHeader("destClientIds"), incomingMessage.getHeader("DSEndpoint"));
                ack = getSequencedMessage(incomingMessage, sequence, outgoingResult);
            }
        }
        else if (incomingMessage.getOperation() == 15)
        {
            if (incomingMessage.getHeader("sync") != null)
            {
                ack = getNoSyncSequencedMessage(incomingMessage, outgoingResult);
            }
            else
            {
                Sequence sequence = getSequence(incomingMessage, incomingMessage.getBody());
                // No results are passed; for operation 15 the reply body holds identities only.
                ack = getSequencedMessage(incomingMessage, sequence, null);
            }
        }
        else
        {
            List messagesToPush = (List)outgoingResult;
            // This branch dereferences dtx, so it needs a transaction.
            processUpdateCollectionMessages(dtx, messagesToPush);
            //Update sequences and then push messages to proper subscribers
            for (int i = 0; i < messagesToPush.size(); ++i)
            {
                Message m = (Message)messagesToPush.get(i);
                if (m instanceof SequencedMessage)
                {
                    // A wrapped message is synced through its inner data message.
                    m = ((SequencedMessage)m).getDataMessage();
                }
                if (m instanceof DataMessage)
                {
                    DataMessage dataMessage = (DataMessage)m;
                    int origOp = dataMessage.getOperation();
                    //Operation 11 is synced as operation 0; the original operation is restored afterwards
                    if (origOp == 11)
                    {
                        dataMessage.setOperation(0);
                    }
                    try
                    {
                        syncAndPushSequenceChanges(dataMessage, dtx);
                    }
                    finally
                    {
                        // The operation is restored even when syncing throws, since the same
                        // message objects go back in the acknowledgement body.
                        if (origOp != dataMessage.getOperation())
                            dataMessage.setOperation(origOp);
                    }
                }
            }
            ack = new AcknowledgeMessage();
            ack.setBody(outgoingResult.toArray());
        }
        return ack;
    }

    /**
     * For each updateCollection message, fix up its ids and, when the fill
     * does not need auto refresh, apply it to the tracked sequence.
     */
    void processUpdateCollectionMessages(DataServiceTransaction dtx, List messagesToPush)
    {
        // dtx must not be null when an UpdateCollectionMessage is present.
        for (int i = 0; i < messagesToPush.size(); ++i)
        {
            Message m = (Message)messagesToPush.get(i);
            if (m instanceof UpdateCollectionMessage)
            {
                UpdateCollectionMessage ucmsg = (UpdateCollectionMessage)m;
                ((DataService)destination.getService()).fixIdsInUpdateCollection(ucmsg, dtx.getProcessedBatches());
                ServiceAdapter adapter = destination.getAdapter();
                // Only Java adapters whose fill does not auto refresh get the change applied to
                // the tracked sequence. seq is null when no sequence is tracked for the collection
                // id.
                if (adapter instanceof JavaAdapter &&
                    !((JavaAdapter)adapter).fillNeedsAutoRefresh(ucmsg.getCollectionId()))
                {
                    Sequence seq = getSequence(null, ucmsg.getCollectionId());
                    if (seq != null)
                        dtx.applyUpdateCollectionMessage(destination, seq, ucmsg);
                }
            }
        }
    }

    /**
     * Get the next page of result for an incoming message.
     *
     * @param inMessage The incoming data message.
     * @return A sequence message (which will hold a subset of the desired results)
     */
    public SequencedMessage getPageFromSequence(DataMessage inMessage)
    {
        int sequenceId = -1;
        Integer sequenceHeader = (Integer)inMessage.getHeader("sequenceId");
        if (sequenceHeader != null) sequenceId = sequenceHeader.intValue();
        // A missing header and -1 both mean untracked.
        if (sequenceId != -1)
        {
            Sequence sequence = getSequence(sequenceId);
            if (sequence == null)
            {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(10154, new Object[] {inMessage.getHeader("sequenceId"), destination.getId()});
                throw dse;
            }
            else if (!sequence.getSubscriberIds().contains(inMessage.getClientId()))
            {
                // Only subscribers may page through a tracked sequence.
                DataServiceException dse = new DataServiceException();
                dse.setMessage(10172, new Object[]{sequenceHeader, destination.getId()});
                throw dse;
            }
            else
            {
                return getSequencedMessage(inMessage, sequence, null);
            }
        }
        else
        {
            //If the operation is from an update collection then just return
            //the items for the requested identities.
            if (inMessage.getOperation() == 20)
            {
                // Untracked lookup: sequence id and size are both -1, and items are loaded from
                // the adapter rather than the cache (useCache false).
                SequencedMessage sm = new SequencedMessage();
                sm.setSequenceId(-1);
                sm.setSequenceSize(-1);

                List pagedItemIds = toItemIdentities(Arrays.asList((Object[])inMessage.getHeader("DSids")));
                ArrayList itemList = new ArrayList(pagedItemIds.size());
                for (int i = 0; i < pagedItemIds.size(); i++)
                {
                    itemList.add(getItemInstance((ItemIdentity)pagedItemIds.get(i), false));
                }
                sm.setBody(itemList);
                return sm;
            }

            // Without a tracked sequence, the result is rebuilt from the adapter on every request.
            return getNoSyncSequencedMessage(inMessage, getItemsFromCollectionId(inMessage));
        }
    }

    Collection getItemsFromCollectionId(DataMessage inMessage)
    {
        //if a sequence is not found in the management layer, the result set
        //of items will have to be fetched from the adapter
        //get the fill parameters or the association information
        Object collectionId = inMessage.getBody();
        if (collectionId instanceof Object[])
        {
            //inbound was dataservice fill
            Object[] fillParams = (Object[])collectionId;
            // The fill is run again as a new operation 1 message carrying the incoming headers.
            // Headers the adapter sets are copied back so the caller sees them.
            DataMessage dmsg = new DataMessage();
            dmsg.setDestination(destination.getId());
            dmsg.setBody(fillParams);
            dmsg.setOperation(1);
            dmsg.setHeaders(inMessage.getHeaders()); //pass through the incoming headers
            Collection results = (Collection)((DataService)destination.getService()).sendMessageToAdapter(dmsg);
            inMessage.setHeaders(dmsg.getHeaders()); //Catch any header set by the adapter
            return results;
        }
        else
        {
            //inbound was get item from collection - either a real collection or many to one
            //The collection id has the following properties:
            //  id, the identity of the containing item
            //  parent, the name of the destination of the containing item
            //  prop, the property name that was fetched
            //use the parent destination with the identity to fetch the item that holds the collection and
            //then use the property on the item instance to get the values
            Map nestedId = (Map)collectionId;
            Map parentIdentity = (Map)nestedId.get("id");
            String parentDestinationName = (String)nestedId.get("parent");
            String propName = (String)nestedId.get("prop");
            DataDestination parentDestination = getDestination(parentDestinationName);
            AssociationSetting assoc = parentDestination.getAssociation(propName);
            Object item;
            //always call adapter to get the item for this case..otherwise the instance could be stale.
            item = parentDestination.getItemFromAdapter(parentIdentity);
            if (item == null)
            {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(10160, new Object[]{parentDestinationName, parentIdentity});
                throw dse;
            }
            Object pval = DataService.getPropertyOnClientObject(item, propName);
            // A multi-valued property is returned as is, which is null when the property is null.
            // A single value is wrapped, so a null reference becomes a one-element list holding
            // null.
            if (assoc.isMulti())
            {
                return (Collection)pval;
            }
            else
            {
                ArrayList l = new ArrayList(1);
                l.add(pval);
                return l;
            }
        }
    }

    /**
     * Returns null, not an empty list, when nothing matches; null fillParams returns every fill
     * sequence. A null parameter matches anything, and a Class matches any instance of it.
     * Example: a request {String.class, null} matches stored {"a", 7} and {"b", 8}, but not {"a"}
     * or {7, 8}.
     */
    List getMatchingSequences(Object[] fillParams)
    {
        List matches = null;
        if (fillParams != null)
        {
            Sequence seq = (Sequence)fillToSequenceIndex.get(new ArrayKey(fillParams));
            if (seq != null)
            {
                matches = new ArrayList(1);
                matches.add(seq);
                return matches;
            }

            //Check for wildcard parameters (a Class or null)
            int i;
            for (i = 0; i < fillParams.length; i++)
            {
                if (fillParams[i] instanceof Class || fillParams[i] == null)
                    break;
            }
            if (i == fillParams.length)
            {
                //No wildcards - if it wasn't found by hash lookup above, it doesn't exist
                return null;
            }
        }

        //If we are looking for all sequences, return entire list
        if (fillParams == null)
        {
            // A snapshot, so later index changes do not reach the caller.
            return Arrays.asList(fillToSequenceIndex.values().toArray());
        }

        //Walk existing sequences and compare fill parameters against request
        //wildcarded fill matching is not directly hashable
        Iterator sequenceItr = fillToSequenceIndex.values().iterator();
        while (sequenceItr.hasNext())
        {
            Sequence seq = (Sequence)sequenceItr.next();
            Object[] seqFillParams = seq.getFillParameters();
            // Lengths must match even with wildcards.
            if (seqFillParams.length != fillParams.length)
            {
                continue;
            }
            int j;
            for (j = 0; j < fillParams.length; j++)
            {
                Object fillParam = fillParams[j];
                if (fillParam != null)
                {
                    Object seqFillParam = seqFillParams[j];
                    //Class is a fill type wildcard match
                    if (fillParam instanceof Class)
                    {
                        if (!((Class)fillParam).isInstance(seqFillParam))
                        {
                            break;
                        }
                    }
                    else
                    {
                        if (!fillParam.equals(seqFillParam))
                        {
                            break;
                        }
                    }
                }
                //else wildcard match
            }
            if (j == fillParams.length)
            {
                if (matches == null)
                    matches = new ArrayList();
                matches.add(seq);
            }
        }
        return matches;
    }

    Object[] getFillParameters(DataMessage message)
    {
        // The body may be an array or a List; anything else is logged and yields null.
        Object fillParams = message.getBody();
        if (fillParams instanceof Object[])
        {
            return (Object[])fillParams;
        }
        else if (fillParams instanceof List)
        {
            return ((List)fillParams).toArray();
        }
        else
        {
            if (Log.isError())
                Log.getLogger("Service.Data.General").error("Incorrect value found in for fill parameters in message: " + message);
            return null;
        }
    }

    /**
     * Find the sequence associated with the given message, based
     * on either the fill parameters or the item identity.
     */
    Sequence getSequence(DataMessage message, Object fillParams)
    {
        // An array is looked up as fill parameters and a Map as a managed-object identity;
        // anything else falls back to the message's identity.
        if (fillParams != null && fillParams.getClass().isArray())
        {
            return (Sequence)fillToSequenceIndex.get(new ArrayKey((Object[])fillParams));
        }
        else if (fillParams != null && fillParams instanceof Map)
        {
            return getSMOSequenceFromId(toItemIdentity((Map)fillParams));
        }
        else
        {
            //Fall back to the managed object sequence for the message identity
            Map singleItemIdentity = message.getIdentity();
            return getSMOSequenceFromId(toItemIdentity(singleItemIdentity));
        }
    }

    Sequence getAssociationSequence(AssociatedItemIndex aii)
    {
        Sequence sequence;
        synchronized (this)
        {
            // aiiToSequenceIndex is a plain HashMap changed under this monitor, so reads take it
            // too.
            sequence = (Sequence)aiiToSequenceIndex.get(aii);
        }
        return sequence;
    }

    private Sequence getSMOSequenceFromId(ItemIdentity singleItemIdentity)
    {
        synchronized (itemIdToSequencesIndex)
        {
            List sequenceList = (List)itemIdToSequencesIndex.get(singleItemIdentity);
            if (sequenceList == null)
            {
                return null;
            }
            for (int i = 0; i < sequenceList.size(); ++i)
            {
                Sequence seq = (Sequence)sequenceList.get(i);
                // A managed-object sequence has neither fill parameters nor an association index;
                // the first one found is returned.
                if (seq.getFillParameters() == null &&
                    seq.getAssociatedItemIndex() == null)
                {
                    return seq;
                }
            }
            return null;
        }
    }

    /**
    * returns the size for the dynamic set returned by the paging end point
    * @param incomingDMSG Incoming data message
    * @param assemblerCollSize size of current collection coming from assembler
    */
    private int getPagedFillSizing(DataMessage incomingDMSG, int assemblerCollSize)
    {
        // Operation 1 asks the adapter for a count with operation 9, where -1 means unknown and
        // switches to dynamic sizing. For other operations, a dynamicSizing header asks for
        // dynamic sizing; without it, -1 is returned.
        boolean bDynamicSize = false;
        int sizeToReturn = 0;
        Integer countResult = new Integer(0);

        if (incomingDMSG.getOperation() == 1)//get count from current fill;
        {
            DataMessage dmsg = new DataMessage();
            dmsg.setBody(incomingDMSG.getBody());
            dmsg.setDestination(destination.getId());
            dmsg.setOperation(9);
            countResult = (Integer)((DataService)destination.getService()).sendMessageToAdapter(dmsg);
            if (countResult.intValue() == -1)
            {
                // unable to determine count from server
                bDynamicSize = true;
            }
            else
            {
                sizeToReturn = countResult.intValue();
            }
        }
        else// we have dynamic size settings coming from client
        {
            Object pageFillHeader = incomingDMSG.getHeader("dynamicSizing");
            if (pageFillHeader != null)
            {
                bDynamicSize = true;
            }
            else
            {
                sizeToReturn = -1;
            }
        }

        if (bDynamicSize == true)
        {
            Integer pageSize = (Integer)incomingDMSG.getHeader("pageSize");
            Integer pageIndex = (Integer)incomingDMSG.getHeader("pageIndex");
            if (pageIndex == null)
                pageIndex = new Integer(0);
            // The dynamic size is the items before this page plus the count on this page: pageSize
            // 20, pageIndex 3 and 7 returned items give 67. The pageSize header is required here;
            // a missing pageIndex counts as 0.
            sizeToReturn = (pageSize.intValue() * pageIndex.intValue()) + assemblerCollSize;
            // This header makes getNoSyncSequencedMessage flag dynamic sizing on the reply.
            incomingDMSG.setHeader("dynamicSizing", "true");
        }
        return sizeToReturn;
    }

    /**
     * Builds a sequenced message when the client does not want sequence tracking.
     * The sequence id is -1.
     * For a paged fill the size is obtained from a count operation on the adapter,
     * or computed dynamically when the count is unknown.
     * @param incomingMessage Incoming data message.
     * @param outgoingResult collection of result.
     * @return SequencedMessage with subset of results in the body
     */
    SequencedMessage getNoSyncSequencedMessage(Message incomingMessage, Collection outgoingResult)
    {
        SequencedMessage ack = null;
        // size is taken before paging, so a reply that is not a paged fill reports the full count.
        int size = outgoingResult.size();
        DataNetworkSettings dataNetworkSettings = (DataNetworkSettings)destination.getNetworkSettings();
        if (dataNetworkSettings.isPagingEnabled())
        {
            boolean usedPagedFill = false;
            DataMessage dmsg = (DataMessage)incomingMessage;
            usedPagedFill = (dmsg.getHeader("pageFill") != null);
            Integer pageIndex = (Integer)incomingMessage.getHeader("pageIndex");
            if (usedPagedFill)
            {
                // Desired index will always be 0
                incomingMessage.setHeader("pageIndex", new Integer(0));
            }
            ack = pagingManager.getPagedMessage(incomingMessage, outgoingResult);
            // From here on, only the page's items are wrapped.
            outgoingResult = (Collection)ack.getBody();
            // The caller's pageIndex is restored, even when it was null.
            incomingMessage.setHeader("pageIndex", pageIndex);
            if (usedPagedFill)
            {
                int resultSize = getPagedFillSizing(dmsg, size);
                ack.setSequenceSize(resultSize);
                if (dmsg.getHeader("dynamicSizing") != null)
                    ack.setDynamicSizing(1);
            }
            else
            {
                ack.setSequenceSize(size);
            }
        }
        else
        {
            ack = new SequencedMessage();
            ack.setSequenceSize(size);
        }
        ack.setDestination(incomingMessage.getDestination());
        ack.setSequenceId(-1);
        List itemInstances = new ArrayList(outgoingResult.size());
        boolean needsReferencedIds = destination.getNeedsReferencedIds();
        Object[] referencedIds;
        if (needsReferencedIds)
            referencedIds = new Object[outgoingResult.size()];
        else
            referencedIds = null;
        // referencedIds stays parallel to the body by index.
        int i = 0;
        for (Iterator it = outgoingResult.iterator(); it.hasNext();)
        {
            Object item = it.next();
            itemInstances.add(i, destination.wrapItem(item));
            if (needsReferencedIds)
                referencedIds[i] = destination.getReferencedIds(item);
            i++;
        }
        ack.setBody(itemInstances.toArray());
        if (referencedIds != null)
            ack.setHeader("referencedIds", referencedIds);
        return ack;
    }

    /**
     * Create a sequenced message
     */
    SequencedMessage getSequencedMessage(DataMessage incomingMessage, Sequence sequence, Collection outgoingResult)
    {
        SequencedMessage ack = null;
        List pagedItemIds;
        List allSequenceIds = null;
        int op = incomingMessage.getOperation();
        Map clientIdMap = null;
        Iterator instances = null;
        Object endpoint = incomingMessage.getHeader("DSEndpoint");
        // The read lock covers only copying ids and building the page. Instances are resolved
        // after release, so the sequence may change meanwhile.
        sequence.acquireReadLockForItemIdentities();
        try
        {
            BagList itemIds = sequence.getInternalItemIdentities();
            if (op == 20)
            {
                Object clientId = incomingMessage.getClientId();
                // Use subset of items as requested by the client
                pagedItemIds = toItemIdentities(Arrays.asList((Object[])incomingMessage.getHeader("DSids")));
                ack = new SequencedMessage();
                ack.setDestination(incomingMessage.getDestination());
                ack.setSequenceId(sequence.getSequenceId());
                // The size is that of the whole sequence, although only the requested ids are
                // returned.
                ack.setSequenceSize(itemIds.size());
                clientIdMap = (Map)incomingMessage.getHeader("destClientIds");
                //A nested lazy subscriber already has its nested subscriptions set up
                if (sequence.isNestedLazySubscriber(clientId))
                    clientIdMap = null;
                // allSequenceIds is needed only to subscribe the ids left out of the request.
                if (clientIdMap != null)
                    allSequenceIds = itemIds.getUnmodifiableCopy();
            }
            else
            {
                DataNetworkSettings dataNetworkSettings = (DataNetworkSettings)destination.getNetworkSettings();
                allSequenceIds = itemIds.getUnmodifiableCopy();
                if (dataNetworkSettings.isPagingEnabled())
                {
                    // Any failure while paging is reported as one data service error for this
                    // sequence.
                    try
                    {
                        ack = pagingManager.getPagedMessage(incomingMessage, allSequenceIds);
                    }
                    catch (Throwable e)
                    {
                        DataServiceException dse = new DataServiceException();
                        dse.setMessage(10166, new Object[] {incomingMessage.getHeader("sequenceId"), destination.getId()});
                        throw dse;
                    }
                    pagedItemIds = toItemIdentities((List)ack.getBody());
                }
                else
                {
                    ack = new SequencedMessage();
                    pagedItemIds = allSequenceIds;
                    // Without paging, result instances are used in place of cache lookups, so
                    // outgoingResult must follow the sequence's order with one element per id.
                    instances = (outgoingResult != null) ? outgoingResult.iterator() : null;
                }
                ack.setDestination(incomingMessage.getDestination());
                ack.setSequenceId(sequence.getSequenceId());
                ack.setSequenceSize(itemIds.size());
            }
        }
        finally
        {
            sequence.releaseReadLockForItemIdentities();
        }

        Object[] itemInstances = new Object[pagedItemIds.size()];
        // For operation 15, the body holds identities, with no referenced ids or proxies.
        boolean needsReferencedIds = op != 15 && destination.getNeedsReferencedIds();
        Object[] referencedIds;
        if (needsReferencedIds)
            referencedIds = new Object[pagedItemIds.size()];
        else
            referencedIds = null;
        // sequenceProxies is parallel to the body.
        Object[] sequenceProxies = ((op != 15) && destination.getNumSequencedAssociations() > 0 ? new Object[pagedItemIds.size()] : null);

        for (int i = 0; i < pagedItemIds.size(); ++i)
        {
            ItemIdentity id = (ItemIdentity)pagedItemIds.get(i);
            if (op != 15)// never need to resolve for get from sequence
            {
                Object instance;
                if (instances != null)
                    instance = instances.next();
                else
                    instance = getItemInstance(id, true);

                if (destination.getNumSequencedAssociations() > 0)
                {
                    int[] proxies = getItemProxies(id, instance, clientIdMap, endpoint);
                    sequenceProxies[i] = createProxyInfoMap(id, instance, proxies, clientIdMap, endpoint, new HashMap(4));
                }
                itemInstances[i] = destination.wrapItem(instance);
                if (needsReferencedIds)
                    referencedIds[i] = destination.getReferencedIds(instance);
            }
            else
            {
                itemInstances[i] = id;
            }
        }
        ack.setBody(itemInstances);
        ack.setSequenceProxies(sequenceProxies);
        if (referencedIds != null)
            ack.setHeader("referencedIds", referencedIds);

        //Set up the nested proxies for ids that were paged out of the result.
        if (op == 20 && clientIdMap != null && destination.getNumSequencedAssociations() > 0)
        {
            // After the first such request, the client is marked a nested lazy subscriber, so
            // later requests skip this nested subscription work.
            if (clientIdMap != null)
                setNestedLazySubscription(sequence, incomingMessage.getClientId(), true);
            // Ids outside the requested subset still get proxies and nested subscriptions, so the
            // client's nested subscriptions cover the whole sequence.
            if (pagedItemIds.size() != allSequenceIds.size())
            {
                for (int i = 0; i < allSequenceIds.size(); ++i)
                {
                    ItemIdentity identity = (ItemIdentity)allSequenceIds.get(i);
                    if (!pagedItemIds.contains(identity))
                    {
                        Object instance = getItemInstance(identity, true);
                        int[] proxies = getItemProxies(identity, instance, clientIdMap, endpoint);
                        createProxyInfoMap(identity, instance, proxies, clientIdMap, endpoint, new HashMap(4));
                    }
                }
            }
        }
        return ack;
    }

    /**
     * useCache false always asks the adapter.
     */
    private Object getItemInstance(ItemIdentity id, boolean useCache)
    {
        Item item = (Item)items.get(id);
        Object instance = null;
        if (item != null)
        {
            instance = item.instance;
        }
        // A cached instance gets its non-lazy nested values refreshed. A missing or uncached
        // instance is loaded from the adapter and must exist.
        if (instance != null && useCache)
        {
            updateNestedItems(instance, new IdentityHashMap());
        }
        else
        {
            instance = destination.getItemFromAdapter(id);
            if (instance == null)
            {
                //Raise an error that item is missing from the server
                DataServiceException dse = new DataServiceException();
                dse.setMessage(10161, new Object[]{id.toString(), destination.getId()});
                throw dse;
            }
        }
        return instance;
    }

    /**
     * When retrieving item instances from the cache, any nested values may be stale.
     * Walk the non-lazy associations and copy over the property values of the
     * newer cached instances of the nested items.
     */
    private void updateNestedItems(Object instance, Map visited)
    {
        // Callers pass an IdentityHashMap, so visited compares objects by reference, which stops
        // cycles in the object graph.
        if (visited.containsKey(instance))
            return; //already visited
        visited.put(instance, Boolean.TRUE);
        List assocs = destination.getAssociations();
        if (assocs != null && assocs.size() > 0)
        {
            for (int i = 0; i < assocs.size(); ++i)
            {
                AssociationSetting assoc = (AssociationSetting)assocs.get(i);
                if (!assoc.getLazy())
                {
                    DataDestination nestedDest = getDestination(assoc.getDestination());
                    // Nested instances are refreshed by the nested destination's manager, where
                    // their cached copies live.
                    SequenceManager nestedSeqMgr = nestedDest.getSequenceManager();
                    if (assoc.isMulti())
                    {
                        Collection values = (Collection)DataService.getPropertyOnClientObject(instance, assoc.getProperty());
                        if (values != null)
                        {
                            for (Iterator it = values.iterator(); it.hasNext();)
                            {
                                Object nestedInst = it.next();
                                //Log error for every null value found.
                                if (nestedInst == null)
                                {
                                    if (Log.isError())
                                        Log.getLogger("Service.Data.General").error("Null value found in collection property: " + assoc.getProperty() +
                                                        " on item of type: " + destination.getId() + " for item id: " + getIdentityForInstance(instance));
                                    continue;
                                }
                                nestedSeqMgr.updatePropertiesOnItem(nestedInst, visited);
                            }
                        }
                    }
                    else
                    {
                        Object nestedInst = DataService.getPropertyOnClientObject(instance, assoc.getProperty());
                        if (nestedInst != null) //Nulls are legal for single assocs
                            nestedSeqMgr.updatePropertiesOnItem(nestedInst, visited);
                    }
                }
            }
        }
    }

    /**
     * Copy the property values of the newer cached instance onto
     * the provided instance.
     */
    private void updatePropertiesOnItem(Object toItem, Map visited)
    {
        Map identity = getIdentityForInstance(toItem);
        Item newerItem = getItem(identity);
        Object fromItem = (newerItem == null ? null : newerItem.instance);
        // Nothing to do when no newer copy is cached or when toItem already is that copy.
        if (fromItem == null || toItem == fromItem)
            return;
        //if objects are distinct, we have to copy over all property values.
        updateNestedItems(toItem, visited);

        // Nested values are refreshed first, then every property is copied over from the cached
        // copy.
        Collection props = DataService.getPropertiesOnClientObject(toItem);
        for (Iterator it = props.iterator(); it.hasNext();)
        {
            String propName = (String)it.next();
            // A failing property is logged at debug level only, and copying continues with the
            // next one.
            try
            {
                DataService.setPropertyOnClientObject(toItem, propName, DataService.getPropertyOnClientObject(fromItem, propName));
            }
            catch (Exception exc)
            {
                if (Log.isDebug())
                {
                    Log.getLogger("Service.Data.General").debug("Error occurred trying to update stale nested values.  toItem=" + toItem + " fromItem=" + fromItem +
                        " property=" + propName + " exc=" + exc);
                    Log.getLogger("Service.Data.General").debug(ExceptionUtil.toString(exc));
                }
            }
        }
    }

    /**
     * Given an itemIdentity, return the cached proxy ids, creating
     * them if they are not cached yet.
     */
    private int[] getItemProxies(ItemIdentity id, Object instance, Map clientIdMap, Object endpoint)
    {
        int[] proxies;
        Item item = (Item)items.get(id);
        // Cached proxies are reused and, when a client map is given, subscribed once more with
        // refcnt 1.
        if (item != null && item.proxies != null)
        {
            proxies = item.proxies;
            if (clientIdMap != null)
                handleSubscribeForProxies(true /*subscribe*/, id, proxies, null, clientIdMap, 1, null, endpoint);
        }
        else
        {
            // New proxies subscribe a client only when a client map is given; a fresh TreeMap
            // guards the recursion for this call.
            proxies = createProxiesForItem(null, id, instance, clientIdMap, endpoint, new TreeMap(), clientIdMap != null /*subscribeClient*/, false /*doNestedLazySubscribe*/);
            if (item == null)
            {
                item = new Item();
                item.proxies = proxies;
                // The instance is kept only when the destination caches items; proxies are kept
                // either way.
                if (destination.getCacheItems())
                    item.instance = instance;
                items.put(id, item);
            }
            else
            {
                item.proxies = proxies;
            }
        }
        return proxies;
    }

    /**
     * Walks nested sequence settings and returns, per association property,
     * the seqId that represents the nested sequence, as well as its size.
     */
    Map createProxyInfoMap(ItemIdentity id, Object instance, int[] proxies, Map clientIdMap, Object endpoint, Map pendingProxyInfos)
    {
        // Maps each sequenced property to {sequenceId, sequenceSize}. A non-lazy association into
        // a destination with sequenced associations also gets "subs", one nested map per item.
        // Returns null when this destination has no sequenced associations.
        Map proxyInfoMap;
        if (destination.getNumSequencedAssociations() > 0)
        {
            List associationSettings = destination.getMetadataSettings().getAssociationSettings();
            ProxyInfoKey key = new ProxyInfoKey(id, destination);
            proxyInfoMap = (Map)pendingProxyInfos.get(key);
            //If we're in a recursive situation check to see if we've hit a cycle
            if (proxyInfoMap != null)
                return proxyInfoMap;
            // The map is registered before recursing, so a cycle returns this partly filled map.
            proxyInfoMap = new TreeMap();
            pendingProxyInfos.put(key, proxyInfoMap);

            int assocNum = 0;
            for (int i = 0; i < associationSettings.size(); ++i)
            {
                AssociationSetting assoc = (AssociationSetting)associationSettings.get(i);
                if (assoc.getSequenced())
                {
                    // proxies has slots only for sequenced associations, so assocNum counts those,
                    // not i.
                    int sequenceId = proxies[assocNum++];
                    DataDestination nestedDestination = getDestination(assoc.getDestination());
                    SequenceManager nestedSeqMgr = nestedDestination.getSequenceManager();
                    Sequence nestedSequence = nestedSeqMgr.getSequence(sequenceId);
                    // A stale id gets one refresh through getItemProxies; if it is still stale,
                    // the property is left out of the map.
                    if (nestedSequence == null)
                    {
                        if (Log.isDebug())
                            Log.getLogger("Service.Data.General").debug("createProxyInfoMap - sequence proxy id is stale seqId: " + sequenceId + " item id: " + id + " property: " + assoc.getProperty());
                        Item item = (Item)items.get(id);
                        proxies = getItemProxies(id, instance, clientIdMap, endpoint);
                        if (item != null)
                            item.proxies = proxies;
                        sequenceId = proxies[assocNum-1];
                        nestedSequence = nestedSeqMgr.getSequence(sequenceId);
                        if (nestedSequence == null)
                        {
                            if (Log.isDebug())
                                Log.getLogger("Service.Data.General").debug("createProxyInfoMap - sequence proxy id is still stale after refresh seqId: " + sequenceId + " item id: " + id + " property: " + assoc.getProperty());
                            continue;
                        }
                    }

                    TreeMap assocInfoMap = new TreeMap();
                    assocInfoMap.put("sequenceId", new Integer(sequenceId));
                    int sequenceSize;
                    if (!assoc.getLazy() && nestedDestination.getNumSequencedAssociations() > 0)
                    {
                        List itemIdentities = nestedSequence.getItemIdentitiesFrozenCopy();
                        sequenceSize = itemIdentities.size();
                        if (sequenceSize > 0)
                        {
                            Object[] subProxyInfoMaps = new Object[sequenceSize];
                            for (int j = 0; j < sequenceSize; ++j)
                            {
                                ItemIdentity nestedId = (ItemIdentity)itemIdentities.get(j);
                                Object nestedInstance = nestedSeqMgr.getItemInstance(nestedId, true);
                                int[] nestedProxies = nestedSeqMgr.getItemProxies(nestedId, nestedInstance, clientIdMap, endpoint);
                                subProxyInfoMaps[j] = nestedSeqMgr.createProxyInfoMap(nestedId, nestedInstance, nestedProxies, clientIdMap, endpoint, pendingProxyInfos);
                            }
                            assocInfoMap.put("subs", subProxyInfoMaps);
                        }
                    }
                    else
                    {
                        // A lazy association reports only its size, without nested maps.
                        sequenceSize = nestedSequence.getSequenceSize();
                    }
                    assocInfoMap.put("sequenceSize", new Integer(sequenceSize));
                    proxyInfoMap.put(assoc.getProperty(), assocInfoMap);
                }
            }
        }
        else
        {
            proxyInfoMap = null;
        }
        return proxyInfoMap;
    }

    /**
     * Create or update the sequence for the given items.
     *
     * @param itemInstances The items that will go in the sequence.
     *
     * @return The Sequence associated with this result set.
     */
    Sequence createSequence(Collection itemInstances, Object[] fillParams, AssociatedItemIndex associateIndex, DataServiceTransaction dtx, Object clientId, Map clientIdMap, Object endpoint)
    {
        // Top-level entry point: each call gets a fresh pendingSequences map and items are full
        // instances, not identity maps.
        return createSequence(itemInstances, fillParams, associateIndex, dtx, clientId, clientIdMap, endpoint, new TreeMap(), false);
    }

    /*
     * When itemsAreJustIds is set, the item instances are identity maps
     * rather than item instances.
     */
    Sequence createSequence(Collection itemInstances, Object[] fillParams, AssociatedItemIndex associateIndex, DataServiceTransaction dtx, Object clientId, Map clientIdMap, Object endpoint, Map pendingSequences, boolean itemsAreJustIds)
    {
        // subscribeClient is true exactly when a client id is given; this overload never requests
        // a nested lazy subscription.
        return createSequence(itemInstances, fillParams, associateIndex, dtx, clientId, clientIdMap, endpoint, pendingSequences, itemsAreJustIds, (clientId != null), false /*nestedlazy*/);
    }

    /**
     * Create or update the sequence for the given items.
     *
     * @param itemInstancesCol The items that will go in the sequence.
     *
     * @return The Sequence associated with this result set.
     */
    Sequence createSequence(Collection itemInstancesCol, Object[] fillParams, AssociatedItemIndex associateIndex, DataServiceTransaction dtx, Object clientId, Map clientIdMap, Object endpoint, Map pendingSequences, boolean itemsAreJustIds, boolean subscribeClient, boolean doNestedLazySubscribe)
    {
        // A collection that is not a List is copied into one so both passes can read items by
        // index.
        List itemInstances = (itemInstancesCol instanceof List ? (List)itemInstancesCol : Arrays.asList(itemInstancesCol.toArray()));
        boolean newSequence = false; //Did we just create this sequence?
        Sequence sequence;
        ArrayKey fillKey = null;
        boolean sequenceChanged = false;
        List addedIds = null;
        List removedIds = null;
        Map removedItemCache = null;

        //Compute the ItemIdentity of each item instance once per createSequence call.
        ItemIdentity[] itemIdentities = new ItemIdentity[itemInstances.size()];
        for (int i = 0; i < itemIdentities.length; ++i)
        {
            Object itemInstance = itemInstances.get(i);
            ItemIdentity identity;
            // A null instance gets a null identity; it is logged and skipped in the merge.
            if (itemInstance == null)
                identity = null;
            else if (itemsAreJustIds)
                identity = toItemIdentity((Map)itemInstance);
            else
                identity = getItemIdentityForInstance(itemInstance);
            itemIdentities[i] = identity;
        }

        boolean hasNestedLazySubscribers;
        //Protect against sequence deletion in returned sequence until lock is acquired on it.
        synchronized (this)
        {
            if (clientIdMap != null)
            {
                // The map registered here is what handleSubscribeForProxies falls back to when
                // only the parent client id is known.
                associateClientIdToClientIdMap(clientId, clientIdMap);
            }
            else if (clientId != null)
            {
                //Use the client id map known for this clientId, if any.
                clientIdMap = (Map)clientIdToClientIdMapIndex.get(clientId);
            }
            // Lookup order is fill parameters, then association index. Otherwise it is the
            // managed-object sequence keyed by the first item's identity, so that path needs at
            // least one item.
            if (fillParams != null)
            {
                //key is the fill parameters
                fillKey = new ArrayKey(fillParams);
                sequence = (Sequence)fillToSequenceIndex.get(fillKey);
            }
            else if (associateIndex != null)
            {
                //look it up using the association information
                sequence = (Sequence)aiiToSequenceIndex.get(associateIndex);
            }
            else
            {
                //These are managed object sequences with just a single id
                sequence = getSMOSequenceFromId(itemIdentities[0]);
            }

            if (sequence == null)
            {
                // need to create sequence.
                sequence = new Sequence();
                newSequence = true;
                synchronized (sequences)
                {
                    // Sequence ids are list positions and the lowest freed slot is reused. An id
                    // held after its sequence was removed can therefore resolve to an unrelated,
                    // newer sequence.
                    int firstNull = sequences.indexOf(null);
                    int seqId;
                    if (firstNull != -1)
                    {
                        seqId = firstNull;
                        sequences.set(seqId, sequence);
                    }
                    else
                    {
                        seqId = sequences.size();
                        sequences.add(seqId, sequence);
                    }
                    sequence.setSequenceId(seqId);
                }
                if (fillParams != null)
                {
                    sequence.setFillParameters(fillParams);
                    fillToSequenceIndex.put(fillKey, sequence);
                }
                else if (associateIndex != null)
                {
                    sequence.setAssociatedItemIndex(associateIndex);
                    aiiToSequenceIndex.put(associateIndex, sequence);
                }
                else
                {
                    //This is a sequence for a managed object
                    ++numSMOSequences;
                }
            }

            //Return early if this sequence is already being processed, since
            //we have a recursive structure.
            String seqKey = destination.getId() + ":" + sequence.getSequenceId();
            // pendingSequences is shared across destinations during recursion. The key joins
            // destination id and sequence id, for example "dest:4", because sequence ids of
            // different managers overlap. A pending sequence is returned without taking its write
            // lock or merging, which ends cycles in the association graph.
            Sequence pendingSequence = (Sequence)pendingSequences.get(seqKey);
            if (pendingSequence != null)
                return pendingSequence;
            pendingSequences.put(seqKey, sequence);

            //Make this a subscriber even if added to empty set
            //since we want to create proxies even for empty sets
            if (clientId != null && subscribeClient)
            {
                addSubscriberToSequence(sequence, clientId, endpoint);
            }
            if (doNestedLazySubscribe)
            {
                if (!sequence.isNestedLazySubscriber(clientId))
                {
                    setNestedLazySubscription(sequence, clientId, true);
                }
                else //Already a nested lazy subscriber, so we shouldn't track the rest
                {
                    // Already a nested lazy subscriber. Clearing clientId and clientIdMap keeps
                    // the nested proxies below from being subscribed a second time.
                    doNestedLazySubscribe = false;
                    clientId = null;
                    clientIdMap = null;
                }
            }

            // Read under the monitor because subscriber state, including nested lazy flags, is
            // changed under the same monitor.
            hasNestedLazySubscribers = associateIndex != null && associateIndex.getLazy() &&
                sequence.hasNestedLazySubscribers();
            // The write lock is acquired while still inside this monitor. Removal paths also
            // unindex under the monitor and then take the write lock, so the merge below cannot
            // interleave with clearing this sequence's ids.
            sequence.acquireWriteLockForItemIdentities();
        }

        Iterator subscriberIterator;
        boolean needsNonLazySubscribe;
        try
        {
            //For an existing sequence with subscribers, track the added and removed
            //ids so that the subscribers can be added to or removed from the proxies
            //of those items afterwards.
            needsNonLazySubscribe = !newSequence && sequence.getNumSubscribers() > 0 &&
                destination.getNumSequencedAssociations() > 0 &&
                (associateIndex == null || !associateIndex.getLazy() || hasNestedLazySubscribers);
            int i = 0;
            for (int fromSize = itemInstances.size(); i < fromSize; ++i)
            {
                Object itemInstance = itemInstances.get(i);
                if (itemInstance == null)
                {
                    if (associateIndex != null)
                        Log.getLogger("Service.Data.General").error("Null instance encountered in property on destination: " + destination.getId() + " for association: " + associateIndex);
                    else
                        Log.getLogger("Service.Data.General").error("Null instance encountered in fill on destination: " + destination.getId() + " with fill params: " + fillParams);
                    continue;
                }
                ItemIdentity identityMap = itemIdentities[i];
                if (!newSequence)
                {
                    List sequenceItemIds = sequence.getInternalItemIdentities();
                    ItemIdentity oldId;
                    if (i < sequenceItemIds.size())
                        oldId = (ItemIdentity)sequenceItemIds.get(i);
                    else
                        oldId = null;
                    if (i >= sequenceItemIds.size() || !areEqual(oldId, identityMap))
                    {
                        if (i < sequenceItemIds.size())
                        {
                            //Removal logic - if it doesn't appear in new set
                            int j;
                            // The old id at i is dropped only if it does not appear later in the
                            // new list; if it does, it stays and is pulled forward when its turn
                            // comes. Worked example: old [A,B,C], new [B,C,D]. At i=0, A is not in
                            // [C,D], so it is removed, leaving [B,C]. B is then already at 0, C
                            // matches at 1, and D is inserted at 2, giving [B,C,D].
                            for (j = i + 1; j < fromSize && !areEqual(oldId, itemIdentities[j]); ++j);
                            if (j == fromSize)
                            {
                                //old id is not in the fill set anymore! remove item from sequence
                                if (!sequenceChanged && dtx != null)
                                    dtx.saveSequenceItemIdentities(destination, sequence);
                                // The transaction saves the sequence's ids once, before the first
                                // change in this call, so its later hasItemInOriginalSequence
                                // checks see the order before the merge.
                                sequenceChanged = true;
                                if (needsNonLazySubscribe)
                                {
                                    if (removedIds == null)
                                    {
                                        removedIds = new ArrayList();
                                        removedItemCache = new HashMap();
                                    }
                                    removedIds.add(oldId);
                                    //Cache the item so its proxies can still be accessed later.
                                    removedItemCache.put(oldId, items.get(oldId));
                                }
                                // removeNestedSequences is false here. Nested sequences of removed
                                // items are released only after the subscriber pass, through
                                // removeNestedSequencesIfNecessary.
                                removeItemIdentityFromSequence(sequence, i /*position*/, oldId /*itemId*/, dtx, clientId, false /*removeNestedSequences*/);
                            }
                        }
                        // Searches the live list from i onward, after any removal above, for the
                        // new id. If it is found at k > i, it is taken out there and reinserted at
                        // i; if it is absent, it is simply inserted at i. Example: old [A,B], new
                        // [B,A]. A is kept because it appears later, then B is found at 1, removed
                        // and inserted at 0, so B lands in both removedIds and addedIds.
                        int k;
                        //Pull new item into sequence logic
                        for (k = i;
                             k < sequenceItemIds.size() && !areEqual(sequenceItemIds.get(k), identityMap);
                             ++k);
                        if (k != i || k >= sequenceItemIds.size())
                        {
                            //not in sequence at the same place
                            //pull it out from wherever it is and move it into place in the sequence
                            if (!sequenceChanged && dtx != null)
                                dtx.saveSequenceItemIdentities(destination, sequence);
                            sequenceChanged = true;
                            if (k < sequenceItemIds.size())
                            {
                                ItemIdentity toReplaceId = (ItemIdentity)sequenceItemIds.get(k);
                                if (needsNonLazySubscribe)
                                {
                                    if (removedIds == null)
                                    {
                                        removedIds = new ArrayList();
                                        removedItemCache = new HashMap();
                                    }
                                    removedIds.add(toReplaceId);
                                    //Cache the item and its proxies so we can release them later
                                    removedItemCache.put(toReplaceId, items.get(toReplaceId));
                                }
                                removeItemIdentityFromSequence(sequence, k /*position*/, toReplaceId /*itemId*/, dtx, clientId, false /*removeNestedSequences*/);
                            }
                            addItemIdentityToSequence(sequence, i /*position*/, identityMap /*itemId*/, dtx, clientId);
                            if (needsNonLazySubscribe)
                            {
                                if (addedIds == null)
                                    addedIds = new ArrayList();
                                addedIds.add(identityMap);
                            }
                        }
                    }
                }
                else
                {
                    addItemIdentityToSequence(sequence, -1 /*position*/, identityMap, dtx, clientId);
                    if (needsNonLazySubscribe)
                    {
                        if (addedIds == null)
                            addedIds = new ArrayList();
                        addedIds.add(identityMap);
                    }
                }
                // A fresh Item replaces any cached one, dropping its proxies, which are then
                // rebuilt in the proxy pass below.
                if (!itemsAreJustIds && destination.getCacheItems() &&
                     (associateIndex == null || associateIndex.getCacheReferencedItems()))
                {
                    //Cache the items so they can be used elsewhere in the new object graph.
                    Item item = new Item();
                    item.instance = itemInstance;
                    items.put(identityMap, item);
                }
            }

            if (!newSequence)
            {
                List sequenceItemIds = sequence.getInternalItemIdentities();
                //Remove everything else off the end of the sequence
                while (sequenceItemIds.size() > i)
                {
                    if (!sequenceChanged && dtx != null)
                        dtx.saveSequenceItemIdentities(destination, sequence);
                    sequenceChanged = true;
                    // Ids beyond the new list's length are removed from the end, one at a time.
                    // Example: old [A,B,C,D] and new [A,B] leave i=2, so D and then C are removed.
                    ItemIdentity postRemoveId = (ItemIdentity)sequenceItemIds.get(sequenceItemIds.size() - 1);
                    if (needsNonLazySubscribe)
                    {
                        if (removedIds == null)
                        {
                            removedIds = new ArrayList();
                            removedItemCache = new HashMap();
                        }
                        removedIds.add(postRemoveId);
                        removedItemCache.put(postRemoveId, items.get(postRemoveId));
                    }
                    removeItemIdentityFromSequence(sequence, sequenceItemIds.size() - 1/*position*/, postRemoveId /*itemId*/, dtx, clientId, false /*removeNestedSequences*/);
                }
                // With no change in this call, the transaction is told explicitly that this
                // sequence's ids are unchanged.
                if (!sequenceChanged && dtx != null)
                    dtx.markSequenceItemIdentitiesAsUnchanged(destination, sequence);
            }

            if (needsNonLazySubscribe && sequenceChanged)
            {
                // The iterator is obtained while the write lock is held but used after it is
                // released.
                subscriberIterator = sequence.getSubscriberEntries().iterator();
            }
            else
            {
                subscriberIterator = null;
            }
        }
        finally
        {
            sequence.releaseWriteLockForItemIdentities();
        }

        //Don't create proxies for paged items
        if (!itemsAreJustIds &&
                (associateIndex == null || associateIndex.getCacheReferencedItems() || hasNestedLazySubscribers))
        {
            for (int i = 0; i < itemInstances.size(); ++i)
            {
                Object itemInstance = itemInstances.get(i);
                if (itemInstance == null)
                    continue;
                ItemIdentity identityMap = itemIdentities[i];
                Item item = (Item)items.get(identityMap);
                if (hasNestedLazySubscribers && !associateIndex.getCacheReferencedItems())
                {
                    //Nested proxies need to be applied to an item which otherwise
                    //would not be cached.
                    itemInstance = getItemInstance(identityMap, true);
                }
                boolean newItem;
                if (item == null)
                {
                    item = new Item();
                    if (destination.getCacheItems())
                        item.instance = itemInstance;
                    newItem = true;
                }
                else
                {
                    newItem = false;
                }
                if (item.proxies == null)
                {
                    //Setup proxies and sequences for all of the associations
                    boolean doNestedSubscribe = (associateIndex == null || !associateIndex.getLazy() || doNestedLazySubscribe);
                    // Nested subscription happens for top-level sequences, non-lazy associations,
                    // or an explicit nested lazy subscribe. Otherwise proxies are created with no
                    // client map and no subscriber.
                    item.proxies = createProxiesForItem(associateIndex, identityMap, itemInstance, doNestedSubscribe ? clientIdMap : null, endpoint, pendingSequences, doNestedSubscribe, false /*doNestedLazySubscribe*/);
                    if (newItem)
                        items.put(identityMap, item);
                }
                else if ((associateIndex == null || !associateIndex.getLazy() || hasNestedLazySubscribers) && clientIdMap != null)
                {
                    //NOTE: this ensures that we add dup subscribers to the proxies even if
                    //the proxies already exist and we don't recreate them.
                    handleSubscribeForProxies(true, identityMap, item.proxies, null, clientIdMap, 1, null, endpoint);
                }
            }
        }

        //Add the other subscribers of the sequence to the proxies of the added items
        //and remove them from the proxies of the removed items.
        if (needsNonLazySubscribe && sequenceChanged)
        {
            boolean warned = false;
            for (Iterator subs = subscriberIterator; subs.hasNext();)
            {
                Map.Entry entry = (Map.Entry)subs.next();
                Object prevClientId = entry.getKey();
                ClientSubscription clientSub = (ClientSubscription)entry.getValue();
                // refcnt is how many times this client subscribed to the sequence. The nested add
                // or remove is repeated that many times so the nested counts stay in step.
                int refcnt = clientSub.refcnt;
                //Don't bother adding a subscription for this client, since it was already done
                if (prevClientId != clientId && (clientId == null || !prevClientId.equals(clientId)) &&
                    (associateIndex == null || !associateIndex.getLazy() || clientSub.nestedLazySubscription))
                {
                    // For each subscriber, added ids are handled before removed ids, so an item
                    // that only moved is subscribed again before its earlier subscription is
                    // released. For a lazy association, only clients with a nested lazy
                    // subscription are carried over.
                    if (addedIds != null)
                    {
                        for (int o = 0; o < addedIds.size(); ++o)
                        {
                            //Walk added proxies and add this subscriber to the nested sequences
                            ItemIdentity newId = (ItemIdentity)addedIds.get(o);
                            Item newItem = (Item)items.get(newId);
                            if (newItem == null)
                            {
                                if (!warned)
                                {
                                    Log.getLogger("Service.Data.General").error("Can't find cached proxies to add: " + newId + " on destination: " + destination.getId());
                                    warned = true;
                                }
                                continue;
                            }
                            handleSubscribeForProxies(true, newId, newItem.proxies, prevClientId, null /* clientIdMap*/, refcnt, null, endpoint);
                        }
                    }
                    if (removedIds != null)
                    {
                        for (int o = 0; o < removedIds.size(); ++o)
                        {
                            //Walk removed proxies and remove this subscriber from the nested sequences
                            ItemIdentity oldId = (ItemIdentity)removedIds.get(o);
                            //Try the items cache first, then the items cached during removal.
                            Item oldItem = (Item)items.get(oldId);
                            if (oldItem == null)
                                oldItem = (Item)removedItemCache.get(oldId);
                            if (oldItem == null)
                            {
                                if (!warned)
                                {
                                    Log.getLogger("Service.Data.General").error("Can't find cached proxies to remove subscription for: " + oldId + " on destination: " + destination.getId());
                                    warned = true;
                                }
                                continue;
                            }
                            // A true result means a nested sequence lost its last subscriber and
                            // was removed.
                            if (handleSubscribeForProxies(false, oldId, oldItem.proxies, prevClientId, null /*clientIdmap*/, refcnt, null, endpoint))
                            {
                                //A nested sequence was removed, so the proxies must be recreated on next use
                                oldItem.proxies = null;
                            }
                        }
                    }
                }
            }
        }
        // Runs after subscriptions were released, so items left in no sequence lose their nested
        // sequences last.
        if (removedIds != null)
            removeNestedSequencesIfNecessary(removedIds);
        return sequence;
    }

    /**
     * Clears out dangling ItemIdentities which no longer have
     * references from itemIdToSequencesIndex map.
     */
    void removeNestedSequencesIfNecessary(List removedIds)
    {
        synchronized (itemIdToSequencesIndex)
        {
            for (int o = 0; o < removedIds.size(); ++o)
            {
                ItemIdentity oldId = (ItemIdentity)removedIds.get(o);
                List sequenceList = (List)itemIdToSequencesIndex.get(oldId);
                // Only ids whose sequence list exists and is empty are cleaned; ids already gone
                // from the index are skipped.
                if (sequenceList != null && sequenceList.size() == 0)
                {
                    removeItemFromSequences(oldId);
                    itemIdToSequencesIndex.remove(oldId);
                }
            }
        }
    }

    void associateClientIdToClientIdMap(Object parentClientId, Map clientIdMap)
    {
        clientIdToClientIdMapIndex.put(parentClientId, clientIdMap);
    }

    void disassociateClientIdFromClientIdMap(Object parentClientId)
    {
        clientIdToClientIdMapIndex.remove(parentClientId);
    }

    Object getClientIdForNestedDestination(Object parentClientId, String nestedDest)
    {
        Map clientIdMap = (Map)clientIdToClientIdMapIndex.get(parentClientId);
        if (clientIdMap == null)
            return null;
        return clientIdMap.get(nestedDest);
    }

    /**
     * Adds or removes the nested client ids as subscribers of the sequences
     * referenced by the given proxies.  When no client id map is given, the
     * one registered for the parent clientId is used.
     *
     * @return true if a nested sequence was removed
     */
    boolean handleSubscribeForProxies(boolean subscribe, ItemIdentity identityMap, int[] proxies, Object parentClientId, Map clientIdMap, int refcnt, Map pendingSubs, Object endpoint)
    {
        if (proxies == null)
            return false;

        boolean clearProxies = false;
        if (destination.getNumSequencedAssociations() > 0)
        {
            List associationSettings = destination.getMetadataSettings().getAssociationSettings();
            ProxyInfoKey key = new ProxyInfoKey(identityMap, destination);
            // pendingSubs, keyed on item identity plus destination, is shared through the
            // recursion, so each item is handled once per call.
            if (pendingSubs == null)
                pendingSubs = new HashMap();
            if (pendingSubs.get(key) != null)
                return clearProxies; //already processed
            pendingSubs.put(key, Boolean.TRUE);

            int i = 0;
            for (Iterator nestedIter = associationSettings.iterator(); nestedIter.hasNext();)
            {
                AssociationSetting associationSetting = (AssociationSetting)nestedIter.next();
                if (!associationSetting.getSequenced())
                    continue;
                String nestedDestName = associationSetting.getDestination();
                DataDestination nestedDestination = getDestination(nestedDestName);
                SequenceManager nestedSeqMgr = nestedDestination.getSequenceManager();
                int sequenceId = proxies[i++];
                // Without a map, the parent client's registered map is used; if there is none,
                // this association is skipped.
                if (clientIdMap == null)
                    clientIdMap = (Map)clientIdToClientIdMapIndex.get(parentClientId);
                if (clientIdMap == null)
                {
                    Log.getLogger("Service.Data.General").error("clientIdMap not defined for handleSubscription: subscribe=" + subscribe +
                        " on destination: " + nestedDestination.getId());
                    continue;
                }
                Object nestedClientId = clientIdMap.get(nestedDestination.getId());
                if (nestedClientId == null)
                {
                    Log.getLogger("Service.Data.General").error("No client id for destination: " + nestedDestination.getId() + " in clientIdMap: " + clientIdMap);
                }
                else
                {
                    //Do the add/remove of subscriber refcnt number of times
                    for (int r = 0; r < refcnt; ++r)
                    {
                        if (subscribe)
                        {
                            nestedSeqMgr.addSubscriberToSequence(sequenceId, nestedClientId, endpoint);
                        }
                        else
                        {
                            // True means the nested sequence lost its last subscriber and was
                            // removed, so the caller must drop these proxies.
                            if (nestedSeqMgr.removeSubscriberFromSequence(sequenceId, nestedClientId))
                            {
                                clearProxies = true;
                            }
                        }
                    }
                }
                // Only non-lazy associations are followed into the nested items, which then use
                // the same client map.
                if (!associationSetting.getLazy())
                {
                    Sequence nestedSequence = nestedSeqMgr.getSequence(sequenceId);
                    if (nestedSequence != null && nestedDestination.getNumSequencedAssociations() > 0)
                    {
                        List itemIdentities = nestedSequence.getItemIdentitiesFrozenCopy();
                        for (int j = 0; j < itemIdentities.size(); ++j)
                        {
                            ItemIdentity assocId = (ItemIdentity)itemIdentities.get(j);
                            Item subItem = nestedSeqMgr.getItem(assocId);
                            if (subItem == null || subItem.proxies == null)
                            {
                                Log.getLogger("Service.Data.General").error("Unable to find subItem proxies in handleSubscribe for id: " +  assocId + " on destination: " + nestedDestination.getId());
                                continue;
                            }
                            if (nestedSeqMgr.handleSubscribeForProxies(subscribe, assocId, subItem.proxies, null /*clientId*/, clientIdMap, refcnt, pendingSubs, endpoint))
                            {
                                // These proxies point at a removed sequence and are rebuilt on
                                // next use.
                                subItem.proxies = null;
                            }
                        }
                    }
                }
            }
        }
        return clearProxies;
    }

     /**
      * Register the clientId with the given endpoint and listen for the
      * destruction of its MessageClient so that the client gets unsubscribed.
      */
     void subscribeToEndpoint(Object clientId, Object endpoint)
     {
         // endpoint must be a String. The listener makes a destroyed MessageClient unsubscribe its
         // client from every sequence here.
         MessageClient client = destination.getSubscriptionManager().registerMessageClient(clientId, (String)endpoint);
         client.addMessageClientDestroyedListener(this);
     }

     /**
      * For this item, walk all of the sequenced associations; creating any proxies,
      * and return the list of proxy ids.
      */
    int[] createProxiesForItem(AssociatedItemIndex associateIndex, ItemIdentity itemIdentity, Object itemInstance, Map clientIdMap, Object endpoint, Map pendingSequences, boolean subscribeClient, boolean doNestedLazySubscribe)
    {
        // Returns null when there are no sequenced associations. Otherwise it returns one nested
        // sequence id per sequenced association, in setting order.
        List associationSettings = destination.getMetadataSettings().getAssociationSettings();
        if (destination.getNumSequencedAssociations() > 0)
        {
            int[] proxiesForItem = new int[destination.getNumSequencedAssociations()];
            int seqAssocs = 0;
            for (Iterator nestedIter = associationSettings.iterator(); nestedIter.hasNext();)
            {
                AssociationSetting associationSetting = (AssociationSetting)nestedIter.next();
                if (!associationSetting.getSequenced())
                    continue;
                String propName = associationSetting.getProperty();
                String nestedDestName = associationSetting.getDestination();
                DataDestination nestedDestination = getDestination(nestedDestName);
                // Create sequence objects for associations individually.
                Object nestedValue = null;
                try
                {
                    nestedValue = DataService.getPropertyOnClientObject(itemInstance, propName);
                }
                catch (Exception e)
                {
                    DataServiceException dse = new DataServiceException();
                    dse.setMessage(10155, new Object[]{propName, itemInstance.getClass().getName()});
                    throw dse;
                }
                Collection nestedInstances;
                // A null property yields an empty list, so an empty nested sequence and its proxy
                // id still exist.
                if (nestedValue != null)
                {
                    // Relations 1 and 2 must hold a Collection; any other relation holds a single
                    // value, which is wrapped in a list.
                    if (associationSetting.getRelation() == 1 ||
                        associationSetting.getRelation() == 2)
                    {
                        try
                        {
                            nestedInstances = (Collection)nestedValue;
                        }
                        catch (Exception e)
                        {
                            DataServiceException dse = new DataServiceException();
                            dse.setMessage(10156, new Object[]{destination.getId()});
                            throw dse;
                        }
                    }
                    else
                    {
                        nestedInstances = new ArrayList(1);
                        nestedInstances.add(nestedValue);
                    }
                }
                else
                    nestedInstances = new ArrayList(0);

                // The nested sequence is keyed by this item's identity and property, so each item
                // gets its own.
                AssociatedItemIndex itemIndex = new AssociatedItemIndex(destination, itemIdentity, propName, associationSetting.getRelation(), associationSetting.getLazy(), associationSetting.getCacheReferencedItems());
                Object nestedClientId = null;
                if (clientIdMap != null)
                    nestedClientId = clientIdMap.get(nestedDestination.getId());
                // Shares pendingSequences, so recursion through cyclic associations ends.
                Sequence nestedSequence = nestedDestination.getSequenceManager().createSequence(nestedInstances, null /*fillParams*/, itemIndex, null /*dtx*/, nestedClientId, clientIdMap, endpoint, pendingSequences, false /*itemsAreJustIds*/, subscribeClient, doNestedLazySubscribe);
                proxiesForItem[seqAssocs++] = nestedSequence.getSequenceId(); 
            }
            return proxiesForItem;
        }
        return null;
    }

    /**
     * Add identityMap to this sequence's itemIdentities list and itemIdToSequenceIndex.
     */
    void addItemIdentityToSequence(Sequence sequence, int position, ItemIdentity itemIdentity, DataServiceTransaction dtx, Object clientId)
    {
        // -1 appends, and the returned position is the one the transaction records.
        if (position == -1)
            position = sequence.addItemIdentity(itemIdentity);
        else
            sequence.addItemIdentity(position, itemIdentity);
        // insert into index of sequences per item
        synchronized (itemIdToSequencesIndex)
        {
            List sequenceList = (List)itemIdToSequencesIndex.get(itemIdentity);
            if (sequenceList == null)
            {
                sequenceList = new ArrayList(6);
                itemIdToSequencesIndex.put(itemIdentity, sequenceList);
            }
            // An entry is added per occurrence, so an id listed twice in a sequence has that
            // sequence twice here; each removal drops one.
            sequenceList.add(sequence);
        }
        if (dtx != null)
            dtx.addItemIdentityToUpdateCollection(destination, sequence, position, itemIdentity,  clientId);
    }

    /**
     * Remove identityMap from this sequence's itemIdentities list and itemIdToSequenceIndex.
     */
    void removeItemIdentityFromSequence(Sequence sequence, int position, ItemIdentity itemIdentity, DataServiceTransaction dtx, Object clientId, boolean removeNestedSequences)
    {
        // The index is updated before the sequence itself. If the id is not indexed, the method
        // returns and leaves the sequence untouched.
        synchronized (itemIdToSequencesIndex)
        {
            List sequenceList = (List)itemIdToSequencesIndex.get(itemIdentity);
            if (sequenceList == null)
            {
                if (Log.isDebug())
                    Log.getLogger("Service.Data.General").debug("Unable to find id in itemIdToSequences index.  seqId: " +  sequence.getSequenceId() + " item id: " + itemIdentity);
                return;
            }
            sequenceList.remove(sequence);
            if (removeNestedSequences && sequenceList.size() == 0) //remove nested sequences if last proxy is removed
            {
                removeItemFromSequences(itemIdentity);
                itemIdToSequencesIndex.remove(itemIdentity);
            }
        }

        // Callers such as createSequence and unsafeRemoveItemIdentitiesFromSequence already hold
        // this write lock.
        sequence.acquireWriteLockForItemIdentities();
        try
        {
            List itemIdentities = sequence.getInternalItemIdentities();
            if (position < itemIdentities.size())
            {
                // On a mismatch, the first occurrence is removed by value, but the transaction
                // still records the requested position.
                if (!itemIdentities.get(position).equals(itemIdentity))
                {
                    //Try to remove it linearly
                    if (Log.isDebug())
                        Log.getLogger("Service.Data.General").debug("Item identity: " + itemIdentity + " not at expected position: " + position + " for remove from sequence: " + sequence);
                    sequence.removeItemIdentity(itemIdentity /*itemId*/);
                }
                else
                {
                    sequence.removeItemIdentityAt(position);
                }
                if (dtx != null)
                    dtx.removeItemIdentityFromUpdateCollection(destination, sequence, position, itemIdentity, clientId);
            }
            else
            {
                // An out-of-range position removes nothing, and the transaction is not told.
                if (Log.isDebug())
                    Log.getLogger("Service.Data.General").debug("Unable to remove item id: " + itemIdentity + " from sequence: " + sequence + " position: " + position + " is out of range.");
            }
        }
        finally
        {
            sequence.releaseWriteLockForItemIdentities();
        }
    }

    /**
     * Syncs the sequences for the operation in the message, collects the
     * interested subscribers and pushes the message to them.
     */
    void syncAndPushSequenceChanges(DataMessage message, DataServiceTransaction dtx)
    {
        // dtx must not be null; isRemoveCommiter is called on every path that pushes.
        Set interestedSubscribers = new HashSet();
        ItemIdentity itemId = toItemIdentity(message.getIdentity());
        boolean processedFills;
        // For operations 0 and 3, every subscribed fill is checked against the changed item
        // through the transaction, which may rebuild it.
        if (message.getOperation() == 0 ||
            message.getOperation() == 3)
        {
            processedFills = true;
            Object itemInst;
            if (message.getOperation() == 0)
            {
                itemInst = message.unwrapBody();
                if (destination.getNeedsReferencedIds())
                    message.setHeader("referencedIds", destination.getReferencedIds(message.unwrapBody()));
            }
            else
            {
                itemInst = DataService.getUpdateBody(message, 2);
                if (destination.getNeedsReferencedIds())
                {
                    message.setHeader("newReferencedIds", destination.getReferencedIds(itemInst));
                    Object prevItem = DataService.getUpdateBody(message, 1);
                    if (prevItem != null)
                        message.setHeader("prevReferencedIds", destination.getReferencedIds(prevItem));
                }
            }
            Iterator sequenceItr = fillToSequenceIndex.values().iterator();
            while (sequenceItr.hasNext())
            {
                Sequence seq = (Sequence)sequenceItr.next();
                //For sequences with no subscribers, no interestedSubscribers can be generated
                if (seq.getNumSubscribers() == 0)
                    continue;
                Sequence rebuiltSequence = dtx.rebuildSequenceIfNecessary(destination, seq, itemInst, message);
                if (rebuiltSequence.containsItem(itemId))
                {
                    interestedSubscribers.addAll(seq.getSubscriberIds());
                }
                else
                {
                    // An update that moved the item out of a fill still notifies that fill's
                    // subscribers when the item was in the fill's original order.
                    if (message.getOperation() == 3)
                    {
                        if (dtx.hasItemInOriginalSequence(destination, seq, itemId))
                        {
                            interestedSubscribers.addAll(seq.getSubscriberIds());
                        } //else - no interestedSubscribers
                    } //else - no interestedSubscribers
                }
            }
        }
        else
        {
            // Operation 17 is never pushed from here.
            if (message.getOperation() == 17)
                return;
            // With processedFills false, fill sequences are checked through the item index pass
            // below.
            processedFills = false;
        }
        Object[] sequenceListArray;
        synchronized (itemIdToSequencesIndex)
        {
            List sequenceList = (List)itemIdToSequencesIndex.get(itemId);
            if (sequenceList == null)
                sequenceList = Collections.EMPTY_LIST;
            sequenceListArray = sequenceList.toArray();
        }
        //Work on a copy since removals below change itemIdToSequencesIndex
        for (int i = 0; i < sequenceListArray.length; ++i)
        {
            Sequence seq = (Sequence)sequenceListArray[i];
            // Fills already checked above are skipped; association and managed-object sequences
            // are always checked.
            if (seq.getFillParameters() == null || !processedFills)
            {
                int itemIndex = seq.indexOf(itemId);
                if (itemIndex != -1)
                {
                    if (message.getOperation() == 4)
                    {
                        // Only fill sequences record the removal in the transaction.
                        removeItemIdentityFromSequence(seq, itemIndex, itemId,
                            seq.getFillParameters() != null ? dtx : null, message.getClientId(), true /*removeNestedSequences*/);
                    }
                    interestedSubscribers.addAll(seq.getSubscriberIds());
                }
                else if (message.getOperation() == 4)
                {
                    if (dtx.hasItemInOriginalSequence(destination, seq, itemId))
                    {
                        interestedSubscribers.addAll(seq.getSubscriberIds());
                    }
                    //else - no interestedSubscribers
                }//else - no interestedSubscribers
            }
        }
        if (message.getOperation() == 4)
        {
            // Drops the cached item and removes its nested sequences.
            removeItemFromSequences(itemId);
        }
        else if (message.getOperation() == 3)
        {
            // The cached copy is replaced with the new version, so later cache reads see the
            // update.
            Item item = (Item)items.get(itemId);
            if (item != null && destination.getCacheItems())
                item.instance = DataService.getUpdateBody(message, 2);
        }

        DataService ds = ((DataService)destination.getService());
        Set manualSubscribers = ds.getSubscriberIds(message, true /*allowNullIds*/);
        if (manualSubscribers.size() > 0)
        {
            if (Log.isDebug())
                Log.getLogger("Service.Data.General").debug("Found manual subscribers: " + manualSubscribers + " to add to the set of autoSync subscribers: " + interestedSubscribers + " for message: " + message.getMessageId());
            interestedSubscribers.addAll(manualSubscribers);
        }
        // The committing client is left out when the transaction says so.
        if (dtx.isRemoveCommiter())
            interestedSubscribers.remove(message.getClientId());
        ds.pushMessageToClients(destination, interestedSubscribers, message, false);
    }

    void removeItemFromSequences(ItemIdentity itemId)
    {
        // The cached Item is dropped even without proxies. Nested sequences its proxies reference
        // are removed whatever their subscriber count.
        Item item = (Item)items.remove(itemId);
        //Remove the nested sequences referenced by the proxies of the removed item
        if (item != null && item.proxies != null)
        {
            List associationSettings = destination.getMetadataSettings().getAssociationSettings();
            //proxies only hold entries for the sequenced associations
            int seqAssocs = 0;
            for (int i = 0; i < associationSettings.size(); ++i)
            {
                AssociationSetting assoc = (AssociationSetting)associationSettings.get(i);
                if (assoc.getSequenced())
                {
                    DataDestination childDestination = getDestination(assoc.getDestination());
                    SequenceManager childSequenceManager = childDestination.getSequenceManager();
                    int childSeqIx = item.proxies[seqAssocs++];
                    Sequence childSeq = childSequenceManager.getSequence(childSeqIx);
                    if (childSeq != null)
                        childSequenceManager.removeSequence(childSeq, childSeqIx);
                }
            }
        }
    }

    /**
     * Walk id properties and compare the values.  Numbers of different
     * types are compared by their double values.
     */
    boolean compareIds(Map id1, Map id2)
    {
        if (id1 == id2)
            return true;
        if (id1 == null || id2 == null)
            return false;
        List idPropNames = destination.getMetadataSettings().getIdentityPropertyNames();
        for (int i = 0; i < idPropNames.size(); i++)
        {
            Object idPropName = idPropNames.get(i);
            Object idval1 = id1.get(idPropName);
            Object idval2 = id2.get(idPropName);
            // Numbers of different classes compare by double value: Integer 5 and Long 5 match,
            // Integer 5 and Double 5.5 do not. Values of the same class must be equal.
            if (idval1 != idval2)
            {
                if (idval1 == null || idval2 == null)
                    return false;
                if (idval1.equals(idval2))
                    continue;
                if (idval1.getClass() != idval2.getClass() &&
                    idval1 instanceof Number && idval2 instanceof Number)
                {
                    if (((Number)idval1).doubleValue() == ((Number)idval2).doubleValue())
                        continue;
                }
                return false;
            }
        }
        return true;
    }

    boolean compareIdsInItems(Object id1, Object id2)
    {
        if (id1 == id2)
            return true;
        if (id1 == null || id2 == null)
            return false;
        List idPropNames = destination.getMetadataSettings().getIdentityPropertyNames();
        for (int i = 0; i < idPropNames.size(); i++)
        {
            String idPropName = (String)idPropNames.get(i);
            Object idval1 = DataService.getPropertyOnClientObject(id1, idPropName);
            Object idval2 = DataService.getPropertyOnClientObject(id2, idPropName);
            if (idval1 != idval2)
            {
                if (idval1 == null)
                    return false;
                if (idval2 == null)
                    return false;
                if (idval1.equals(idval2))
                    continue;
                // Here numbers compare by double value whatever their classes.
                if (idval1 instanceof Number && idval2 instanceof Number)
                {
                    if (((Number)idval1).doubleValue() == ((Number)idval2).doubleValue())
                        continue;
                }
                return false;
            }
        }
        return true;
    }

    void copyIdInItem(Object src, Object dst)
    {
        List idPropNames = destination.getMetadataSettings().getIdentityPropertyNames();
        for (int i = 0; i < idPropNames.size(); i++)
        {
            String idPropName = (String)idPropNames.get(i);
            Object srcIdVal = DataService.getPropertyOnClientObject(src, idPropName);
            DataService.setPropertyOnClientObject(dst, idPropName, srcIdVal);
        }
    }

    int idHashCode(Object item)
    {
        if (item == null)
            return 0;
        List idPropNames = destination.getMetadataSettings().getIdentityPropertyNames();
        // The hash is the sum of the id values' hash codes, so property order does not matter and
        // null values add nothing.
        int hc = 0;
        for (int i = 0; i < idPropNames.size(); i++)
        {
            String idPropName = (String)idPropNames.get(i);
            Object idVal = DataService.getPropertyOnClientObject(item, idPropName);
            if (idVal != null)
                hc += idVal.hashCode();
        }
        return hc;
    }

    void logSequenceInfo(String info)
    {
        int numClients;
        int numItems;
        int numFills;
        int numAssociations;
        int numSeq;
        int numNestedClients;
        synchronized (this)
        {
            numClients = subscriberToSequencesIndex.size();
            synchronized (itemIdToSequencesIndex)
            {
                numItems = itemIdToSequencesIndex.size();
            }
            numFills = fillToSequenceIndex.size();
            numAssociations = aiiToSequenceIndex.size();
            // Example: 3 fills, 2 associations and 1 managed-object sequence give 6.
            numSeq = numFills + numAssociations + numSMOSequences;
            numNestedClients = clientIdToClientIdMapIndex.size();
        }
        if (Log.isDebug())
            Log.getLogger("Service.Data.General").debug(info + " sequence info for: " + destination.getId() +
                                        " numSequences=" + numSeq +
                                        " numClients=" + numClients +
                                        " numItems=" + numItems +
                                        " numFills=" + numFills +
                                        " numAssociations=" + numAssociations +
                                        " numSMOSequences=" + numSMOSequences +
                                        " numNestedClients=" + numNestedClients);
        Log.getLogger("Service.Data.General").debug(getSequenceInfo());
    }

    static class ProxyInfoKey
    {
        ItemIdentity identity;
        DataDestination dest;

        ProxyInfoKey(ItemIdentity id, DataDestination dest)
        {
            this.identity = id;
            this.dest = dest;
        }

        public int hashCode()
        {
            // Combines the identity hash with the destination. equals compares identities by value
            // and destinations by reference.
            return identity.hashCode() * 13 + dest.hashCode();
        }

        public boolean equals(Object other)
        {
            ProxyInfoKey otherKey = (ProxyInfoKey)other;
            return areEqual(otherKey.identity, this.identity) && otherKey.dest == this.dest;
        }
    }

    ItemIdentity toItemIdentity(Map identity)
    {
        return ItemIdentity.toItemIdentity(identity, destination);
    }

    private List toItemIdentities(List identities)
    {
        if (identities == null)
            return null;
        Object[] itemIdentities = identities.toArray();
        for (int i = 0; i < itemIdentities.length; i++)
            itemIdentities[i] = toItemIdentity((Map)itemIdentities[i]);
        // A fixed-size list backed by the array; null input gives null.
        return Arrays.asList(itemIdentities);
    }

    private static boolean areEqual(Object o1, Object o2)
    {
        return (o1 == null ? o2 == null : o1.equals(o2));
    }

    public void messageClientDestroyed(MessageClient client)
    {
        // Same cleanup as an explicit disconnect.
        unsubscribeClient(client.getClientId());
    }

    public void messageClientCreated(MessageClient client)
    {
        // No implementation.
    }

    public boolean getAutoRefresh(Sequence seq)
    {
        // Computed once per sequence and stored on it. Adapters other than JavaAdapter always auto
        // refresh.
        if (!seq.getAutoRefreshKnown())
        {
            ServiceAdapter adapter = destination.getAdapter();
            seq.setAutoRefresh(!(adapter instanceof JavaAdapter) || //auto for non java.
                               ((JavaAdapter)adapter).fillNeedsAutoRefresh(seq.getFillParameters()));
        }
        return seq.getAutoRefresh();
    }

    public String getSequenceInfo()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sequences.size(); i++)
        {
            Sequence seq = (Sequence)sequences.get(i);
            if (seq != null)
            {
                sb.append("    ");
                sb.append(seq.toString());
                sb.append(StringUtils.NEWLINE);
            }
        }
        return sb.toString();
    }

    public String getItemInfo()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("items.size: " + items.size() + "\n");
        for (Iterator it = items.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry ent = (Map.Entry)it.next();
            ItemIdentity id = (ItemIdentity)ent.getKey();
            Item item = (Item)ent.getValue();
            sb.append("    id: " + id + " : " + item + "\n");
        }
        return sb.toString();
    }
}
