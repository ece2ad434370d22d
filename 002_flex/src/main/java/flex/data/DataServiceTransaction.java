package flex.data;

import flex.data.config.AssociationSetting;
import flex.data.messages.DataMessage;
import flex.data.messages.InternalMessage;
import flex.data.messages.SequencedMessage;
import flex.data.messages.UpdateCollectionMessage;
import flex.messaging.MessageBroker;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Represents a server-side transaction for a data service, bound to the
 * current thread. Data messages and collection updates made on the server
 * are queued in the transaction; when it commits they are applied to the
 * server-side sequences and pushed to subscribed clients.
 *
 * When JTA is used, the transaction is backed by the container's
 * UserTransaction. Otherwise it is an in-memory transaction only: there is
 * no backend work to roll back, and rolling back just ends the transaction
 * on this thread.
 */
public class DataServiceTransaction {
    public static final String USER_TX_JNDI_NAME = "java:comp/UserTransaction";
    public static final String LOG_CATEGORY ="Service.Data.Transaction";

    /**
     * One transaction per thread; begin refuses a second, and clearCurrentTransaction only clears
     * the slot when it still holds this instance, so an inner transaction cannot unbind an outer
     * one.
     */
    static ThreadLocal currentTransaction = new ThreadLocal();

    DataService dataService;
    boolean refill = false;
    boolean sendMessagesToPeers = true;
    boolean pushFromPeer = false;
    
    Map producerSubtopics = null;
    Map producerDefaultHeaders = null;

    //Hold a map of modified destinations to map of modified items keyed by id.
    Map instancesByDestination = new HashMap(11);
    
    /**
     * Hold the original state of the old sequences, where the
     * first map is destination => map<seqId, List<FrozenItemIdentity>>
     * Used to determine whether a sequence was already changed in this transaction.
     */
    Map oldSequencesByDestination = new HashMap(11);

    UserTransaction userTransaction = null;
    List synchronizations;
    List refreshFills;
    
    boolean committed = false;
    boolean completed = false;
    boolean hasErrors = false;
    boolean rollbackOnly = false;
    
    MessageBatches processedBatches = new MessageBatches();

    //The incoming messages that led to this message batch being created
    Object[] incomingMessages;
    //Runtime changes accumulated during transaction to update current client
    LinkedHashMap clientUpdateCollections;
    //Runtime changes accumulated during transaction to update other clients
    LinkedHashMap serverUpdateCollections;

    //The outer batch id which led to this transaction, if any.
    String batchId;

    Map attributes;

    boolean removeCommiter = true;

    /**
     * Return the current data service transaction or null if one is
     * not present.
     * 
     * @return the current data service transaction for this thread.
     */
    public static DataServiceTransaction getCurrentDataServiceTransaction()
    {
        return (DataServiceTransaction)currentTransaction.get();
    }

    /**
     * If there is a transaction for the current data service transaction
     * and the transaction has a backing UserTransaction from the container,
     * returns the UserTransaction object. Otherwise returns null.
     * 
     * @return the user transaction for the current data service transactions
     * or null if there is no current data service transaction or if there
     * is no backing user transaction.
     */
    public static UserTransaction getCurrentUserTransaction()
    {
        DataServiceTransaction dtx = getCurrentDataServiceTransaction();
        if (dtx != null && dtx.userTransaction != null)
            return dtx.userTransaction;
        return null;    
    }

    /**
     * Return true if there is currently a transaction associated
     * with this thread.
     */
    private static boolean isInTransaction()
    {
        return currentTransaction.get() != null;
    }

    /**
     * Called to begin a new transaction. An exception is thrown if
     * a transaction is already in progress on this thread.
     * 
     * @param serverId the id of the message broker to find the
     *                     data service on.
     * @param useJTA tells the data service transaction to use the jta
     *                     user transaction for this current thread. If not
     *                     set, then an in-memory only transaction is created.
     * @return the new DataServiceTransaction.
     *
     * @throws DataServiceException if a transaction is already in progress on
     * this thread or if the data service could not be located.
     */
    public static DataServiceTransaction begin(String serverId,
        boolean useJTA)
    {
        MessageBroker broker = MessageBroker.getMessageBroker(serverId);
        if (broker == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10163, new Object[] {serverId});
            throw dse;
        }
        
