package flex.data;

import flex.data.adapters.JavaAdapter;
import flex.data.config.AssociationSetting;
import flex.data.messages.DataMessage;
import flex.data.messages.SequencedMessage;
import flex.data.messages.UpdateCollectionMessage;
import flex.management.runtime.data.DataServiceControl;
import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.MessageException;
import flex.messaging.cluster.ClusterManager;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.io.PropertyProxy;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.MessagePerformanceUtils;
import flex.messaging.services.MessageService;
import flex.messaging.services.ServiceAdapter;
import flex.messaging.services.ServiceException;
import flex.messaging.services.messaging.RemoteSubscriptionManager;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;
import flex.messaging.util.UUIDUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service class for the server-based data management implementation on the
 * Flex Data Service platform.
 */

public class DataService extends MessageService
{
	//--------------------------------------------------------------------------
	//
	//  Public Constants
	//
	//--------------------------------------------------------------------------

    /**
     * The Log category for DataService.
     */
    public static final String LOG_CATEGORY = "Service.Data.General";

    /**
     * The header name used to pass destination clientIds.
     */
    public static final String DEST_CLIENT_IDS_HEADER = "destClientIds";

	/**
	 * Configuration property name for the use-cluster-broadcast setting.
	 */
	public static final String USE_CLUSTER_BROADCAST = "use-cluster-broadcast";

    //--------------------------------------------------------------------------
	//
	//  Variables
	//
	//--------------------------------------------------------------------------

    private DataServiceControl controller;

    boolean useClusterBroadcast = true;

    //--------------------------------------------------------------------------
	//
	//  Constructor
	//
	//--------------------------------------------------------------------------

    /**
     * Constructs an unmanaged <code>DataService</code>.
     */
    public DataService()
    {
        this(false);
    }

    /**
     * Constructs a <code>DataService</code> with  the specified manageable flag.
     *
     * @param enableManagement <code>true</code> if the <code>MessageService</code>
     *                         is manageable; otherwise <code>false</code>
     */
    public DataService(boolean enableManagement)
    {
        super(enableManagement);
    }