        DataService ds = (DataService) broker.getServiceByType("flex.data.DataService");
        if (ds == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10164, new Object[] {serverId});
            throw dse;
        }
        
        return begin(ds, useJTA);
    }
    
    /**
     * Called to begin a new transaction. An exception is thrown if
     * a transaction is already in progress on this thread.
     *
     * Calling this method is the equivalent of calling begin(,useJTA)
     * with the null message broker id.
     *
     * @throws DataServiceException if a transaction is already in progress on this thread.
     */
    public static DataServiceTransaction begin(boolean useJTA)
    {
        return begin((String) null, useJTA);
    }
    
    /**
     * The container's user transaction provided by JTA for the current transaction.
     *
     * @return the containers users transaction for the current transaction or
     * null if one is not used.
     */
    public UserTransaction getUserTransaction()
    {
        return userTransaction;
    }

    /**
     * Registers a synchronization handler that will receive events before/after
     * the transaction completes.
     *
     * @param synchronization the handler to be notified when the current tx
     * commits/rollsback.
     */
    public void registerSynchronization(Synchronization synchronization)
    {
        if (synchronizations == null)
            synchronizations = new ArrayList();

        synchronizations.add(synchronization);
    }

    /**
     * Used to inform the transaction that work was unable to be
     * completed and attempts to commit its work should be rolledback.
     */
    public void setRollbackOnly()
    {
        // The local flag is always set; a failure to mark the container transaction is only logged
        // at debug level, and commit() will still roll back because of the local flag.
        rollbackOnly = true;
        if (userTransaction != null)
        {
            try
            {
                userTransaction.setRollbackOnly();
            }
            catch (Exception txe)
            {
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("setRollbackOnly threw an error: " + txe);
            }
        }
    }    

    /**
     * Explicitly commits the transaction, or rolls it back if
     * setRollbackOnly() was called. Committing commits the backend
     * transaction, updates all sequences server-side and syncs
     * clients.
     */
    public void commit()
    {
        // A transaction marked rollback-only never reaches doCommit, so nothing queued in it is
        // applied to sequences or pushed.
        if (rollbackOnly)
            rollback();
        else
            doCommit();
    }

    /**
     * Rolls back the current transaction.
     *
     * Can be called without there being an associated jta
     * backend transaction. If there isn't one, then this
     * just clears the tx from the thread-local.
     *
     * @throws DataServiceException if there was a container
     * error rolling back the transaction.
     */
    public void rollback()
    {
        try
        {
            // Completed is set before the container rollback so that complete() cannot be called
            // afterwards even if the rollback throws.
            completed = true;
            try
            {
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("Rolling back transaction");
                if (userTransaction != null)
                    userTransaction.rollback();
            }
            catch (SystemException exc)
            {
                if (Log.isError())
                    Log.getLogger(LOG_CATEGORY).error("Error while rolling back a transaction: " + exc
                        + " stack=" + ExceptionUtil.toString(exc));

                DataServiceException dse = new DataServiceException();
                dse.setMessage(10162);
                dse.setRootCause(exc);
                throw dse;
            }            
        }
        finally
        {
            // The thread is unbound whether or not the container rollback succeeds, so a failed
            // rollback never leaves a stale transaction bound to the thread.
            clearCurrentTransaction();
        }
    }

    /**
     * Queues up an update message to clients subscribed to the item.
     *
     * @param destination the id of the destination whose subscribed clients
     * are to be notified of this change.
     * @param newVersion the new instance that replaces the previous version,
     * which is sent to clients.
     * @param previousVersion a copy of the previous version, or null.
     * @param changes an array of string property names denoting which
     * properties of previousVersion differ from newVersion.
     */
    public void updateItem(String destination, Object newVersion, Object previousVersion, String[] changes)
    {
        DataMessage dmsg = new DataMessage();
        DataDestination dataDest = getDataDestinationWithError(destination);

        // Pack up the changes
        Object[] updateBody = new Object[3];
        updateBody[0] = changes;
        updateBody[2] = dataDest.wrapItem(newVersion);
        updateBody[1] = dataDest.wrapItem(previousVersion);

        // Operation codes used in this class: 0 create, 3 update, 4 delete, 11 create with its own
        // single-item sequence, 1 fill, 16 the adapter query for how a sequence is affected by an
        // item.
        dmsg.setOperation(3);
        dmsg.setBody(updateBody);
        dmsg.setDestination(destination);
        dmsg.setClientId(getCurrentClientId(destination));
        dmsg.setIdentity(dataDest.getSequenceManager().getIdentityForInstance(newVersion));
        dmsg.setMessageId(getDataService().getNewMessageId());
        
        if (dataDest.getNeedsReferencedIds())
        {
            dmsg.setHeader("newReferencedIds", dataDest.getReferencedIds(newVersion));

            if (previousVersion != null)
                dmsg.setHeader("prevReferencedIds", dataDest.getReferencedIds(previousVersion));
        }

        addProcessedMessage(dmsg);
    }

    /**
     * Queues up a create message to subscribed clients.
     *
     * @param destination the id of the destination whose subscribed clients
     * are to be notified of this change.
     * @param item the new instance that will added to clients as appropriate.
     */
    public void createItem(String destination, Object item)
    {
        DataMessage dmsg = new DataMessage();
        DataDestination dataDest = getDataDestinationWithError(destination);

        dmsg.setOperation(0);
        dmsg.setBody(item);
        dmsg.setDestination(destination);
        dmsg.setClientId(getCurrentClientId(destination));
        dmsg.setIdentity(dataDest.getSequenceManager().getIdentityForInstance(item));
        dmsg.setMessageId(getDataService().getNewMessageId());
        
        if (dataDest.getNeedsReferencedIds())
            dmsg.setHeader("referencedIds", dataDest.getReferencedIds(item));
        
        addProcessedMessage(dmsg);
    }


    /**
     * Queues up a delete message to subscribed clients.
     *
     * @param destination the id of the destination whose subscribed clients
     * are to notified of this change.
     * @param item the instance that is deleted.
     */
    public void deleteItem(String destination, Object item)
    {
        DataMessage dmsg = new DataMessage();
        DataDestination dataDest = getDataDestinationWithError(destination);

        dmsg.setOperation(4);
        dmsg.setBody(item);
        dmsg.setDestination(destination);
        dmsg.setClientId(getCurrentClientId(destination));
        dmsg.setIdentity(dataDest.getSequenceManager().getIdentityForInstance(item));        
        dmsg.setMessageId(getDataService().getNewMessageId());
        
        if (dataDest.getNeedsReferencedIds())
            dmsg.setHeader("referencedIds", dataDest.getReferencedIds(item));
        
        addProcessedMessage(dmsg);
    }

    /**
     * Queues up an delete message using a map representing the item's identity.
     *
     * @param destination the id of the destination whose subscribed clients
     * are to notified of this change.
     * @param identity the identity of the deleted item.
     */
    public void deleteItemWithId(String destination, Map identity)
    {
        DataMessage dmsg = new DataMessage();
        // Called only for its lookup; the identity is supplied directly, so no instance or
        // referenced ids are needed.
        getDataDestinationWithError(destination);

        dmsg.setOperation(4);
        dmsg.setDestination(destination);
        dmsg.setClientId(getCurrentClientId(destination));
        dmsg.setIdentity(identity);
        dmsg.setMessageId(getDataService().getNewMessageId());
        
        addProcessedMessage(dmsg);
    }
    
    /**
     * Queues up refetching of the fills matching the given fill parameters.
     * The refresh occurs when the clients are synced after the transaction
     * has committed. If no managed fill matches, nothing is refreshed.
     *
     * @param destination the id of the destination associated with the fill.
     * @param fillParameters the fill parameters that are matched for the cached fill.
     */
    public void refreshFill(String destination, List fillParameters)
    {
        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug("Queuing refresh fill till commit for " + destination + " with parameters: " + fillParameters);
        
        if (refreshFills == null)
            refreshFills = new ArrayList();

        refreshFills.add(new RefreshFill(destination, fillParameters));
    }

    /**
     * Adds the item into the current sequence for clients subscribed to
     * the given fill.
     *
     * @param destination the destination id associated with the sequence.
     * @param position the position to insert the item in the sequence.
     * If &lt; 0, the position is set to be the beginning of the sequence,
     * and if its larger than the size of the sequence, it is set to be the end
     * of the sequence.
     * @param item the client representation of the item.
     *
     * @see #removeItemFromFill
     */
    public void addItemToFill(String destination, List fillParameters, int position, Object item)
    {
        DataDestination dest = getDataDestinationWithError(destination);
        addItemWithIdToFill(destination, fillParameters, position, ItemIdentity.getIdentityFor(item, dest));
    }

    /**
     * Removes the item from the fill.
     *
     * @param destination the destination id associated with the sequence.
     * @param fillParameters the parameters associated with the fill.
     * @param position the position to remove the item from the
     * sequence. If &lt; 0, the position is set to 0, and if it is past
     * the end of the sequence, it is set to the last position.
     * @param item the client representation of the item.
     * @see #addItemToFill
     */
    public void removeItemFromFill(String destination, List fillParameters, int position, Object item)
    {
        DataDestination dest = getDataDestinationWithError(destination);
        removeItemWithIdFromFill(destination, fillParameters, position, ItemIdentity.getIdentityFor(item, dest));
    }

    /**
     * Adds the item into the current sequence for clients subscribed
     * to the fill. This is the same as addItemToFill() but takes an
     * itemIdentity map rather than an instance. If the sequence does
     * not exist, the call is ignored.
     *
     * @param destination the destination id associated with the sequence.
     * @param position the position to insert the item in the sequence. If &lt; 0, the position
     * is set to be the beginning of the sequence, and if its larger than
     * the size of the sequence, it is set to be the end of the sequence.
     * @param itemIdentity the identity representation of the item.
     *
     * @see #removeItemWithIdFromFill
     */
    public void addItemWithIdToFill(String destination, List fillParameters, int position, Map itemIdentity)
    {
        DataDestination dest = getDataDestinationWithError(destination);

        // Check arguments
        if (position < 0)
        {
            position = 0;
        }
        else
        {
            SequenceManager seqManager = dest.getSequenceManager();
            // fillParameters must not be null on this branch, because toArray is called on it;
            // only the negative-position branch tolerates null.
            Sequence seq = seqManager.getSequence(null, fillParameters.toArray());

            if (seq == null)
            {
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("ignoring addItemToFill on non-existent sequence with destination: " + destination + " fillParams: " + fillParameters);

                return;
            }
            else
            {
                int seqSize = seq == null ? 0 : seq.getSequenceSize();
                // Position may equal the size, meaning append; for a sequence of 5 items, position
                // 9 becomes 5.
                if (position > seqSize)
                    position = seqSize;
            }
        }

        UpdateCollectionMessage fmsg = getOrCreateServerUpdateCollection(dest, fillParameters == null ? null : fillParameters.toArray(), getCurrentClientId(destination));
        // Change type 0 is an add and 1 a remove; repeated calls for the same destination and fill
        // parameters accumulate in one server update collection.
        fmsg.addItemIdentityChange(0, position, itemIdentity);
    }

    /**
     * Removes the item from the fill.
     * This is the same as removeItemFromFill() but takes an itemIdentity
     * map rather than an instance. If the sequence does not exist, the
     * call is ignored.
     *
     * @param destination the destination id associated with the sequence.
     * @param fillParameters the parameters associated with the fill.
     * @param position the position to remove the item from the
     * sequence. If &lt; 0, the position is set to 0, and if it is past
     * the end of the sequence, it is set to the last position.
     * @param itemIdentity the client representation of the item.
     * @see #addItemWithIdToFill
     */
    public void removeItemWithIdFromFill(String destination, List fillParameters, int position, Map itemIdentity)
    {
        DataDestination dest = getDataDestinationWithError(destination);

        // Check arguments
        if (position < 0)
        {
            position = 0;
        }
        else
        {
            SequenceManager seqManager = dest.getSequenceManager();
            Sequence seq = seqManager.getSequence(null, fillParameters.toArray());

            if (seq == null)
            {
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("ignoring removeItemFromFill on non-existent sequence with destination: " + destination + " fillParams: " + fillParameters);

                return;
            }
            else
            {
                int seqSize = seq.getSequenceSize();
                // Removal clamps to the last valid index; for 5 items, position 9 becomes 4. For
                // an empty sequence this yields -1.
                if (position > seqSize-1)
                    position = seqSize-1;
            }
        }

        UpdateCollectionMessage fmsg = getOrCreateServerUpdateCollection(dest, fillParameters == null ? null : fillParameters.toArray(), getCurrentClientId(destination));
        fmsg.addItemIdentityChange(1, position, itemIdentity);
    }

    /**
     * If this is set to false, then messages that are pushed
     * from the server do not get pushed to clustered instances
     * of the message broker. Defaults to true.
     *
     * @param stp whether or not to send message data messages to
     * clustered peers.
     */
    public void setSendMessagesToPeers(boolean stp)
    {
        sendMessagesToPeers = stp;
    }

    /**
     * See setSendMessagesToPeers.
     */
    public boolean getSendMessagesToPeers()
    {
        return sendMessagesToPeers;
    }

    /**
     * Set data messages sent in this transaction to add the given
     * subtopics that they apply to.
     *
     * @param destination the destination to set subtopics on.
     * @param ps an array of subtopic strings.
     */
    public void setProducerSubtopics(String destination, Object[] ps)
    {
        if (producerSubtopics == null)
            producerSubtopics = new TreeMap();

        producerSubtopics.put(destination, ps);
    }

    /**
     * See setProducerSubtopics.
     */
    public Object[] getProducerSubtopics(String destination)
    {
        if (producerSubtopics == null)
            return null;

        return (Object[])producerSubtopics.get(destination);
    }

    /**
     * Set the map of header name and values that are to be set
     * on all producer messages.
     */
    public void setProducerDefaultHeaders(String destination, Map headers)
    {
        if (producerDefaultHeaders == null)
            producerDefaultHeaders = new TreeMap();

        producerDefaultHeaders.put(destination, headers);
    }

    /**
     * See setProducerDefaultHeaders.
     */
    public Map getProducerDefaultHeaders(String destination)
    {
        if (producerDefaultHeaders == null)
            return null;

        return (Map)producerDefaultHeaders.get(destination);
    }

    /**
     * Returns the attribute map associated with this transaction, creating
     * it on first use.
     *
     * The returned map will always be non-null and modifiable. It is
     * not synchronized and so should only be modified on the active thread.
     */
    public Map getAttributeMap()
    {
        if (attributes == null)
            attributes = new HashMap();

        return attributes;
     }

    /**
     * Begins a transaction. Checks to ensure that there isn't a transaction in
     * progress on this thread. Retrieves the UserTransaction from the container
     * and performs begin if JTA is used.
     */
    static DataServiceTransaction begin(DataService dataService, boolean useJTA)
    {
        if (isInTransaction())
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10165);
            throw dse;
        }

        DataServiceTransaction dtx = new DataServiceTransaction(dataService);
        try
        {
            dtx.doBegin(useJTA);
        }
        catch (RuntimeException e)
        {
            dtx.clearCurrentTransaction();
            throw e;
        }
        return dtx;
    }

    /**
     * Creates a transaction and binds it to the current thread.
     */
    DataServiceTransaction(DataService ds)
    {
        dataService = ds;

        // The constructor binds the instance before doBegin runs, so if the JNDI lookup or
        // UserTransaction.begin fails, begin clears it from the thread again.
        currentTransaction.set(this);
    }

    void doBegin(boolean useJTA)
    {
        if (completed)
            throw new RuntimeException("Attempt to begin a transaction that was already completed");

        try
        {
            if (useJTA)
            {
                Context ctx = new InitialContext();

                String userTransactionJndi = USER_TX_JNDI_NAME;
                String userSpecified = System.getProperty("UserTxJndiName");
                if (userSpecified != null)
                    userTransactionJndi = userSpecified;

                userTransaction = (UserTransaction)ctx.lookup(userTransactionJndi);

                if (userTransaction != null)
                {
                    userTransaction.begin();
                    if (Log.isDebug())
                        Log.getLogger(LOG_CATEGORY).debug("Started transaction using jndi name: " + userTransactionJndi);
                }
                else if (Log.isError())
                    Log.getLogger(LOG_CATEGORY).error("Unable to lookup transaction for jndi name: " + userTransactionJndi);
            }
            else
            {
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("Started non-jta data service transaction");
            }
        }
        catch (Exception ne)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10150);
            dse.setRootCause(ne);
            throw dse;
        }
    }

    void setBatchId(String batchId)
    {
        this.batchId = batchId;
    }

    /**
     * Marks whether messages pushed from this transaction
     * come from another peer; such messages are not sent
     * on to peers again.
     */
    void setPushFromPeer(boolean pfp)
    {
        // A peer-originated push is never forwarded back to peers, which prevents messages
        // bouncing around the cluster.
        if (pfp)
            setSendMessagesToPeers(false);

        pushFromPeer = pfp;
    }

    /**
     * Whether data messages created are coming from
     * a peer who is pushing its message up.
     */
    boolean isPushFromPeer()
    {
        return pushFromPeer;
    }

    void setRefill(boolean value)
    {
        refill = value;
    }

    /**
     * True while a sequence is being refilled from the adapter
     * within this transaction.
     */
    public boolean isRefill()
    {
        return refill;
    }

    void addProcessedBatch(MessageBatch msgBatch)
    {
        processedBatches.addProcessedBatch(msgBatch);

    }

    MessageBatches getProcessedBatches()
    {
        return processedBatches;
    }
    
    public boolean isRemoveCommiter()
    {
        return removeCommiter;
    }

    public void setRemoveCommiter(boolean removeCommiter)
    {
        this.removeCommiter = removeCommiter;
    }

    /**
     * Commits the transaction to the container (unless not using jta.)
     * Updates server-side sequences, and syncs client-side sequences.
     */
    List doCommit()
    {
        boolean cleared = false;

        try
        {
            if (userTransaction != null)
                userTransaction.commit();
            
            // The flag is set before clearing so that, if applyServerSequenceUpdates or
            // applySequenceUpdates throws, the finally block does not clear again; a second clear
            // would find the slot empty and throw the "current transaction changed" error, hiding
            // the real cause.
            cleared = true; //Prevents clearing the transaction twice if a later step fails.
            // The thread is unbound before the sequence updates run so that refreshSequence,
            // reached from those updates, sees no current transaction and opens its own in-memory
            // one instead of nesting into this one.
            clearCurrentTransaction();

            //Update the sequences
            applyServerSequenceUpdates();
            applySequenceUpdates();
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Committed transaction");
            committed = true;
        }
        catch (Exception exc)
        {
            if (Log.isError())
                Log.getLogger(LOG_CATEGORY).error("Error while committing transaction: " + exc +
                                           " stack=" + ExceptionUtil.toString(exc));

            DataServiceException dse = new DataServiceException();
            dse.setMessage(10162);
            dse.setRootCause(exc);
            throw dse;
        }
        finally
        {
            if (!cleared)
                clearCurrentTransaction();
        }

        // Clients are synced only after the try block succeeds; a failed commit throws before any
        // message is pushed. The committed flag set above is what lets syncClients push anything
        // at all.
        return syncClients();
    }

    /**
     * Completes the current thread transaction; this is counter to the begin
     * operation. With a user transaction, the before completion handlers are
     * notified first and then the status of the user transaction is acted on:
     *
     * - active, prepared or preparing: the transaction is committed
     * - marked rollback: the transaction is rolled back
     * - rolled back or rolling back: the tx is cleared from the thread
     * - otherwise nothing is done
     *
     * Afterwards the after completion handlers are notified.
     * Without a user transaction, the sequence updates are applied (or, after
     * setRollbackOnly, the transaction is rolled back) and the tx is cleared
     * from the thread.
     *
     * @throws DataServiceException if there was an error completing the transaction
     * or notifying the handlers.
     *
     * @return a list of outgoing messages for the client.
     */
    List complete()
    {
        if (completed)
            throw new RuntimeException("Attempt to complete a transaction that was already completed.");

        if (userTransaction != null)
        {
            List list = null;
            try
            {
                try
                {
                    notifyBeforeCompletion();
                }
                catch (Exception exc)
                {
                    if (Log.isError())
                        Log.getLogger(LOG_CATEGORY).error("Error notifying transaction before completion handlers: " +
                                                    ExceptionUtil.toString(exc));

                    // Rollback failures are swallowed here so the before-completion error, which
                    // is the cause, is the one reported to the caller.
                    try
                    {
                        rollback();
                    }
                    catch (Exception exc2)
                    {
                        // The original error is reported below.
                    }

                    DataServiceException dse = new DataServiceException();
                    dse.setMessage(10162);
                    dse.setRootCause(exc);
                    throw dse;
                }

                // The status values follow javax.transaction.Status: 0 active, 2 prepared, 7
                // preparing are committed; 1 marked-rollback is rolled back; 4 rolled-back and 9
                // rolling-back only unbind the thread; anything else leaves the transaction bound.
                switch (userTransaction.getStatus())
                {
                    case 0:
                    case 2:
                    case 7:
                    {
                        list = doCommit();
                        break;
                    }

                    case 1:
                    {
                        rollback();

                        if (Log.isDebug())
                            Log.getLogger(LOG_CATEGORY).debug("Rolledback transaction");
                        break;
                    }

                    case 4:
                    case 9:
                        clearCurrentTransaction();
                        break;

                    default:
                        break;
                }
            }
            catch (Exception txe)
            {
                if (Log.isError())
                    Log.getLogger(LOG_CATEGORY).error("Error while completing transaction: " + txe +
                                               " stacktrace=" + ExceptionUtil.toString(txe));

                DataServiceException dse = new DataServiceException();
                dse.setMessage(10162);
                dse.setRootCause(txe);
                throw dse;
            }
            finally
            {
                // After-completion handlers run on every path, including after a failed commit,
                // and receive whatever status the UserTransaction reports at that point.
                try
                {
                    notifyAfterCompletion();
                }
                catch (Exception exc)
                {
                    if (Log.isError())
                        Log.getLogger(LOG_CATEGORY).error("Error notifying transaction after completion handlers: " +
                                                    ExceptionUtil.toString(exc));
                    
                    DataServiceException dse = new DataServiceException();
                    dse.setMessage(10162);
                    dse.setRootCause(exc);
                    throw dse;
                }
            }

            // A commit has already synced the clients.
            if (list != null)
                return list;
        }
        else if (rollbackOnly)
        {
            rollback();
        }
        else
        {
            //Apply the sequence updates and clear the transaction reference.
            applyServerSequenceUpdates();
            applySequenceUpdates();
            clearCurrentTransaction();
            committed = true;
        }

        completed = true;
        return syncClients();
    }

    /**
     * Runs queued refresh fills, manages the sequences for the processed
     * messages, pushes update collections to subscribed clients and sends
     * messages on to clustered peers.
     *
     * @return a list of outgoing messages for the client that triggered
     *         the transaction.
     */
    List syncClients()
    {
        List outgoingMessages = new ArrayList();
        List peerMessages = null;
        
        // Refresh fills run only after a successful commit; for a rolled-back transaction they are
        // dropped.
        if (committed)
            processRefreshFills();
        
        Iterator iter = processedBatches.batchesIterator();

        while (iter.hasNext())
        {
            MessageBatch msgBatch = (MessageBatch)iter.next();

            // Error messages are still returned when the transaction did not commit, but data
            // messages are sequenced and pushed only on commit.
            if (committed && msgBatch.messagesToPush != null && msgBatch.messagesToPush.size() > 0)
            {
                DataDestination dest = (DataDestination)dataService.getDestination(msgBatch.incomingBatchedMessage);

                SequenceManager seqManager = dest.getSequenceManager();
                AcknowledgeMessage sequencedAck = seqManager.manageSequence(msgBatch.incomingBatchedMessage, msgBatch.messagesToPush, this);

                if (dest.isClustered() && msgBatch.sendMessagesToPeers)
                {
                    if (peerMessages == null)
                        peerMessages = new ArrayList(msgBatch.messagesToPush.size());
                    
                    for (int i = 0; i < msgBatch.messagesToPush.size(); i++)
                    {
                        Object m = msgBatch.messagesToPush.get(i);
                        // Peers get the data message wrapped by a SequencedMessage.
                        if (m instanceof SequencedMessage)
                            m = ((SequencedMessage)m).getDataMessage();
                        
                        peerMessages.add(m);
                    }
                }

                if (sequencedAck.getBody() != null)
                    outgoingMessages.addAll(Arrays.asList((Object [])sequencedAck.getBody()));
            }

            if (msgBatch.errorMessages != null && msgBatch.errorMessages.size() > 0)
                outgoingMessages.addAll(msgBatch.errorMessages);
        }

        // Handle update collection notifications, both for this client and for other clients
        if (committed)
        {
            // Make sure the correct updates are applied to this current client, either through
            // an update collection or just through sequences.
            if (clientUpdateCollections != null && !hasErrors)
            {
                for (Iterator it = clientUpdateCollections.entrySet().iterator(); it.hasNext(); )
                {
                    Map.Entry entry = (Map.Entry)it.next();
                    Object collectionKey = entry.getKey();
                    UpdateCollectionMessage clientUC = (UpdateCollectionMessage)entry.getValue();
                    boolean pushClient = clientUC.getUpdateMode() != 2;

                    // See if a server update collection exists
                    UpdateCollectionMessage serverUC = serverUpdateCollections == null ? null : (UpdateCollectionMessage)serverUpdateCollections.get(collectionKey);

                    // A server change identical to the client's change need not be sent again.
                    if (serverUC != null && clientUC.isSameUpdate(serverUC))
                    {
                        serverUpdateCollections.remove(collectionKey);
                    }
                    else // Make a refresh UC
                    {
                        DataDestination ucDest = (DataDestination)dataService.getDestination(clientUC);
                        FillKey akey = (FillKey)collectionKey;
                        SequenceManager seqMgr = ucDest.getSequenceManager();
                        Sequence seq = seqMgr.getSequence(null, akey.collectionId);

                        if (seq != null)
                        {
                            // If the server also changed this collection, or the sequence
                            // is auto refreshed, turn it into a refresh mode UC.
                            if (serverUC != null || seqMgr.getAutoRefresh(seq))
                            {
                                // Refresh mode 2 tells the client to refetch rather than apply the
                                // change incrementally, because the server's own edits to the same
                                // collection would make the client's positions wrong.
                                pushClient = false;
                                clientUC.setUpdateMode(2);
                                // Don't send this collection change to peers.
                                if (peerMessages != null)
                                    peerMessages.remove(clientUC);
                            }
                        }
                    }

                    // Push normal changes for the client unless it was switched
                    // to refresh mode.
                    if (pushClient)
                        pushUpdateCollectionToClients(clientUC);
                }
            }

            // Record all server-pushed updates and send them to clients
            // or clustered peers.
            if (serverUpdateCollections != null)
            {
                for (Iterator it = serverUpdateCollections.entrySet().iterator(); it.hasNext(); )
                {
                    Map.Entry entry = (Map.Entry)it.next();
                    UpdateCollectionMessage serverUC = (UpdateCollectionMessage)entry.getValue();

                    // Push the changes to clients
                    pushUpdateCollectionToClients(serverUC);

                    // Push to peers, if appropriate
                    DataDestination dest = (DataDestination)dataService.getDestination(serverUC);

                    if (dest.isClustered() && sendMessagesToPeers)
                    {
                        if (peerMessages == null)
                            peerMessages = new ArrayList();

                        peerMessages.add(serverUC);
                    }

                    // Also return the server update to the calling client.
                    outgoingMessages.add(serverUC);
                }
            }

            if (peerMessages != null)
                dataService.sendPeerSyncAndPush(peerMessages);
        }

        return outgoingMessages;
    }

    // Pushes the given update to subscribed clients.
    void pushUpdateCollectionToClients(UpdateCollectionMessage ucmsg)
    {
        DataDestination dest = (DataDestination)dataService.getDestination(ucmsg);

        // Gather the sequence's subscribers and the manual subscribers
        Sequence seq = dest.getSequenceManager().getSequence(null, ucmsg.getCollectionId());
        Set manualSubscribers = dataService.getSubscriberIds(ucmsg, true);

        Set autoSubscribers;
        if (seq != null)
            autoSubscribers = new LinkedHashSet(seq.getSubscriberIds()); // need a copy for modification
        else
            autoSubscribers = null;
     
        Set subs;
        if (manualSubscribers.size() > 0)
        {
            if (autoSubscribers != null) // combine both subscriber sets
            {
                autoSubscribers.addAll(manualSubscribers);
                subs = autoSubscribers;
            }
            else
            {
                subs = manualSubscribers;
            }
        }
        else
        {
            subs = autoSubscribers;
        }

        // If the caller desires the current client not to receive
        // the update, then remove the current id from the list
        // of recipients.
        if (subs != null)
        {
            // When removeCommiter is true, the client that caused the change does not receive its
            // own update collection back; it gets it in the returned outgoing messages instead.
            if (isRemoveCommiter())
               subs.remove(ucmsg.getClientId());
            dataService.pushMessageToClients(dest, subs, ucmsg, false);
        }
    }

    void notifyBeforeCompletion()
    {
        if (synchronizations == null)
          return;

        Iterator iter = synchronizations.iterator();
        while (iter.hasNext())
        {
            Synchronization s = (Synchronization)iter.next();
            s.beforeCompletion();
        }
    }

    void notifyAfterCompletion() throws SystemException
    {
        if (synchronizations == null)
          return;

        // Every handler receives the same status, read once before the loop. This method requires
        // a UserTransaction and is only called when one exists.
        int status = userTransaction.getStatus();
        Iterator iter = synchronizations.iterator();
        while (iter.hasNext())
        {
            Synchronization s = (Synchronization)iter.next();
            s.afterCompletion(status);
        }
    }

    void addModifiedItem(DataDestination dest, Map id, Object inst)
    {
        Map instMap = (Map)instancesByDestination.get(dest);
        if (instMap == null)
        {
            instMap = new HashMap(11);
            instancesByDestination.put(dest, instMap);
        }

        instMap.put(id, inst);
    }

    Object getItemInstance(DataDestination dest, Map id)
    {
        Object inst = null;
        Map instMap = (Map)instancesByDestination.get(dest);
        if (instMap != null)
            inst = instMap.get(id);

        // If it isn't in the tx cache it could still be in the sequence manager's cache.
        if (inst == null)
        {
            SequenceManager.Item item = dest.getSequenceManager().getItem(id);
            if (item != null)
                inst = item.instance;

            if (inst == null)
            {
                // If it still isn't anywhere, get it from the backend and add it to the tx cache.
                inst = dest.getItemFromAdapter(id);
                addModifiedItem(dest, id, inst);
            }
        }

        return inst;
    }

    private void applyServerSequenceUpdates()
    {
        if (serverUpdateCollections == null)
            return;
        
        for (Iterator it = serverUpdateCollections.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry ent = (Map.Entry)it.next();
            FillKey key = (FillKey)ent.getKey();
            UpdateCollectionMessage ucmsg = (UpdateCollectionMessage)ent.getValue();
            
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Applying server update collection: " + ucmsg);
            
            DataDestination dest = (DataDestination)dataService.getDestination(key.dest);
            SequenceManager seqMgr = dest.getSequenceManager();
            Sequence seq = seqMgr.getSequence(null, key.collectionId);
            if (seq != null)
                applyUpdateCollectionMessage(dest, seq, ucmsg);
        }
    }
    
    // Applies the processed messages to the server-side items and sequences.
    void applySequenceUpdates()
    {
        Iterator dit = processedBatches.batchesIterator();
        MessageBatch batch = null;

        while (dit.hasNext())
        {
            batch = (MessageBatch)dit.next();

            List msgs = batch.messagesToPush;

            if (msgs == null)
                continue;

            for (int i = 0; i < msgs.size(); i++)
            {
                DataMessage msg = (DataMessage)msgs.get(i);
                DataDestination dest = (DataDestination)dataService.getDestination(msg);
                SequenceManager seqMgr = dest.getSequenceManager();
                Object st;

                if ((st = msg.getHeader("DSSubtopic")) != null)
                {
                    // The subtopic header may be a single string, a list or an array; it is
                    // normalized to an array and recorded so later messages on the same
                    // destination get the same subtopics.
                    if (st instanceof String)
                    {
                        final Object[] arr = new Object[1];
                        arr[0] = st;
                        st = arr;
                    }
                    else if (st instanceof List)
                    {
                        st = ((List)st).toArray();
                    }
                    setProducerSubtopics(msg.getDestination(), (Object[])st);
                }

                switch (msg.getOperation())
                {
                    case 0:
                    case 11:
                    {
                        Object itemInstance = msg.unwrapBody();
                        ItemIdentity itemId = seqMgr.toItemIdentity(msg.getIdentity());
                        SequenceManager.Item item = seqMgr.getItem(itemId);

                        if (item == null)
                        {
                            item = new SequenceManager.Item();
                            seqMgr.putItem(itemId, item);
                        }

                        Map clientIdMap = null;
                        Object endpoint = null;

                        // Operation 11 not pushed from a peer gets a new sequence holding the item;
                        // otherwise proxies are created for the item.
                        if (msg.getOperation() == 11 && !isPushFromPeer())
                        {
                            List items = new ArrayList();
                            items.add(itemInstance);
                            Sequence sequence = seqMgr.createSequence(items, null, null, null,
                                                                        msg.getClientId(),
                                                                        (Map)msg.getHeader("destClientIds"),
                                                                        msg.getHeader("DSEndpoint"),
                                                                        new TreeMap(), false, true, false);

                            SequencedMessage sm = seqMgr.getSequencedMessage(msg, sequence, items);
                            sm.setDataMessage(msg);
                            sm.setMessageId(msg.getMessageId());
                            // The SequencedMessage replaces the original in the batch list, so
                            // syncClients sees the wrapped form; it keeps the same message id.
                            msgs.set(i, sm);
                        }
                        else
                        {
                            item.proxies = seqMgr.createProxiesForItem(null, itemId, itemInstance,
                                                                 (Map)msg.getHeader("destClientIds"),
                                                                 msg.getHeader("DSEndpoint"),
                                                                 new TreeMap(),
                                                                 false, false);

                        }

                        if (dest.getCacheItems())
                            item.instance = itemInstance;

                        if (item.proxies != null)
                        {
                            msg.setHeader("sequenceProxy",
                                    seqMgr.createProxyInfoMap(
                                        itemId, itemInstance, item.proxies, clientIdMap, endpoint, new HashMap(4)));
                        }
                        break;
                    }

                    case 3:
                    {
                        Object itemInstance = DataService.getUpdateBody(msg, 2);
                        ItemIdentity itemId = seqMgr.toItemIdentity(msg.getIdentity());

                        // Rebuild the existing sequences of sequenced associations whose
                        // property changed (or of all of them when the changes are unknown).
                        List assocs = dest.getAssociations();
                        List changes = DataService.getUpdateChanges(msg);

                        for (int a = 0; a < assocs.size(); a++)
                        {
                            AssociationSetting assoc = (AssociationSetting)assocs.get(a);
                            String nestedDestName = assoc.getDestination();
                            DataDestination nestedDestination = (DataDestination)dataService.getDestination(nestedDestName);
                            SequenceManager nestedSequenceManager = nestedDestination.getSequenceManager();

                            // A null change list means the changed properties are unknown, so
                            // every sequenced association is rebuilt.
                            if (assoc.getSequenced() && (changes == null || changes.contains(assoc.getProperty())))
                            {
                                AssociatedItemIndex aii = new AssociatedItemIndex(dest, itemId, assoc.getProperty(),
                                                                                assoc.getRelation(), assoc.getLazy(),
                                                                                assoc.getCacheReferencedItems());
                                // Only association sequences that already exist are rebuilt; no
                                // new association sequence is created for an update.
                                if (nestedSequenceManager.getAssociationSequence(aii) != null)
                                {
                                    Object propVal = DataService.getPropertyOnClientObject(itemInstance, assoc.getProperty());
                                    Collection col;
                                    // A null property becomes an empty collection, a single-valued
                                    // association is wrapped in a one-element list.
                                    if (propVal == null)
                                        col = Collections.EMPTY_LIST;
                                    else if (assoc.isMulti())
                                        col = (Collection)propVal;
                                    else
                                    {
                                        col = new ArrayList(1);
                                        col.add(propVal);
                                    }

                                    Object nestedClientId = seqMgr.getClientIdForNestedDestination(msg.getClientId(), nestedDestName);

                                    nestedSequenceManager.createSequence(col, null, aii, null,
                                        isPushFromPeer() ? null : nestedClientId,
                                        null, msg.getHeader("DSEndpoint"),
                                            new TreeMap(),
                                            false, false,
                                            !isPushFromPeer() && nestedClientId != null && assoc.getLazy() && msg.getClientId() != getDataService().getServerClientId());
                                }
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    void saveSequenceItemIdentities(DataDestination dd, Sequence seq)
    {
        Integer seqId = new Integer(seq.getSequenceId());
        Map sequences = (Map)oldSequencesByDestination.get(dd);
        List itemIdentities = seq.getItemIdentitiesFrozenCopy();

        if (sequences == null)
        {
            sequences = new HashMap(11);
            oldSequencesByDestination.put(dd, sequences);
        }

        // Only the first snapshot per sequence is kept, so the recorded state is the one before
        // any change in this transaction, no matter how many updates are applied.
        if (sequences.get(seqId) == null)
            sequences.put(seqId, itemIdentities);
    }

    void markSequenceItemIdentitiesAsUnchanged(DataDestination dd, Sequence seq)
    {
        Integer seqId = new Integer(seq.getSequenceId());
        Map sequences = (Map)oldSequencesByDestination.get(dd);

        if (sequences == null)
        {
            sequences = new HashMap(11);
            oldSequencesByDestination.put(dd, sequences);
        }

        // Unlike saveSequenceItemIdentities this always overwrites, recording the current contents
        // as the baseline so rebuildSequenceIfNecessary skips the sequence.
        sequences.put(seqId, seq.getItemIdentities());
    }

    /**
     * Asks the adapter how the given sequence is affected by the item's change
     * and refreshes the sequence, adds or removes the item, or switches the
     * client's update collection to refresh mode accordingly.
     *
     * Only done for auto refreshed sequences with fill parameters that were not
     * already changed in this transaction.
     *
     * @return the sequence, or the refreshed sequence if it was refetched.
     */
    Sequence rebuildSequenceIfNecessary(DataDestination dd, Sequence seq, Object item, DataMessage dmsg)
    {
        Map sequences = (Map)oldSequencesByDestination.get(dd);
        Integer seqId = new Integer(seq.getSequenceId());
        Object clientId = dmsg.getClientId();

        // A sequence already snapshotted in this transaction was changed here, and asking the
        // adapter again would apply the change twice.
        if (sequences != null && sequences.get(seqId) != null)
            return seq;

        if (seq.getFillParameters() != null)
        {
            if (!dd.getSequenceManager().getAutoRefresh(seq))
                return seq;

            // Ask the adapter what to do with the sequence for this item
            DataMessage updMessage = InternalMessage.createMessage();
            updMessage.setOperation(16);
            Object[] args = new Object[3];
            args[0] = seq.getFillParameters();
            args[1] = item;
            // The third argument tells the adapter whether the item was just created; only
            // operation 0 counts as a create.
            args[2] = dmsg.getOperation() == 0 ? Boolean.TRUE : Boolean.FALSE;
            updMessage.setBody(args);

            Integer action = (Integer)dd.getAdapter().invoke(updMessage);

            // Adapter actions: 1 refetch the whole fill, 2 add the item if absent, 3 remove the
            // item; any other value switches the client's update collection for this fill to
            // refresh mode.
            if (action.intValue() == 1)
            {
                seq = refreshSequence(dd, seq.getFillParameters(), clientId);
            }
            else if (action.intValue() == 2)
            {
                ItemIdentity instId = dd.getSequenceManager().getItemIdentityForInstance(item);
                if (!seq.containsItem(instId))
                    dd.getSequenceManager().addItemIdentityToSequence(seq, -1, instId, this, dmsg.getClientId());
            }
            else if (action.intValue() == 3)
            {
                ItemIdentity instId = dd.getSequenceManager().getItemIdentityForInstance(item);
                int pos = seq.indexOf(instId);

                if (pos >= 0)
                    dd.getSequenceManager().removeItemIdentityFromSequence(seq, pos, instId, this, dmsg.getClientId(), true);
                else if (clientUpdateCollections != null)
                {
                    // The item is not in the sequence; have the client refresh its collection.
                    UpdateCollectionMessage clientUC = (UpdateCollectionMessage)clientUpdateCollections.get(getFillKey(dd.getId(), seq.getFillParameters()));
                    if (clientUC != null)
                        clientUC.setUpdateMode(2);
                }
            }
            else if (clientUpdateCollections != null) // Other actions, need to refresh
            {
                UpdateCollectionMessage clientUC = (UpdateCollectionMessage)clientUpdateCollections.get(getFillKey(dd.getId(), seq.getFillParameters()));
                if (clientUC != null)
                    clientUC.setUpdateMode(2);
            }
        }

        return seq;
    }

    /**
     * Checks the incoming messages for one whose destination matches, or
     * which has a nested client id for the destination. The client id of
     * the first match is returned. If there is no match, the server client
     * id is returned.
     */
    Object getCurrentClientId(String destination)
    {
        if (incomingMessages != null)
        {
            for (int i = 0; i < incomingMessages.length; i++)
            {
                DataMessage dmsg = (DataMessage)incomingMessages[i];
                // The first incoming message decides; a direct destination match wins over a
                // nested client id only when it comes earlier in the array.
                if (dmsg.getDestination().equals(destination))
                    return dmsg.getClientId();

                DataDestination dataDest = (DataDestination)dataService.getDestination(dmsg);
                SequenceManager seqmgr = dataDest.getSequenceManager();

                // See if the incoming message is a nested on the current id.
                Object cid = seqmgr.getClientIdForNestedDestination(dmsg.getClientId(), destination);
                if (cid != null)
                    return cid;
            }
        }

        return getDataService().getServerClientId();
    }

    Sequence refreshSequence(DataDestination dd, Object[] fillParameters, Object clientId)
    {
        // Only opens its own in-memory transaction when none is bound; inside an existing one the
        // fill runs in that transaction and nothing is committed here.
        DataServiceTransaction dtx = isInTransaction() ? null : begin(dataService, false);
        Collection itemInstances;

        try
        {
            // The refill flag lets adapter code called during the fill detect, through isRefill,
            // that it is being refilled rather than changed.
            if (dtx != null)
                dtx.setRefill(true);

            DataMessage fillMessage = InternalMessage.createMessage();
            fillMessage.setOperation(1);
            fillMessage.setBody(fillParameters);
            fillMessage.setClientId(clientId);

            itemInstances = (Collection)dd.getAdapter().invoke(fillMessage);

            if (dtx != null)
                dtx.setRefill(false);

            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug(
                      "Refreshed fill: " + Arrays.asList(fillParameters) + " returns: " + itemInstances);

        }
        finally
        {
            // The nested transaction is committed even when the fill throws, so its thread binding
            // is always released.
            if (dtx != null)
                dtx.commit();
        }

        // The sequence is created with this transaction, not the nested one, so changes it records
        // land in the outer transaction.
        return dd.getSequenceManager().createSequence(itemInstances, fillParameters, null,
                                                      this, clientId, null, null, new TreeMap(),
                                                      false, false, false);
    }

    private void doRefreshFill(RefreshFill fill)
    {
        DataDestination dataDest = getDataDestinationWithError(fill.destination);
        Object[] fparams;

        if (fill.fillParameters != null)
            fparams = fill.fillParameters.toArray();
        else
            fparams = null;

        List matches = dataDest.getSequenceManager().getMatchingSequences(fparams);
        if (matches == null)
        {
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug(
                      "Refresh fill: " + fill + " matched no sequences currently managed on clients.");

             return;
        }

        for (int i = 0; i < matches.size(); i++)
            refreshSequence(dataDest, ((Sequence)matches.get(i)).getFillParameters(), getCurrentClientId(dataDest.getId()));

        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug("Refresh fill: " + fill + " refreshed: " + matches.size() + " fills");
    }

    private void processRefreshFills()
    {
        if (refreshFills == null)
            return;

        for (int i = 0; i < refreshFills.size(); i++)
            doRefreshFill((RefreshFill)refreshFills.get(i));
    }

    /**
     * Utility method to find the position the passed in item
     * was at in the original sequence.
     *
     * If the original sequence cannot be determined, this
     * returns a -1 to indicate that it does not exist in the sequence.
     */
    int getItemIndexInOriginalSequence(DataDestination dd, Sequence seq, Map itemId)
    {
        List itemIds = getItemsInOriginalSequence(dd, seq, itemId);

        return itemIds == null ? -1 :  itemIds.indexOf(itemId);
    }

    /**
     * Utility method to determine if the original sequence
     * contains the given item id.
     *
     * If the original sequence cannot be determined, this
     * returns a false result to the query.
     */
    boolean hasItemInOriginalSequence(DataDestination dd, Sequence seq, Map itemId)
    {
        List itemIds = getItemsInOriginalSequence(dd, seq, itemId);

        return itemIds != null && itemIds.contains(itemId);
    }

    /**
     * itemId is not used here; the lookup is by destination and sequence id only.
     */
    private List getItemsInOriginalSequence(DataDestination dd, Sequence seq, Map itemId)
    {
        Map sequences = (Map)oldSequencesByDestination.get(dd);

        if (sequences == null)
            return null;

        Integer seqId = new Integer(seq.getSequenceId());
        return (List)sequences.get(seqId);
    }

    void clearCurrentTransaction()
    {
        // Throws when the slot holds another transaction or is already empty, so every path must
        // clear at most once.
        if (currentTransaction.get() == this)
            currentTransaction.set(null);
        else
            throw new RuntimeException("Internal error - current transaction changed out from underneath the DataServiceTransaction!");
    }

    DataService getDataService()
    {
        return dataService;
    }

    // Updates and queues a message to be pushed out
    void addProcessedMessage(DataMessage msg)
    {
        MessageBatch newBatch = new MessageBatch();
        newBatch.incomingBatchedMessage = msg;
        newBatch.messagesToPush = new ArrayList(1);
        newBatch.messagesToPush.add(msg);
        // The peer flag is captured per batch at queue time, so changing setSendMessagesToPeers
        // later only affects messages queued afterwards.
        newBatch.sendMessagesToPeers = sendMessagesToPeers;
        // Producer headers are applied when the message is queued, so setProducerSubtopics or
        // setProducerDefaultHeaders must be called before the create, update or delete calls they
        // are meant to affect.
        setProducerHeaders(msg);
        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug("Adding server message to transaction: " + msg);
        addProcessedBatch(newBatch);
    }

    void setProducerHeaders(DataMessage msg)
    {
        // Set producer default headers.
        Map myDefaultHeaders = getProducerDefaultHeaders(msg.getDestination());

        if (myDefaultHeaders != null)
        {
            Iterator iter = myDefaultHeaders.entrySet().iterator();

            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry)iter.next();
                String propName = (String)entry.getKey();

                // Default headers never overwrite a header already present on the message;
                // subtopics, below, always overwrite.
                if (msg.getHeader(propName) == null)
                    msg.setHeader(propName, entry.getValue());
            }
        }

        // Always set producer subtopics.
        Object[] mysubtopics = getProducerSubtopics(msg.getDestination());

        if (mysubtopics != null)
            msg.setHeader("DSSubtopic", mysubtopics);
    }

    void setIncomingMessages(Object[] messages)
    {
        this.incomingMessages = messages;
    }

    Object[] getIncomingMessages()
    {
        return incomingMessages;
    }

    DataMessage findMessageInBatch(String messageId)
    {
        DataMessage msg = processedBatches.findMessageInBatch(messageId);

        if (msg == null && incomingMessages != null)
        {
            for (int i = 0; i < incomingMessages.length; i++)
                if (((DataMessage)incomingMessages[i]).getMessageId().equals(messageId))
                    return (DataMessage)incomingMessages[i];
        }

        return msg;
    }

    DataDestination getDataDestinationWithError(String destination)
    {
        DataDestination dataDest = (DataDestination)dataService.getDestination(destination);
        if (dataDest == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(0);
            throw dse;
        }
        return dataDest;
    }

    void addClientUpdateCollection(UpdateCollectionMessage message)
    {
        if (clientUpdateCollections == null)
            clientUpdateCollections = new LinkedHashMap(3);

        clientUpdateCollections.put(getFillKey(message.getDestination(), message.getCollectionId()), message);
    }

    void addServerUpdateCollection(UpdateCollectionMessage message)
    {
        if (serverUpdateCollections == null)
            serverUpdateCollections = new LinkedHashMap(3);

        serverUpdateCollections.put(getFillKey(message.getDestination(), message.getCollectionId()), message);
    }

    Object getFillKey(String dest, Object collectionId)
    {
        // Lists and arrays are turned into an array key so fill parameters given as a List and as
        // an Object[] map to the same entry.
        if (collectionId instanceof List)
            collectionId = ((List)collectionId).toArray();
        
        if (collectionId instanceof Object[])
            return new FillArrayKey(dest, (Object[])collectionId);
        else
            return new FillKey(dest, collectionId);
    }

    UpdateCollectionMessage getOrCreateServerUpdateCollection(DataDestination dest, Object[] fillParams, Object clientId)
    {
        UpdateCollectionMessage fmsg;

        // Get or add the sequence update message for the server sent collection
        if (serverUpdateCollections == null || (fmsg = (UpdateCollectionMessage)serverUpdateCollections.get(getFillKey(dest.getId(), fillParams))) == null)
        {
            // If no sequence update message,
            // create one and store it away.
            fmsg = new UpdateCollectionMessage();

            fmsg.setClientId(clientId);
            fmsg.setUpdateMode(1);
            fmsg.setCollectionId(fillParams);
            fmsg.setDestination(dest.getId());
            // The correlation id ties the update to the batch that led to this transaction.
            fmsg.setCorrelationId(batchId);
            fmsg.setMessageId(getDataService().getNewMessageId());

            setProducerHeaders(fmsg);
            addServerUpdateCollection(fmsg);
        }
        
        return fmsg;
    }
    
    void addItemIdentityToUpdateCollection(DataDestination dest, Sequence sequence, int position, Map itemIdentity, Object clientId)
    {
        UpdateCollectionMessage fmsg = getOrCreateServerUpdateCollection(dest, sequence.getFillParameters(), clientId);
        fmsg.addItemIdentityChange(0, position, itemIdentity);
    }

    void removeItemIdentityFromUpdateCollection(DataDestination dest, Sequence sequence, int position, Map itemIdentity, Object clientId)
    {
        UpdateCollectionMessage fmsg = getOrCreateServerUpdateCollection(dest, sequence.getFillParameters(), clientId);
        fmsg.addItemIdentityChange(1, position, itemIdentity);
    }

    void applyUpdateCollectionMessage(DataDestination dd, Sequence seq, UpdateCollectionMessage ucmsg)
    {
        synchronized (seq)
        {
            List removedIds = null;
            // The snapshot is taken before any range is applied, so later lookups of the original
            // sequence reflect the state before this update.
            saveSequenceItemIdentities(dd, seq);
            Object[] ranges = (Object[])ucmsg.getBody();
            for (int i = 0; i < ranges.length; i++)
            {
                UpdateCollectionRange range = (UpdateCollectionRange)ranges[i];
                // p counts only the items actually added within a range, so identities already
                // present do not leave gaps: a range at position 3 adding A, B where A exists puts
                // B at 3.
                int p = 0;

                for (int j = 0; j < range.identities.length; j++)
                {
                    ItemIdentity identity = dd.getSequenceManager().toItemIdentity((Map)range.identities[j]);
                    if (range.updateType == 0)
                    {
                        if (!seq.containsItem(identity))
                            dd.getSequenceManager().addItemIdentityToSequence(seq, range.position + p++, identity, null, null);
                    }
                    else
                    {
                        // Every removal in a range uses the same position, since each removal
                        // shifts the following items down into it.
                        dd.getSequenceManager().removeItemIdentityFromSequence(seq, range.position, identity, null, null, false);
                        if (removedIds == null)
                            removedIds = new ArrayList();
                        removedIds.add(identity);
                    }
                }
            }
            
            // Nested sequences are cleaned up once, after all ranges are applied, rather than per
            // removed item.
            if (removedIds != null)
                dd.getSequenceManager().removeNestedSequencesIfNecessary(removedIds);
        }
    }

    static class RefreshFill
    {
        String destination;
        List fillParameters;

        RefreshFill(String d, List f)
        {
            destination = d;
            if (f != null)
                fillParameters = new ArrayList(f);
        }

        public String toString()
        {
            return new StringBuffer().append(" destination=")
                .append(destination).append(" fillParameters=")
                .append(fillParameters).toString();
        }
    }
}