    //--------------------------------------------------------------------------
	//
	//  Initialize methods
	//
	//--------------------------------------------------------------------------

    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);

        // With no properties use-cluster-broadcast keeps its default of true.
        if (properties == null || properties.size() == 0)
        {
            return;
        }
        setUseClusterBroadcast(properties.getPropertyAsBoolean(USE_CLUSTER_BROADCAST, true));
    }

    //--------------------------------------------------------------------------
	//
	//  Public Methods
	//
	//--------------------------------------------------------------------------

	//------------------------------------------------------------------------------
	//
	// Methods overridden from MessageService
	//
	//------------------------------------------------------------------------------

	/**
	 * Creates a new <code>DataDestination</code> that is managed if
	 * this service is manageable. Returns the newly created destination.
	 *
	 * @param id of the <code>Destination</code>.
	 * @return destination the newly created <code>Destination</code>.
	 */
	public Destination createDestination(String id)
	{
		DataDestination destination = new DataDestination();
		destination.setId(id);
		destination.setManaged(isManaged());
		destination.setService(this);
		return destination;
	}

	/**
	 * Adds the specified <code>Destination</code> instance to this service.
	 * @param destination The destination to add.
	 */
	public void addDestination(Destination destination)
	{
		DataDestination dataDestination = (DataDestination) destination;

		super.addDestination(dataDestination);
	}

	/**
	 * If use-cluster-broadcast is true, messages forwarded to peer servers are broadcast
	 * to all peers in one batch.  If it is false, each message is sent individually: either
	 * broadcast when the destination uses broadcast routing mode, or sent only to the peers
	 * found as subscribers by the destination's remote subscription manager.
	 * By default use-cluster-broadcast is true.
	 * @param ucb use-cluster-broadcast value.
	 */
	public void setUseClusterBroadcast(boolean ucb)
	{
		useClusterBroadcast = ucb;
	}

	/**
	 * @see DataService#setUseClusterBroadcast
	 * @return boolean value of use-cluster-broadcast property on this service.
	 */
	public boolean getUseClusterBroadcast()
	{
		return useClusterBroadcast;
	}

    public ConfigMap describeService(Endpoint endpoint)
    {
        ConfigMap serviceConfig = new ConfigMap();
        serviceConfig.addProperty("id", getId());

        // Only describe destinations reachable through the endpoint
        // that queried this service.
        Iterator iter = destinations.values().iterator();
        while (iter.hasNext())
        {
            Destination destination = (Destination) iter.next();

            for (Iterator chanIter = destination.getChannels().iterator(); chanIter.hasNext();)
            {
                String channelId = (String) chanIter.next();
                // A destination is described once even if several of its channels match, and an
                // empty description is left out.
                if (channelId.equals(endpoint.getId()))
                {
                    ConfigMap destinationConfig = destination.describeDestination();
                    if (destinationConfig.size() > 0)
                        serviceConfig.addProperty("destination", destinationConfig);
                    break;
                }
            }
        }

        return serviceConfig;
    }

	public void sendPeerSyncAndPush(List messages)
	{
		ClusterManager clm = getMessageBroker().getClusterManager();

		// In batch mode all messages go in one cluster call addressed by the first message's
		// destination, so callers must pass a non-empty list of messages for one destination.
		if (getUseClusterBroadcast())
		{
			if (Log.isDebug())
			    Log.getLogger(LOG_CATEGORY).debug("Broadcasting messages by batch to peer servers: " + messages);

			// The first message supplies the destination for the cluster operation.
			DataMessage message = (DataMessage) messages.get(0);

			String serviceName = this.getClass().getName();
			String destName = message.getDestination();

			// Invoke the cluster method which eventually results in peerSyncAndPush getting invoked on the peers.
			clm.invokeServiceOperation(serviceName, destName, "peerSyncAndPush", new Object[]{messages});
		}
		else
		{
			// Send each message individually, either broadcast or to the subscribed peers only.
			for (int i = 0; i < messages.size(); i++)
			{
				DataMessage message = (DataMessage) messages.get(i);
				DataDestination dest = (DataDestination) getDestination(message);
				ArrayList ml = new ArrayList(1);
				ml.add(message);

				if (dest.getServerSettings().isBroadcastRoutingMode())
				{
					if (Log.isDebug())
						Log.getLogger(LOG_CATEGORY).debug("Broadcasting individual message to peer servers: " + message);

					// Invoke the cluster method which eventually results in peerSyncAndPush getting invoked on the peers.
					clm.invokeServiceOperation(getClass().getName(), message.getDestination(), "peerSyncAndPush", new Object[]{ml});
				}
				else
				{
					// Find registered subscribers for this message.  If there are none send to no peers.
					RemoteSubscriptionManager rmgr = dest.getRemoteSubscriptionManager();
					// With no subscribed peers the set is empty and the message is sent to no
					// peer.
					Set serverAddresses = rmgr.getSubscriberIds(message, true);

					if (Log.isDebug())
						Log.getLogger(LOG_CATEGORY).debug("Sending individual message to subscribed peer servers: " + serverAddresses + " message: " + message);

					Iterator it = serverAddresses.iterator();
					while (it.hasNext())
					{
						// Invoke the cluster method which eventually results in peerSyncAndPushOneToPeer getting invoked on the peer.
						Object remoteAddress = it.next();
						clm.invokePeerToPeerOperation(getClass().getName(),
							message.getDestination(),
							"peerSyncAndPushOneToPeer",
							new Object[]{message},
							remoteAddress);
					}
				}
			}
		}
	}

    public void peerSyncAndPushOneToPeer(Message message, Object remoteAddress)
    {
        ArrayList l = new ArrayList(1);
        l.add(message);
        peerSyncAndPush(l);
    }

	/**
	 * Method invoked by clustering infrastructure to indicate that messages
	 * generated from a peer server need to be synchronized to the locally connected clients.
	 * @param messages List of DataMessages from the peer
	 */
	public void peerSyncAndPush(List messages)
	{
		// The peer flag is reset in the finally block so a failure in one message does not leave
		// it set for later work on this thread.
		FlexContext.setMessageFromPeer(true);

		DataServiceTransaction dtx = new DataServiceTransaction(this);
		dtx.setPushFromPeer(true);

		try
		{
			for (int i = 0; i < messages.size(); i++)
			{
				DataMessage message = (DataMessage) messages.get(i);
				DataDestination destination = (DataDestination) getDestination(message);

				if (Log.isDebug())
					Log.getLogger(LOG_CATEGORY).debug("Received message from clustered peer server.  shared-backend=" + destination.isBackendShared() + " message=" + message);

				// Without a shared backend the message is run through the local adapter.
				if (!destination.isBackendShared())
				{
					List messagesForAdapter = new ArrayList();
					messagesForAdapter.add(message);
					MessageBatch batch = sendBatchToAdapter(messagesForAdapter, message.getHeaders(), message.getClientId(), false, false, dtx);
					dtx.addProcessedBatch(batch);
				}
				else
				{
					// With a shared backend the message is only pushed to the interested clients.
					if (message.getOperation() == 17)
					{
						UpdateCollectionMessage ucm = (UpdateCollectionMessage) message;
						dtx.addClientUpdateCollection(ucm);
					}
					else
					{
						dtx.addProcessedMessage(message);
					}
				}

			}
		}
		finally
		{
			// The transaction commits even if a message fails, so messages handled before the
			// failure are still pushed.
			dtx.commit();
			FlexContext.setMessageFromPeer(false);
		}
	}

	/**
	 * Called by a peer that requests the adapter state of a destination; the state
	 * is sent back to the requesting address.
	 * @param destinationId id of destination
	 * @param requestingAddress address of the peer that requested the state
	 */
	public void requestAdapterState(String destinationId, Object requestingAddress)
	{
		Destination destination = getDestination(destinationId);
		ServiceAdapter adapter = destination.getAdapter();
		Object adapterState = adapter.getAdapterState();

		ClusterManager clm = getMessageBroker().getClusterManager();
		clm.invokePeerToPeerOperation(getClass().getName(),
			destinationId,
			"receiveAdapterState",
			new Object[]{destinationId, adapterState},
			requestingAddress);
	}

	/**
	 * Called when adapter state for a destination has been received from a peer.
	 *
	 * @param destinationId id of destination
	 * @param adapterState instance of data backing a managed destination
	 * @param senderAddress address of peer that sent this request.
	 */
	public void receiveAdapterState(String destinationId, Object adapterState, Object senderAddress)
	{
		Destination destination = getDestination(destinationId);
		ServiceAdapter adapter = destination.getAdapter();
		adapter.setAdapterState(adapterState);
	}

	/**
	 * Handles command messages: common commands first, then subscription management.
	 *
	 * @param message with command to execute
	 * @return result of the command
	 */
	public Object serviceCommand(CommandMessage message)
	{
		incrementMessageCount(true);

		Object commandResult = super.serviceCommonCommands(message);
		if (commandResult == null)
		{
		    // Subscription handling only runs when no common command gave a result.
		    commandResult = manageSubscriptions(message, false);
		}

		return commandResult;
	}

	/**
	 * Main message servicing method for the DataService (or subclasses).
	 * Executes the operation specified for the message, sequencing results where
	 * applicable and forwarding changes to peers for clustered destinations.
	 * @param msg <code>Message</code> for servicing the request
	 * @return an <code>AcknowledgeMessage</code> with the results of the message servicing
	 */
	public Object serviceMessage(Message msg)
	{
	   DataServiceTransaction dtx;

		if (!(msg instanceof DataMessage))
        {
            ServiceException e = new ServiceException();
            e.setMessage(10454, new Object[]{"Data", "DataMessage"});
            throw e;
        }

		AcknowledgeMessage ack = null;
		DataMessage dmsg = (DataMessage) msg;

		if (dmsg.getOperation() == 8 || dmsg.getOperation() == 20)
		{
			// Paged request on an existing sequence.
			incrementMessageCount(false);

			DataDestination dest = (DataDestination) getDestination(dmsg);
			ServiceAdapter adapter = dest.getAdapter();

			if (adapter instanceof JavaAdapter)
			{
				// If this is a read-operation for a Java adapter, assert read authorization
				JavaAdapter ja = (JavaAdapter) adapter;
				// Paged reads through a JavaAdapter check read authorization before the page is
				// returned.
				ja.getSecurityConstraintManager().assertReadAuthorization(dmsg);
			}

			ack = dest.getSequenceManager().getPageFromSequence(dmsg);
		}
		else if (dmsg.getOperation() == 2)
		{
			dtx = new DataServiceTransaction(this);

			try
			{
				List resultList = new ArrayList(1);

				// Invoke the operation.
				Object getResult = super.serviceMessage(dmsg);
				if (getResult != null)
				{
					resultList.add(getResult);
					DataDestination dest = (DataDestination) getDestination(dmsg);
					ack = dest.getSequenceManager().manageSequence(dmsg, resultList);
				}
				else
				{
					ack = new AcknowledgeMessage();
				}

			} finally
			{
				dtx.commit();
			}
		}
		else if (dmsg.getOperation() == 10)
		{
			dtx = new DataServiceTransaction(this);
			try
			{
				List itemList = null;
				boolean createFailed = false;
				DataDestination dest = (DataDestination) getDestination(dmsg);

				// 1) First try to get the item
				// 2) If the get operation returns nothing then create the item
				// 3) If we create the item and the destination is clustered, the create is sent to the peers.
				// 4) The item is returned as a sequenced result.

				// transform as get request.
				dmsg.setOperation(2);

				// Invoke the operation locally and get back the result
				Object adapterResult = super.serviceMessage(dmsg);
				if (adapterResult != null)
				{
					itemList = new ArrayList();
					itemList.add(adapterResult);
				}
				else
				{
					// Switch to a create request
					dmsg.setOperation(0);
					// The transaction's committer is kept for the create so manageSequence can be
					// handed dtx below.
					dtx.setRemoveCommiter(false);
					fixIncomingDataMessage(dtx, dmsg);
					List syncMessageList = (List) super.serviceMessage(dmsg, false);
					// The loop stops at the first ErrorMessage, which becomes the reply as is;
					// later results are not examined.
					for (int i = 0; i < syncMessageList.size() && !createFailed; i++)
					{
						Object syncMessage = syncMessageList.get(i);
						// If the operation failed notify the client by returning the ErrorMessage directly.
						if (syncMessage instanceof ErrorMessage)
						{
							createFailed = true;
							ack = (ErrorMessage) syncMessage;
						}
					}

					if (!createFailed)
					{
						ack = dest.getSequenceManager().manageSequence(dmsg, syncMessageList, dtx);

						// Invoke the operation on peers
						if (dest.isClustered())
						{
							ArrayList peerMessages = new ArrayList();
							peerMessages.add(dmsg);
							sendPeerSyncAndPush(peerMessages);
						}
						// Switch back to a get request so we can return the created item
						dmsg.setOperation(2);
						itemList = new ArrayList();
						itemList.add((dmsg.unwrapBody()));
					}
				}

				// On a failed create ack already holds the ErrorMessage and must not be
				// overwritten.
				if (!createFailed)
				{
					ack = dest.getSequenceManager().manageSequence(dmsg, itemList);
				}
			} finally
			{
				dtx.commit();
			}
			dmsg.setOperation(10);
		}
		else if (dmsg.getOperation() == 1)
		{
			dtx = new DataServiceTransaction(this);
			try
			{
				Collection resultCollection = (Collection) super.serviceMessage(dmsg);
				// A null fill result is an error rather than an empty sequence.
				if (resultCollection == null)
				{
					DataServiceException dse = new DataServiceException();
					dse.setMessage(10520, new Object[]{dmsg.unwrapBody(), dmsg.getDestination()});
					throw dse;
				}
				DataDestination dest = (DataDestination) getDestination(dmsg);
				ack = dest.getSequenceManager().manageSequence(dmsg, resultCollection);
			} finally
			{
				dtx.commit();
			}
		}
		else if (dmsg.getOperation() == 12)
		{
			dtx = new DataServiceTransaction(this);
			try
			{
				DataDestination dest = (DataDestination) getDestination(dmsg);
				// An array body is treated as fill parameters and run as operation 1; otherwise
				// the body identifies a single item and runs as operation 2.
				if (dmsg.getBody() != null && dmsg.getBody().getClass().isArray())
				{
					dmsg.setOperation(1);
					Collection resultCollection = (Collection) super.serviceMessage(dmsg);
					ack = dest.getSequenceManager().manageSequence(dmsg, resultCollection);
					dmsg.setOperation(12);
				}
				else
				{
					dmsg.setOperation(2);
					List resultList = new ArrayList(1);
					Object getResult = super.serviceMessage(dmsg);
					if (getResult != null)
					{
						resultList.add(getResult);
						ack = dest.getSequenceManager().manageSequence(dmsg, resultList);
					}
					else
					{
						// no data to return set the sequence token to -1
						SequencedMessage seqAck = new SequencedMessage();
						// A sequenceId of -1 tells the client no item was found.
						seqAck.setSequenceId(-1);
						ack = seqAck;
					}
					dmsg.setOperation(12);
				}
				// Only the sequence information is returned, not the data.
				ack.setBody(null);
			} finally
			{
				dtx.commit();
			}
		}
		else if (dmsg.getOperation() == 11)
		{
			dtx = new DataServiceTransaction(this);
			try
			{
				boolean createFailed = false;
				dmsg.setOperation(0);
				List syncMessageList = (List) super.serviceMessage(dmsg);
				for (int i = 0; i < syncMessageList.size() && !createFailed; i++)
				{
					Object syncMessage = syncMessageList.get(i);
					// If the operation failed notify the client by returning the ErrorMessage directly.
					if (syncMessage instanceof ErrorMessage)
					{
						createFailed = true;
						ack = (ErrorMessage) syncMessage;
					}
				}

				if (!createFailed)
				{
					DataDestination dest = (DataDestination) getDestination(dmsg);
					// The result of this first manageSequence is discarded; the reply comes from the
					// sequenced get below.
					dest.getSequenceManager().manageSequence(dmsg, syncMessageList, dtx);

					// Invoke the operation on peers
					if (dest.isClustered())
					{
						ArrayList peerMessages = new ArrayList();
						peerMessages.add(dmsg);
						sendPeerSyncAndPush(peerMessages);
					}

					// Return the created item as a sequenced get result
					dmsg.setOperation(2);
					List itemList = new ArrayList();
					itemList.add(dmsg.getBody());
					ack = dest.getSequenceManager().manageSequence(dmsg, itemList);

					// Now switch the operation back
					dmsg.setOperation(11);
				}
			} finally
			{
				dtx.commit();
			}
		}
		else if (dmsg.getOperation() == 4)
		{
			dtx = new DataServiceTransaction(this);
			try
			{
				List syncMessageList = (List) super.serviceMessage(dmsg);

				DataDestination dest = (DataDestination) getDestination(dmsg);
				ack = dest.getSequenceManager().manageSequence(dmsg, syncMessageList, dtx);

				// Invoke the operation on peers
				if (dest.isClustered())
				{
					ArrayList peerMessages = new ArrayList();
					peerMessages.add(dmsg);
					sendPeerSyncAndPush(peerMessages);
				}
			} finally
			{
				dtx.commit();
			}
		}
		else if (dmsg.getOperation() == 9)
		{
			dtx = new DataServiceTransaction(this);
			try
			{
				ack = new AcknowledgeMessage();
				ack.setBody(super.serviceMessage(dmsg));
			} finally
			{
				dtx.commit();
			}
		}
		else if (dmsg.getOperation() == 18)
		{
			DataDestination dest = (DataDestination) getDestination(dmsg);

			// Without a sequenceId header the release is a no-op but still acknowledged.
			Integer sequenceId = (Integer) dmsg.getHeader("sequenceId");
			if (sequenceId != null)
			{
				dest.getSequenceManager().unsubscribeClientFromSequence(dmsg, sequenceId, dmsg.unwrapBody(), false);
			}
			ack = new AcknowledgeMessage();
		}
		else if (dmsg.getOperation() == 19)
		{
			DataDestination dest = (DataDestination) getDestination(dmsg);

			Integer sequenceId = (Integer) dmsg.getHeader("sequenceId");
			if (sequenceId != null)
			{
				dest.getSequenceManager().unsubscribeClientFromSequence(dmsg, sequenceId, (Map) dmsg.getBody(), true);
			}
			ack = new AcknowledgeMessage();
		}
		else if (dmsg.getOperation() == 5 || dmsg.getOperation() == 6 || dmsg.getOperation() == 7)
		{
			// Batched and transacted requests
			incrementMessageCount(false);
			ack = serviceTransactedMessage(dmsg);
		}
		else
		{
			DataServiceException dse = new DataServiceException();
			dse.setMessage(10504, new Object[]{new Integer(dmsg.getOperation())});
			throw dse;
		}

		// A List body is sent to the client as an array.
		if (ack.getBody() != null && ack.getBody() instanceof List)
		{
			ack.setBody(((List) ack.getBody()).toArray());
		}

		return ack;
	}

	Object sendMessageToAdapter(Message message)
	{
		return super.serviceMessage(message, false);
	}

	/**
	 * Processes a batched or transacted message.  This is
	 * responsible for beginning a DataServiceTransaction, sending the batched messages
	 * to the adapters grouped by destination, and completing the transaction.
	 * @param dmsg Request message for the transaction
	 * @return an <code>AcknowledgeMessage</code> with the outgoing messages generated during
	 * the handling of the message.
	 * @see flex.messaging.services.ServiceAdapter
	 */
	private AcknowledgeMessage serviceTransactedMessage(DataMessage dmsg)
	{
		AcknowledgeMessage ack = null;
		List currentMessagesForBatch = new ArrayList();

		// Operation 7 begins the transaction as a user transaction; 5 and 6 do not.
		DataServiceTransaction dtx = DataServiceTransaction.begin(this, (dmsg.getOperation() == 7));
		dtx.setBatchId(dmsg.getMessageId());

		boolean pendingCreate = false;
		try
		{
			// Destination of the previous message; a change of destination starts a new batch.
			String lastDestName = null;

			Map commonHeaders = dmsg.getHeaders();
			Object body = dmsg.getBody();
			Object[] batchedMessages;

			if (body instanceof List)
				batchedMessages = ((List) body).toArray();
			else
				batchedMessages = (Object[]) body;

			dtx.setIncomingMessages(batchedMessages);

			// The loop runs one step past the last message so the final batch is flushed at index
			// length; an empty body sends nothing to the adapter.
			for (int batchIndex = 0; batchIndex <= batchedMessages.length; batchIndex++)
			{
				if (batchIndex == batchedMessages.length)
				{
					// After the last message send the current batch.
					if (currentMessagesForBatch.size() > 0)
					{
						// The batch is transactional only when a user transaction is current, so
						// only then do adapter errors abort the remaining batches.
						MessageBatch msgBatch = sendBatchToAdapter(currentMessagesForBatch, commonHeaders, dmsg.getClientId(), (DataServiceTransaction.getCurrentUserTransaction() != null), true, dtx);
						dtx.addProcessedBatch(msgBatch);
						pendingCreate = false;
					}
				}
				else
				{
					DataMessage incomingMessage = (DataMessage) batchedMessages[batchIndex];
					int op = incomingMessage.getOperation();

					String msgDestName = incomingMessage.getDestination();
					DataDestination dest = (DataDestination) getDestination(msgDestName);
					if (currentMessagesForBatch.size() > 0)
					{
						// Split the batch when the destination changes, or when a pending create
						//  may be referenced by this message through a self-association.
						if ((lastDestName != null && !msgDestName.equals(lastDestName)) || (pendingCreate && ((op == 3 || op == 4 || op == 0 || op == 11) && dest.hasSelfAssociations())))
						{
							MessageBatch msgBatch = sendBatchToAdapter(currentMessagesForBatch, commonHeaders, dmsg.getClientId(), (DataServiceTransaction.getCurrentUserTransaction() != null), true, dtx);
							dtx.addProcessedBatch(msgBatch);
							currentMessagesForBatch = new ArrayList();
							pendingCreate = false;
						}
					}

					fixIncomingDataMessage(dtx, incomingMessage);


					if (incomingMessage instanceof UpdateCollectionMessage)
					{
						dtx.addClientUpdateCollection((UpdateCollectionMessage) incomingMessage);
					}
					else if (op == 0 || op == 11)
					{
						pendingCreate = true;
					}
					currentMessagesForBatch.add(incomingMessage);
					lastDestName = incomingMessage.getDestination();
				}
			}
		}
		catch (MessageException mex)
		{
			if (Log.isDebug())
			{
				if (mex.getExtendedData() != null && mex.getExtendedData().get("rollbackBatch") != null)
				{
					Log.getLogger(LOG_CATEGORY).debug("Errors reported in handling transaction - rolling back transaction.");
				}
				else if (mex.getRootCause() != null)
				{
					Log.getLogger(LOG_CATEGORY).debug("Exception occurred processing transaction - rolling back transaction. " + ExceptionUtil.toString(mex.getRootCause()));
				}
				else
				{
					Log.getLogger(LOG_CATEGORY).debug("Exception occurred processing transaction - rolling back transaction. " + ExceptionUtil.toString(mex));
				}
			}

			// Causes a rollback in the transaction.
			dtx.setRollbackOnly();
			// Only an exception carrying a failed batch is absorbed; any other MessageException is
			// rethrown after setRollbackOnly, and the finally block still completes the
			// transaction.
			if (mex.getExtendedData() != null && mex.getExtendedData().containsKey("rollbackBatch"))
			{
				// Keep the batch that failed so its errors are reported.
				dtx.addProcessedBatch((MessageBatch)mex.getExtendedData().get("rollbackBatch"));
			}
			else
			{
				throw mex;
			}
		}
		finally
		{
			MessagePerformanceUtils.addServerPrePushTime(dmsg);

			// complete() runs on both success and rollback, so the acknowledge always carries the
			// outgoing messages; a rethrown exception replaces this return.
			List outgoingMessages = dtx.complete();
			ack = new AcknowledgeMessage();
			ack.setBody(outgoingMessages.toArray());
		}

		return ack;
	}

	private void fixIncomingDataMessage(DataServiceTransaction dtx, DataMessage dmsg)
	{
		switch (dmsg.getOperation())
		{
			case 3:
				Object[] messageBody = DataService.getUpdateBody(dmsg);
				messageBody[1] = wrapItem(dmsg, messageBody[1]);
				messageBody[2] = wrapItem(dmsg, messageBody[2]);
				// resolve the references held by the previous and the new value
				setLazyProperties(dtx, dmsg.getDestination(), DataDestination.unwrapItem(messageBody[1]), (Map)
						   dmsg.getHeader("prevReferencedIds"));
				setLazyProperties(dtx, dmsg.getDestination(), DataDestination.unwrapItem(messageBody[2]), (Map)
						   dmsg.getHeader("newReferencedIds"));

				// An update of an item created earlier in the batch refers to that create's messageId.
				String prevMessageId = (String) dmsg.getHeader("DSprevMessageId");
				if (prevMessageId != null)
				{
					replaceIdentity(dmsg, prevMessageId, dtx.getProcessedBatches());
				}
				break;
			case 0:
			case 4:
			case 11:
				DataDestination dest = (DataDestination) getDestination(dmsg);
				dmsg.setBody(wrapItem(dmsg, dmsg.unwrapBody()));

				setLazyProperties(dtx, dmsg.getDestination(), DataDestination.unwrapItem(dmsg.getBody()),
						   (Map) dmsg.getHeader("referencedIds"));
				break;
			default:
				break;
		}
	}

	/**
	 * Sets the identity of an update message, and of its previous and new values,
	 * from the item of an earlier message in the processed batches.
	 * @param updateMessage update message to fix
	 * @param prevMessageId messageId of the earlier message
	 * @param processedBatches batches processed so far
	 */
	void replaceIdentity(DataMessage updateMessage, String prevMessageId, MessageBatches processedBatches)
	{
		// Find the prev message corresponding to the original header we set
		DataMessage prevMessage = processedBatches.findMessageInBatch(prevMessageId);

		if (prevMessage == null)
		{
			if (Log.isError())
				Log.getLogger(LOG_CATEGORY).error("Unable to find message for DSprevMessageId header in batch: " + prevMessageId);
			return;
		}

		// Use the item on that message to find the identity
		Object inst;
		// A create (0 or 11) carries the item as its whole body; any other message is read as an
		// update, taking its new value.
		if (prevMessage.getOperation() == 0 || prevMessage.getOperation() == 11)
			inst = prevMessage.unwrapBody();
		else // It really should be an update...
			inst = DataService.getUpdateBody(prevMessage, 2);

		DataDestination dest = (DataDestination) getDestination(updateMessage);
		SequenceManager seqMgr = dest.getSequenceManager();
		ItemIdentity newId = seqMgr.getItemIdentityForInstance(inst);
		updateMessage.setIdentity(newId);


		// Switch in this identity for the new value instance
		inst = DataService.getUpdateBody(updateMessage, 2);
		// Both the new and previous values get the same identity so they match the item on lookup.
		seqMgr.setIdentityForInstance(inst, newId);
		// Set the instance identity for the previous value object representation
		inst = DataService.getUpdateBody(updateMessage, 1);
		seqMgr.setIdentityForInstance(inst, newId);

		return;
	}

	void fixIdsInUpdateCollection(UpdateCollectionMessage ucmsg, MessageBatches processedBatches)
	{
		Object[] ranges = (Object[]) ucmsg.getBody();

		if (ranges != null)
		{
			DataDestination dest = (DataDestination) getDestination(ucmsg);

			for (int i = 0; i < ranges.length; i++)
			{
				UpdateCollectionRange range = (UpdateCollectionRange) ranges[i];

				Object[] ids = range.identities;

				for (int j = 0; j < ids.length; j++)
				{
					// String entries are messageIds of messages in the processed batches and are
					// replaced by their item identity; ids with no match are left as is.
					if (ids[j] instanceof String)
					{
						DataMessage msg = processedBatches.findMessageInBatch((String) ids[j]);

						if (msg != null)
						{
							ids[j] = dest.getSequenceManager().getIdentityForInstance(msg.unwrapBody());
						}
					}
				}// end id loop
			}// end range loop
		}// end body null check
	}

	// Check destination for any lazy-association attributes and set them back into the context of the object instance.
	private void setLazyProperties(DataServiceTransaction dtx, String destination, Object item, Map referencedIds)
	{
		DataDestination parentDest = (DataDestination) getDestination(destination);
		List lazyAssocs = parentDest.getAssociations();

		if (lazyAssocs == null)
			return;
		if (referencedIds == null)
			return;

		for (int i = 0; i < lazyAssocs.size(); i++)
		{
			AssociationSetting assoc = (AssociationSetting) lazyAssocs.get(i);

			Object idval = referencedIds.get(assoc.getProperty());

			String prop = assoc.getProperty();
			DataDestination childDest = (DataDestination) getDestination(assoc.getDestination());
			if (idval != null)
			{
				if (assoc.isMulti())
				{
					Object[] ids = (Object[]) idval;
					boolean setProperty = false;
					Collection c = (Collection) getPropertyOnClientObject(item, prop);
					if (c == null)
					{
						setProperty = true;
						// create a new collection and set it on the item at the end
						if (item instanceof Map)
						{
							c = new ArrayList();
						}
						else
						{
							Class cl;
							PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(item);

							cl = proxy.getType(item, prop);

							// Class lookups are cached in the static fields on first use; a List
							// property gets an ArrayList, since an interface type cannot be
							// instantiated.
							if (cl == (listClass == null ? (listClass = loadClass("java.util.List")) : listClass))
							{
								cl = arrayListClass == null ? (arrayListClass = loadClass("java.util.ArrayList")) : arrayListClass;
							}
							else if (cl == (setClass == null?(setClass = loadClass("java.util.Set")):setClass) || cl == (collectionClass == null?(collectionClass = loadClass("java.util.Collection")):collectionClass))
							{
								// Convert Set and Collection to Hashset
								cl = hashSetClass == null ? (hashSetClass = loadClass("java.util.HashSet")) : hashSetClass;
							}

							try
							{
								// If creation fails the error is only logged and c stays null, so
								// a multi-valued association with ids then fails when items are
								// added.
								c = (Collection) cl.newInstance();
							} catch (Exception exc)
							{
								if (Log.isError())
									Log.getLogger(LOG_CATEGORY).error("Failed to create collection property: " + cl + StringUtils.NEWLINE
											+ "stack=" + ExceptionUtil.toString(exc));
							}
						}
					}
					else
					{
						// An existing collection is emptied and refilled in place instead of being
						// replaced, so setProperty stays false and the property is not set again.
						c.clear();
					}

					for (int j = 0; j < ids.length; j++)
					{
						if (ids[j] instanceof String)
						{
							// A String id is the messageId of an earlier message in this
							// transaction; it is swapped for the identity of the item that message
							// carried.
							DataMessage msg = dtx.findMessageInBatch((String) ids[j]);
							if (msg == null)
							{
								// No message in the batch for this id: drop it from the ids.
								ArrayList newList = new ArrayList(Arrays.asList(ids));
								// remove(int) removes by position here, not by value, because j is
								// an int.
								newList.remove(j);
								// Set back on our array and adjust loop index since we dumped one member
								ids = newList.toArray();
								// The removed id shifts the later ids down one slot, so the index
								// is stepped back to revisit the same position; referencedIds is
								// given the shortened array.
								j--;
								referencedIds.put(assoc.getProperty(), ids);

							}
							else
							{
								Object refObj = msg.unwrapBody();
								ids[j] = childDest.getSequenceManager().getIdentityForInstance(refObj);
								c.add(refObj);
							}
						}
						else
						{
							c.add(dtx.getItemInstance(childDest, (Map) ids[j]));
						}
					}
					if (setProperty)
						setPropertyOnClientObject(item, prop, c);
				}
				else
				{
					// single valued association: set the single reference
					Object refObj;
					if (idval instanceof String)
					{
						DataMessage msg = dtx.findMessageInBatch((String) idval);
						if (msg == null)
						{
							refObj = null;
							idval = null;
						}
						else
						{
							refObj = msg.unwrapBody();
							idval = childDest.getSequenceManager().getIdentityForInstance(refObj);
						}
						// The resolved identity, or null when no batch message matched, is written
						// back so later readers of referencedIds see the identity rather than the
						// messageId.
						referencedIds.put(assoc.getProperty(), idval);
						// Don't set the property with a null identity.
						if (idval == null)
							continue;
					}
					else if (idval == null)
					{
						refObj = null;
					}
					else
					{
						refObj = dtx.getItemInstance(childDest, (Map) idval);
					}

					setPropertyOnClientObject(item, prop, refObj);
				}
			}
		} // end assoc loop

	}

	//--------------------------------------------------------------------------
	//
	// Routines to extract certain body data from messages.
	//
	//--------------------------------------------------------------------------

	/**
	 * Wraps an item using the destination of the message.
	 * @param dmsg <code>DataMessage</code> whose destination wraps the item
	 * @param item object to be wrapped
	 * @return wrapped representation of the item object
	 * @see flex.data.DataDestination
	 */
	private Object wrapItem(DataMessage dmsg, Object item)
	{
		return ((DataDestination) getDestination(dmsg)).wrapItem(item);
	}

	/**
	 * Retrieve the changes, previous value, or new value part of an update message.
	 * If the passed data message does not represent an update message inappropriate
	 * information will be returned, so the caller is responsible for knowing the safe times to call this routine.
	 * @param toUpdate <code>DataMessage</code> to retrieve from
	 * @param which 0=changes, 1=previous value, 2=new value
	 * @return object for the index you requested (may be null for the changes).
	 */
	public static Object getUpdateBody(DataMessage toUpdate, int which)
	{
		return DataDestination.unwrapItem(getUpdateBody(toUpdate)[which]);
	}

	/**
	 * Retrieve the entire update body of a <code>DataMessage</code>.
	 * Note: Some of the entries in this body may be wrapped items.
	 *
	 * @param toUpdate DataMessage to retrieve from
	 * @return the body as an array, which may contain wrapped instead of unwrapped update data.
	 */
	public static Object[] getUpdateBody(DataMessage toUpdate)
	{
		Object body = toUpdate.getBody();
		Object[] messageBody;
		if (body instanceof List)
			messageBody = ((List) body).toArray();
		else
			messageBody = (Object[]) body;
		return messageBody;
	}

	/**
	 * Gets the changes of an update message.
	 *
	 * @param update update message we want to read from.
	 * @return the changes as a list, or null if there are none.
	 */
	public static List getUpdateChanges(DataMessage update)
	{
		Object changes = DataService.getUpdateBody(update)[0];
		if (changes == null)
			return null;

		if (changes instanceof List)
			return (List) changes;
		// An array of changes is returned as a fixed-size list view backed by that array.
		return Arrays.asList((Object[]) changes);
	}

	/**
	 * Sets one part of the body of an update message.
	 *
	 * @param msg <code>DataMessage</code> to modify
	 * @param which 0=changes, 1=previous value, 2=new value
	 * @param item value to set
	 */
	public static void setUpdateBody(DataMessage msg, int which, Object item)
	{
		// Modifies the body in place; a List body must be mutable and hold at least which + 1
		// entries.
		if (msg.getBody() instanceof List)
			((List) msg.getBody()).set(which, item);
		else
			((Object[]) msg.getBody())[which] = item;
	}

	/**
	 * Returns the message with the given id from the batches processed by the
	 * current <code>DataServiceTransaction</code>, or null if there is no
	 * current transaction.
	 *
	 * @param messageId client unique id of <code>DataMessage</code>
	 * @return the matching processed <code>DataMessage</code>
	 * @see flex.data.DataServiceTransaction
	 * @see flex.data.messages.DataMessage
	 */
	public static DataMessage findCurrentCreateDataMessage(String messageId)
	{

		DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();

		if (dtx == null)
			return null;

		return dtx.getProcessedBatches().findMessageInBatch(messageId);
	}

    public static Object getPropertyOnClientObject(Object clientObj, String propertyName)
    {
        try
        {
            PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(clientObj);
            return proxy.getValue(clientObj, propertyName);
        }
        catch (Throwable e)
        {
            Throwable th = e;
            // Reflection wraps the property accessor's exception, so its cause is logged and
            // rethrown instead.
            if (th instanceof InvocationTargetException)
                th = ((InvocationTargetException) th).getCause();
            if (Log.isError())
            {
                Log.getLogger(LOG_CATEGORY).error("Can't get property on client object: " + clientObj + StringUtils.NEWLINE +
                        " property=" + propertyName + StringUtils.NEWLINE +
                        " exception=" + ExceptionUtil.toString(th));
            }

            // Runtime exceptions propagate after logging; checked ones give a null result.
            if (th instanceof RuntimeException)
                throw (RuntimeException) th;
            return null;
        }
    }

    public static void setPropertyOnClientObject(Object clientObj, String propertyName, Object value)
    {
        try
        {
            PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(clientObj);
            proxy.setValue(clientObj, propertyName, value);
        }
        catch (Throwable e)
        {
            Throwable th = e;
            if (th instanceof InvocationTargetException)
                th = ((InvocationTargetException) th).getCause();
            if (Log.isError())
            {
                Log.getLogger(LOG_CATEGORY).error("Can't set property on client object: " + clientObj + StringUtils.NEWLINE +
                        " property=" + propertyName + StringUtils.NEWLINE +
                        " exception=" + ExceptionUtil.toString(th));
            }
        }
    }

    public static Collection getPropertiesOnClientObject(Object clientObj)
    {
        PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(clientObj);
        return proxy.getPropertyNames(clientObj);
    }

    /**
	 * Sends a list of Messages as one batch to an adapter.
	 * Invokes super.serviceMessage on the batch message.
	 *
	 * @param messages that need to be sent to an adapter
	 * @param headers Map of commonHeaders inherited from transaction envelope
	 * @param clientId client reference for filling the client Id on the message
	 * @return the batch with the messages to push and the error messages
	 */
	private MessageBatch sendBatchToAdapter(List messages, Map headers, Object clientId, boolean transactional, boolean broadcastToPeers, DataServiceTransaction dtx)
	{
		// All messages are assumed to be bound for the destination of the first one.

		DataMessage batchForAdapter = null;

		DataMessage firstMessage = (DataMessage) messages.get(0);

		// If there is only one message and it is a batch operation don't bother
		// to create a wrapper batch message.
		if (messages.size() == 1 && firstMessage.getOperation() == 5)
		{
			batchForAdapter = firstMessage;
		}
		else
		{
			batchForAdapter = new DataMessage();
			batchForAdapter.setDestination(firstMessage.getDestination());
			batchForAdapter.setOperation(5);
			batchForAdapter.setBody(messages);
		}

		// The envelope's headers and clientId replace those on the batch message, including a
		// passed-through one.
		batchForAdapter.setHeaders(headers);
		batchForAdapter.setClientId(clientId);

		List adapterResult = (List) super.serviceMessage(batchForAdapter, false);
		List nonErrorMessages = new ArrayList();
		List errorMessages = new ArrayList();
		// Separate the error messages from the other results.

		if (adapterResult != null)
		{
			Iterator outIter = adapterResult.iterator();
			while (outIter.hasNext())
			{
				Message outMessage = (Message) outIter.next();
				if (outMessage instanceof ErrorMessage)
				{
					errorMessages.add(outMessage);
				}
				else
				{
					nonErrorMessages.add(outMessage);
				}
			}
		}

		MessageBatch messageBatch = new MessageBatch();
		messageBatch.incomingBatchedMessage = batchForAdapter;
		messageBatch.messagesToPush = nonErrorMessages;
		messageBatch.errorMessages = errorMessages;
		messageBatch.sendMessagesToPeers = dtx.getSendMessagesToPeers();

		// Errors mark the transaction; a transactional batch is rolled back by throwing.
		if (errorMessages.size() > 0)
		{
			dtx.hasErrors = true;

			if (transactional)
			{
				// Throwing here with the batch under "rollbackBatch" lets serviceTransactedMessage
				// mark rollback and still report this batch's errors instead of rethrowing.
				MessageException mex = new MessageException("");
				Map errorMap = new HashMap();
				errorMap.put("rollbackBatch", messageBatch);
				mex.setExtendedData(errorMap);
				throw mex;
			}
		}

		for (int i = 0; i < nonErrorMessages.size(); i++)
		{
			Message msg = (Message) nonErrorMessages.get(i);

			// record the items modified by create and update messages
			if (msg instanceof DataMessage)
			{
				DataMessage dmsg = (DataMessage) msg;

				if (dtx != null)
				{
					// Only creates (0, 11) and updates (3) record a modified item; for an update
					// the new value, part 2 of the body, is the item.
					if (dmsg.getOperation() == 0 ||
							dmsg.getOperation() == 11)
					{
						// The created object is the body of the message.
						dtx.addModifiedItem((DataDestination) getDestination(dmsg), dmsg.getIdentity(), dmsg.unwrapBody());
					}
					else if (dmsg.getOperation() == 3)
					{
						dtx.addModifiedItem((DataDestination) getDestination(dmsg), dmsg.getIdentity(), DataService.getUpdateBody(dmsg, 2));
					}
				}
			}
		}
		return messageBatch;
	}

	/**
	 * Returns the Log category for data services.
	 * @return "Service.Data.General"
	 */
	protected String getLogCategory()
	{
		return LOG_CATEGORY;
	}

	protected void setupServiceControl(MessageBroker broker)
	{
		controller = new DataServiceControl(this, broker.getControl());
		controller.register();
		setControl(controller);
	}

	//--------------------------------------------------------------------------
	//
	//  Private/Protected Methods
	//
	//--------------------------------------------------------------------------

	String serverClientId = null;

	String getServerClientId()
	{
		// The id is created lazily without synchronization, so two first callers on different
		// threads may each create one.
		if (serverClientId == null)
		{
			// Generate the id for the server with srv prefix.
			serverClientId = "srv:" + UUIDUtils.createUUID(false);
		}
		return serverClientId;
	}

	int messageIdCounter = 0;
	Object messageIdSync = new Object();

	int getMessageIdCounter()
	{
		synchronized (messageIdSync)
		{
			// Post-increment under the lock hands out 0, 1, 2... uniquely across threads; after
			// Integer.MAX_VALUE it wraps to negative.
			return messageIdCounter++;
		}
	}

	String getNewMessageId()
	{
		return getServerClientId() + ":" + getMessageIdCounter();
	}

	void doManageSubscriptions(CommandMessage msg)
	{
		manageSubscriptions(msg, false);
	}

    /**
     * This method returns information regarding the state of the
     * sequences of each destination of this DataService instance.
     */
    public String getSequenceInfo()
    {
        Map dests = getDestinations();
        StringBuffer sb = new StringBuffer();

        for (Iterator it = dests.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry ent = (Map.Entry) it.next();
            String destName = (String) ent.getKey();
            DataDestination dest = (DataDestination) ent.getValue();
            SequenceManager seq = dest.getSequenceManager();
            sb.append("Destination: " + destName + ":\n");
            sb.append(seq.getSequenceInfo());
            sb.append("\n\n");
        }

        return sb.toString();
    }

    static Class listClass;
    static Class arrayListClass;
    static Class setClass;
    static Class collectionClass;
    static Class hashSetClass;
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			NoClassDefFoundError x = new NoClassDefFoundError();
			x.initCause(e);
			throw x;
		}
	}

}
