package flex.messaging.endpoints.rtmp;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import flex.management.BaseControl;
import flex.management.Manageable;
import flex.management.runtime.messaging.endpoints.RTMPEndpointControl;
import flex.management.runtime.messaging.endpoints.rtmp.RTMPServerControl;
import flex.messaging.FlexContext;
import flex.messaging.MessageException;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigurationException;
import flex.messaging.config.SecurityConstraint;
import flex.messaging.endpoints.RTMPEndpoint;
import flex.messaging.endpoints.SecureRTMPEndpoint;
import flex.messaging.endpoints.rtmps.SSLContextBuilder;
import flex.messaging.io.RecoverableSerializationException;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.SerializationException;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.io.TypeMarshallingContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.tcchunk.TCCommand;
import flex.messaging.io.tcchunk.TCMessage;
import flex.messaging.log.Log;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.MessagePerformanceInfo;
import flex.messaging.messages.MessagePerformanceUtils;
import flex.messaging.security.LoginManager;
import flex.util.Base64;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;
import flex.messaging.util.TimeoutCapable;
import flex.messaging.util.UUIDUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This implements the RTMP socket server abstract class.
 * 
 */
public abstract class AbstractRTMPServer implements Runnable, Manageable, RTMPConstants
{
	// Log/debug related stuff
    private static final String SERVER_NAME = "RTMP-Server";
    private static final String WORKER_NAME = "RTMP-Worker";
    
    /** Exception message code for unhandled processing error. */
    private static final int UNHANDLED_ERROR = 10000;
	/** Exception message code for request error. */
	private static final int REQUEST_ERROR = 10307;
	/** Exception message code for response error. */
	private static final int RESPONSE_ERROR = 10308;

    /**
     * Constructs an unmanaged RTMPServer instance.
     */
    public AbstractRTMPServer()
    {
        connections = new ConcurrentHashMap();
    }
    
	/**
	 * Validates properties. Subclasses may throw a
	 * ConfigurationException if something is amiss.
	 */
	protected void validate()
	{
		// do nothing by default.
	}

	/**
	 * Provides the external start facility that nicely wraps our doStart and
	 * unmanages/manages in the right order.
	 */
	public final void startServer()
	{
        // Validation runs first, so a ConfigurationException stops the start before any start hook
        // has run.
        validate();
		
        doPreStartServer();		
		doStartServer();
		doPostStartServer();
	}
	
	/**
	 * Provides the external stop facility that nicely wraps our doStop and
	 * unmanages/manages in the right order.
	 */
	public final void stopServer()
	{
		doPreStopServer();
		doStopServer();
		doPostStopServer();
	}
	
	/**
	 * A value of 0 leaves the queue length to the system default.
	 */
	private int acceptBacklog = 0;

    /**
     * Returns the backlog for the server socket accept method.
     * 
     * @return The backlog for the server socket accept method, default = 0.
     */
    public int getAcceptBacklog()
    {
        return acceptBacklog;
    }

    /**
     * Sets the accept backlog for the server. The accept backlog is used to
     * determine how many pending accept() requests should be queued. If not
     * set, or set to 0, the system default is used.
     * 
     * @param value
     *            the maximum length of the queue
     */
    public void setAcceptBacklog(int value)
    {
        acceptBacklog = value;
    }

    // allows to specify to only bind to a single address/interface
    // rather than to all interfaces.
    private InetAddress bindAddress;

    /**
     * Returns the InetAddress for the network interface to bind to or null for
     * all.
     *
     * @return The bind address of the server.
     */
    public InetAddress getBindAddress()
    {
        return bindAddress;
    }

    protected void setBindAddress(InetAddress value)
    {
        bindAddress = value;
    }

    // default disabled client timeout (on idle)
    private long clientTimeout = 0;

    /**
     * Returns the client timeout value in milliseconds. The client timeout is
     * the amount of time to wait before declaring a RTMP client idle.
     * 
     * @return The timeout value in milliseconds.
     */
    public long getClientTimeout()
    {
        return clientTimeout;
    }

    /**
     * Sets the client timeout value. The timeout is the number of milliseconds
     * to wait before declaring a RTMP client as idle and closing the
     * connection.
     * 
     * @param value
     *            The timeout value in milliseconds.
     */
    public void setClientTimeout(long value)
    {
        clientTimeout = value;
    }

    // all of our current connections
    protected Map connections;

    /**
     * Returns the number of active client connections.
     */
    public int getConnectionCount()
    {
        return connections.size();
    }

    /**
     * Returns an Object array of the connection ids.
     */
    public Object[] getConnectionIds()
    {
        return connections.keySet().toArray();
    }

    protected boolean isDebug;

    // management control for this server
    protected RTMPServerControl controller;
    private boolean managed;

    protected int maxWorkerThreads;

    /**
     * Returns the Management control for the server.
     */
    public BaseControl getControl()
    {
        return controller;
    }

    /**
     * Sets the control for the server.
     *
     * @param value BaseControl to set.
     */
    public void setControl(BaseControl value)
    {
        // Any other kind of control, including null, is ignored and the current controller is
        // kept.
        if (value instanceof RTMPServerControl)
        {
            controller = (RTMPServerControl)value;
        }
    }

    /**
     * Returns true if this server is being managed.
     */
    public boolean isManaged()
    {
        return managed;
    }

    /**
     * Sets if this server should be managed.
     *
     * @param value <code>true</code> if the server is managed; otherwise
     * <code>false</code>.
     */
    public void setManaged(boolean value)
    {
        managed = value;
    }

    /**
     * @return the maxWorkerThreads
     */
    public int getMaxWorkerThreads()
    {
		return maxWorkerThreads;
	}

	/**
	 * @param maxWorkerThreads the maxWorkerThreads to set
	 */
	public void setMaxWorkerThreads(int maxWorkerThreads)
	{
		this.maxWorkerThreads = maxWorkerThreads;
	}

	private boolean running;

    /**
     * Returns true if this server is currently running.
     */
    public boolean isRunning()
    {
        return running;
    }

    protected void setRunning(boolean value)
    {
        running = value;
    }

    // Controls the time and granularity of client polls in a client polling scenario
    private int rtmptPollWaitMillisOnClient = 0;

    /**
     * @return the RTMPT Poll wait time in Milliseconds that should be instructed to the client
     */
    public int getRtmptPollWaitMillisOnClient()
    {
        return rtmptPollWaitMillisOnClient;
    }

    /**
     * @param v -- the RTMPT poll wait time in milliseconds to set
     */
    public void setRtmptPollWaitMillisOnClient(final int v)
    {
        rtmptPollWaitMillisOnClient = v;
    }

    // Thread specific serialization context to set in worker thread
    private SerializationContext serializationContext;

    /**
     * Returns the serialization context for the server.
     *
     * @return The serialization context for the server.
     */
    public SerializationContext getSerializationContext()
    {
        return serializationContext;
    }

    /**
     * Sets the serialization context for the server.
     * 
     * @param value SerializationContext to set
     */
    public void setSerializationContext(SerializationContext value)
    {
        serializationContext = value;
    }

    /**
     * A null context or marshaller leaves whatever value the thread already holds.
     */
    private void setThreadLocals()
    {
        if (serializationContext != null)
        {
            SerializationContext.setSerializationContext(serializationContext);
        }

        if (typeMarshaller != null)
        {
            TypeMarshallingContext.setTypeMarshaller(typeMarshaller);
        }
    }

    // Thread specific security constraint to set in worker
    private SecurityConstraint securityConstraint;

    /**
     * @return security constraint for this endpoint
     */
    public SecurityConstraint getSecurityConstraint()
    {
        return securityConstraint;
    }

    /**
     * Sets the channel security constraint.
     * 
     * @param v SecurityConstraint to set for this endpoint.
     */
    public void setSecurityConstraint(SecurityConstraint v)
    {
        securityConstraint = v;
    }

    private RTMPEndpoint endpoint;

    /**
     * Returns the endpoint that is serviced by the server.
     */
    public RTMPEndpoint getServerEndpoint()
    {
        return endpoint;
    }

    public void setServerEndpoint(RTMPEndpoint v)
    {
        endpoint = v;
        // The argument must be non-null, since it is dereferenced at once. Thread locals of the
        // broker are initialised here, before any message is dispatched.
        endpoint.getMessageBroker().initThreadLocals();//now we can set the ThreadLocals

        // This is a snapshot taken when the endpoint is set. Later changes to the log level do not
        // update it.
        isDebug = Log.isDebug();

        //Need to handle the case where server is already running and has been changed to a managed state
        if (endpoint.isManaged())
        {
            if (isManaged())
            {
                // We already have a control, deregister it
                controller.unregister();
            }
            controller = new RTMPServerControl(this, endpoint.getControl());
            controller.register();
            ((RTMPEndpointControl)endpoint.getControl()).setRTMPServer(controller.getObjectName());
            managed = true;
        }
    }

    public String getServerName()
    {
        return SERVER_NAME;
    }

    /**
     * This stays 0 until a subclass sets it, typically once the socket is bound.
     */
    private int serverPort; // not populated until started.

    /**
     * Returns the server port this server is currently using. This method will
     * typically return zero until the server has been started.
     */
    public int getServerPort()
    {
        return serverPort;
    }

    public void setServerPort(int value)
    {
        serverPort = value;
    }

    /**
     * Base implementation just returns null; subclasses must implement for
     * secure transports.
     */
    public SSLContextBuilder getSSLContextBuilder()
    {
        return null;
    }

    /**
     * Base implementation is a no-op; subclasses must implement for secure 
     * transports.
     */
    public void setSSLContextBuilder(SSLContextBuilder sslContextBuilder)
    {
        // no-op; subclass must implement.
    }

    private TypeMarshaller typeMarshaller;

    public void setTypeMarshaller(TypeMarshaller marshaller)
    {
        typeMarshaller = marshaller;
    }

    public String getWebsphereWorkManagerJndiName()
    {
        return null;
    }

    public void setWebsphereWorkManagerJndiName(String websphereWorkManagerJndiName)
    {
    }

	protected String getWorkerName()
	{
		return WORKER_NAME;
	}

	/**
	 * Processes a given message, checks if it's a command message, if so, the
	 * connection attributes are set as needed, and executes the command
	 * accordingly and writes the reply back to the connection
	 * 
	 * @param connection
	 *            Connection message was received on
	 * @param pMsg
	 *            The received message
	 */
	public void dispatchMessage(RTMPConnection connection, TCMessage pMsg)
	{
		boolean handled = false;

		byte messageType = pMsg.getMsgID();

		// 20 = AMF0 command, 17 = AMF3 command
		if (messageType == 20
				|| messageType == 17)
		{
			TCCommand cmdObj = new TCCommand(pMsg);

			// This must run before readMessage so that deserialization uses the configured
			// serialization context and type marshaller on this worker thread.
			setThreadLocals();
			ActionContext context = connection.getActionContext();

			// If the command cannot be read, an error reply with the same transaction id is sent
			// and processing stops. Nothing after this point runs for that command.
			try
			{
				cmdObj.readMessage(context);
			}
			catch (MessageException mxe)
			{
				ErrorMessage outMessage = mxe.createErrorMessage();
				TCCommand response = new TCCommand();
				response.setTrxID(new Integer(((Number) cmdObj.getTrxID())
						.intValue()));
				response.setResponseFailure();
				response.setUserArg(outMessage);
				TCMessage rMsg = response.getCommandResponse(context);
				connection.send(rMsg);

				if (Log.isError())
				{
					Log.getLogger("Endpoint.RTMP").error(
							mxe.getMessage() + StringUtils.NEWLINE
									+ ExceptionUtil.toString(mxe));
				}
				
				return;
			}
			catch (Throwable t)
			{
				SerializationException se = new SerializationException();
				se.setMessage(REQUEST_ERROR);
				se.setRootCause(t);

				ErrorMessage outMessage = se.createErrorMessage();

				TCCommand response = new TCCommand();
				response.setTrxID(new Integer(((Number) cmdObj.getTrxID())
						.intValue()));
				response.setResponseFailure();
				response.setUserArg(outMessage);
				TCMessage rMsg = response.getCommandResponse(context);

				connection.send(rMsg);

				if (Log.isError())
				{
					Log.getLogger("Endpoint.RTMP").error(
							t.getMessage() + StringUtils.NEWLINE
									+ ExceptionUtil.toString(t));
				}
				
				return;
			}

			String strCommand = cmdObj.getMethodName();

			// A command that carries no transaction id is treated as id 0. It can then only reach
			// the close branch or the data branch, never the connect branch.
			Integer trxID = new Integer(0);
			if (cmdObj.getTrxID() != null)
			{
				trxID = new Integer(((Number) cmdObj.getTrxID()).intValue());
			}

			if (Log.isDebug())
			{
				Log.getLogger("Endpoint.RTMP").debug(
						"Received command: " + cmdObj);
			}

			// Transaction id 1 always marks a connect request, whatever the method name. Id 0 with
			// the method "close" ends the connection. Every other command, including one with no
			// id, is handled as a data message.
			if (trxID.intValue() == 1)
			{
				// Connect request

				boolean success = true;
				boolean loggedIn = false;
				boolean needsConfig = false;
				FlexClient flexClient = null;

				Object cmdData = cmdObj.getCmdData();
				
				checkObjectEncoding(cmdData, connection);
				
				if (endpoint instanceof SecureRTMPEndpoint)
				{
					ASObject data = (ASObject) cmdData;
					boolean swfUrlIsSecure = false;

					/*
					 * Secure endpoints only accept connections from swfs
					 * that were loaded over HTTPS, judged by the swf URL of
					 * the connect call.
					 */
					if (data != null)
					{
						String swfUrl = (String) data.get("swfUrl");
						// The prefix test ignores case. A missing data object, a missing swfUrl or
						// any other scheme leaves the flag false and the connection is rejected.
						if (swfUrl != null
								&& swfUrl.toLowerCase()
										.startsWith("https://"))
						{
							swfUrlIsSecure = true;
						}
					}

					if (!swfUrlIsSecure)
					{
						if (Log.isInfo())
						{
							Log
									.getLogger("Endpoint.RTMP")
									.info(
											"Connection rejected because insecure swfs (loaded via HTTP) are not allowed to create RTMPS connections to the server.");
						}

						connection.reject();
						return;
					}
				}

				LoginManager lm = getServerEndpoint().getMessageBroker()
						.getLoginManager();

				if (cmdObj.getNumArgs() > 0)
				{
					needsConfig = ((Boolean) cmdObj.getArg(0)).booleanValue();
					String id = (String) cmdObj.getArg(1);
					flexClient = endpoint.setupFlexClient(id);

					// Only direct connections hold the FlexClient. Tunneled ones pick it up from
					// their session in the data branch.
					if (!connection.isTunneled()) // vs. RTMPT
					{
						connection.setFlexClient(flexClient);
					}

					// Try auth if we have more arguments (auth is optional)
					if (cmdObj.getNumArgs() > 2)
					{
						Base64.Decoder decoder = new Base64.Decoder();
						decoder.decode((String) cmdObj.getArg(2));
						String decoded = new String(decoder.drain());
						int colon = decoded.indexOf(":");

						// The colon must be neither the first nor the last character, so both
						// parts are non-empty. "a:b" gives colon 1 and length 3 and is accepted,
						// while ":b" and "a:" skip the login. The split is at the first colon, so
						// "u:p:q" gives user "u" and password "p:q".
						if (colon > 0 && colon < decoded.length() - 1)
						{
							String username = decoded.substring(0, colon);
							String password = decoded.substring(colon + 1);

							try
							{
								lm.login(username, password);
								loggedIn = true;
							}
							catch (flex.messaging.security.SecurityException e)
							{
								if (Log.isInfo())
								{
									Log.getLogger("Endpoint.RTMP").info(
											"Authentication failed.");
								}
							}
						}
					}
				}

				// With a security constraint configured, the connect succeeds only if credentials
				// were sent, the login succeeded and the constraint check passed. Without a
				// constraint, a failed or missing login still lets the connection through.
				if (getSecurityConstraint() != null)
				{
					success = false;

					if (loggedIn)
					{
						try
						{
							lm.checkConstraint(getSecurityConstraint());
							success = true;
						}
						catch (flex.messaging.security.SecurityException ignore)
						{
						}
					}
				}

				if (success)
				{
					connection.accept(needsConfig, flexClient);
				}
				else
				{
					if (Log.isInfo())
					{
						Log
								.getLogger("Endpoint.RTMP")
								.info(
										"Connection rejected due to not passing security constraint.");
					}

					connection.reject();
				}

				handled = true;
			}
			else if (trxID.intValue() == 0 && strCommand != null
					&& strCommand.equalsIgnoreCase("close"))
			{
				// Connection shutdown
				connection.startClosing();
				handled = true;
			}
			else
			{
				// Data, insert code to handle other commands here
				Object outMessage = null;

				// A data command with a null first argument gets no reply at all, yet it is still
				// counted as handled.
				if (cmdObj.getArg(0) != null)
				{
					long receivedTime = 0;
					boolean recordTimes = getServerEndpoint().isRecordMessageTimes();
					boolean recordSizes = getServerEndpoint().isRecordMessageSizes();
					// This timestamp is taken after the command has been read, so deserialization
					// time is not included in it.
					if (recordTimes)
						receivedTime = System.currentTimeMillis();

					Message inMessage = null;
					Object firstArg = cmdObj.getArg(0);
					// A body that failed to deserialize arrives as a
					// RecoverableSerializationException in arg 0. It goes straight into the error
					// reply without being serviced. The cast below relies on it being a
					// MessageException.
					if (!(firstArg instanceof RecoverableSerializationException))
					{
						inMessage = (Message) firstArg;
						// Only messages that deserialized are counted, using the raw length of the
						// received message.
						if (getServerEndpoint().isManaged())
						{
							((RTMPEndpointControl) getServerEndpoint().getControl())
									.addToBytesDeserialized(pMsg.getMsgLen());
						}

						MessagePerformanceInfo mpi = null;
						
						// Set up the Message Performance Information
						if (recordTimes || recordSizes)
						{
							mpi = MessagePerformanceUtils.getMPII(inMessage);
							mpi.setRMSizes(recordSizes);
							mpi.setRMTimes(recordTimes);
							if (recordTimes)
								mpi.receiveTime = receivedTime;
							if (recordSizes)
								mpi.messageSize = pMsg.getMsgLen();
						}

						// The id is kept here so that error replies built in the catch blocks
						// carry the same client id as the message being serviced.
						Object messageClientId = inMessage.getClientId();

						try
						{
							// If this message has not been assigned a clientId
							// yet, then assign a new one, except for command
							// messages with operation 2.
							if ((messageClientId == null)
									&& ((!(inMessage instanceof CommandMessage)) ||
									   ((CommandMessage)inMessage).getOperation()
									           != 2))
							{
								messageClientId = UUIDUtils
										.createUUID(false);
								inMessage.setClientId(messageClientId);
							}

							// Check for forwarded client-id (from RTMPT, tunneled over HTTP)
							if (connection.isTunneled())
							{
								RTMPTFlexSession session = (RTMPTFlexSession)
									FlexContext.getFlexSession();
								FlexClient flexClient = session.getFlexClient();

								if (flexClient != null)
								{
									FlexContext.setThreadLocalFlexClient(flexClient);
								}
								else
								{
									flexClient = endpoint.setupFlexClient(inMessage);
									if (flexClient != null)
									{
										session.setFlexClient(flexClient);
									}
								}
							}

							// Process the message
							outMessage = getServerEndpoint().serviceMessage(
									inMessage);
							// Failure to copy performance info onto the reply is only logged at
							// debug level, and the reply is still sent.
							if (recordTimes || recordSizes)
							{
								try
								{
									MessagePerformanceInfo mpiin = MessagePerformanceUtils.getMPII(inMessage);
									MessagePerformanceUtils.setMPII((Message)outMessage, (MessagePerformanceInfo)mpiin.clone());
									MessagePerformanceUtils.propogateMPIDownBatch(inMessage);
								}
								catch (Exception e)
								{
									if (Log.isDebug())
									{
										Log.getLogger("Endpoint.RTMP").debug(
												"MPI is enabled but could not pass it from incoming message to outgoing message: " 
												+ e.toString());
									}
								}
							}
						}
						catch (MessageException mxe)
						{
							// The correlation id is set to the incoming message id so the client
							// can match this error to its request.
							outMessage = mxe.createErrorMessage();
							((ErrorMessage) outMessage)
									.setCorrelationId(inMessage.getMessageId());
							((ErrorMessage) outMessage).setDestination(inMessage
									.getDestination());
							((ErrorMessage) outMessage)
									.setClientId(messageClientId);

							if (Log.isDebug())
							{
								Log
										.getLogger("Message.General")
										.debug(
												"Error handling rtmp message: "
														+ mxe.toString()
														+ StringUtils.NEWLINE
														+ "    incomingMessage: "
														+ inMessage
														+ StringUtils.NEWLINE
														+ "    errorReply: "
														+ outMessage);
								if (mxe.getRootCause() != null)
									Log
											.getLogger("Message.General")
											.debug(
													"cause="
															+ mxe
																	.getRootCause()
															+ " type="
															+ mxe
																	.getRootCause()
																	.getClass()
															+ StringUtils.NEWLINE
															+ ExceptionUtil
																	.toString(mxe
																			.getRootCause()));
							}
						}
						// catch any runtime exceptions that may occur during
						// the
						// handling of the request
						catch (Throwable t)
						{
							// Any other throwable is reported under the unhandled-error code, with
							// the throwable's message as its only parameter.
							MessageException lme = new MessageException();
							lme.setMessage(UNHANDLED_ERROR, new Object[]{t.getMessage()});
							outMessage = lme.createErrorMessage();
							((ErrorMessage) outMessage)
									.setCorrelationId(inMessage.getMessageId());
							((ErrorMessage) outMessage).setDestination(inMessage
									.getDestination());
							((ErrorMessage) outMessage)
									.setClientId(messageClientId);

							if (Log.isError())
							{
								StringBuffer sb = new StringBuffer();
								StackTraceElement[] stackTrace = t
										.getStackTrace();
								if (stackTrace != null)
								{
									for (int i = 0; i < stackTrace.length; i++)
									{
										sb.append("    ");
										sb.append(stackTrace[i].toString());
										sb.append(StringUtils.NEWLINE);
									}
								}
								Log
										.getLogger("Message.General")
										.error(
												"Unhandled error when processing a message: "
														+ t.toString()
														+ StringUtils.NEWLINE
														+ "  incomingMessage: "
														+ inMessage
														+ StringUtils.NEWLINE
														+ "  errorReply: "
														+ outMessage
														+ StringUtils.NEWLINE
														+ "  stackTrace for: "
														+ t.toString()
														+ StringUtils.NEWLINE
														+ sb.toString());
							}
						}
					}
					else
					{
						// if our arg was a recoverable serialization exception,
						// we
						// will get the error to return back through this.
						MessageException mxe = (MessageException) firstArg;
						outMessage = mxe.createErrorMessage();
					}

					MessagePerformanceInfo mpio = null;
					long serializationOverhead = 0;
					// mpio is attached only when the reply is a Message. A bare object reply still
					// gets its times and sizes measured, but they are not carried with it.
					if (recordTimes || recordSizes)
					{
						mpio = new MessagePerformanceInfo();
						if (outMessage instanceof Message)
						{
							MessagePerformanceUtils.setMPIO((Message) outMessage, mpio);
						}
					}
					if (recordTimes)
					{
						mpio.infoType = "OUT";
						mpio.sendTime = System.currentTimeMillis();																							
						// This holds a start timestamp, not a duration, until the subtraction
						// below turns it into the elapsed serialization time.
						serializationOverhead = System.currentTimeMillis();
						if (Log.isDebug())
						{
							Log.getLogger("Message.General").debug(
									"RTMP message received at " + receivedTime +
									" first serialization starting " + (mpio.sendTime - receivedTime) + " ms later");
						}
					}
					// Process the outgoing message
					TCCommand response = new TCCommand();
					response.setTrxID(trxID);
					if (outMessage instanceof ErrorMessage)
					{
						response.setResponseFailure();
					}
					else
					{
						response.setResponseSuccess();
					}
					response.setUserArg(outMessage);
					context = connection.getActionContext();
					
					TCMessage rMsg = null;					
					// If the reply cannot be serialized, it is replaced by an error reply with the
					// same transaction id. The error is correlated to the incoming message when
					// there is one.
					try
					{
						rMsg = response.getCommandResponse(context);
					}
					catch (MessageException mxe)
					{
						ErrorMessage err = mxe.createErrorMessage();
						if (inMessage != null)
						{
							err.setCorrelationId(inMessage.getMessageId());
							err.setDestination(inMessage.getDestination());
							err.setClientId(inMessage.getClientId());
						}
						outMessage = err;

						response = new TCCommand();
						response.setTrxID(trxID);
						response.setResponseFailure();
						response.setUserArg(outMessage);
						rMsg = response.getCommandResponse(context);

						if (Log.isError())
						{
							Log.getLogger("Endpoint.RTMP")
									.error(
											mxe.getMessage()
													+ StringUtils.NEWLINE
													+ ExceptionUtil
															.toString(mxe));
						}
					}
					catch (Throwable t)
					{
						SerializationException se = new SerializationException();
						se.setMessage(RESPONSE_ERROR);
						se.setRootCause(t);

						ErrorMessage err = se.createErrorMessage();
						if (inMessage != null)
						{
							err.setCorrelationId(inMessage.getMessageId());
							err.setDestination(inMessage.getDestination());
							err.setClientId(inMessage.getClientId());
						}
						outMessage = err;

						response = new TCCommand();
						response.setTrxID(trxID);
						response.setResponseFailure();
						response.setUserArg(outMessage);
						rMsg = response.getCommandResponse(context);

						if (Log.isError())
						{
							Log.getLogger("Endpoint.RTMP")
									.error(
											t.getMessage()
													+ StringUtils.NEWLINE
													+ ExceptionUtil
															.toString(t));
						}
					}
					// The byte counter uses the length of the first serialization, before any
					// second pass for message sizes.
					if (getServerEndpoint().isManaged())
					{
						((RTMPEndpointControl) getServerEndpoint().getControl())
								.addToBytesSerialized(rMsg.getMsgLen());
					}
					if (recordTimes && Log.isDebug())
					{
						Log.getLogger("Message.General").debug(
								"RTMP message first serialization completed in  "
										+ (System.currentTimeMillis() - mpio.sendTime) + " ms");
					}
					// When sizes are recorded, the reply is serialized a second time. The first
					// pass gives the size, which is written into mpio, and mpio is already
					// attached to outMessage. The second pass puts that size, and the updated send
					// time, into the bytes actually sent. If anything here throws, rMsg keeps the
					// first serialization and that one is sent.
					if (recordSizes)
					{
						try
						{
							mpio.messageSize = rMsg.getMsgLen();

							if (recordTimes)
							{
								mpio.sendTime = System.currentTimeMillis();
								serializationOverhead = System
										.currentTimeMillis()
										- serializationOverhead;
								mpio.addToOverhead(serializationOverhead);
							}

							response = new TCCommand();
							response.setTrxID(trxID);
							if (outMessage instanceof ErrorMessage)
							{
								response.setResponseFailure();
							}
							else
							{
								response.setResponseSuccess();
							}
							response.setUserArg(outMessage);

							rMsg = response.getCommandResponse(context);
							if (recordTimes && Log.isDebug())
							{
								Log
										.getLogger("Message.General")
										.debug(
												"RTMP message second serialization completed in  "
														+ (System.currentTimeMillis() - mpio.sendTime) + " ms");
							}
						}
						catch (Exception e)
						{
							Log.getLogger("Endpoint.RTMP").debug(
									"MPI exception: " + e.toString());
						}

					}
					connection.send(rMsg);
				}

				handled = true;
			}

			if (!handled && Log.isDebug())
			{
				Log.getLogger("Endpoint.RTMP").debug(
						"Unhandled command message: method = "
								+ cmdObj.getMethodName() + "; " + "trxid = "
								+ cmdObj.getTrxID() + "; " + "cmdData = "
								+ cmdObj.getCmdData() + "; " + "numArgs = "
								+ cmdObj.getNumArgs());
				for (int i = 0; i < cmdObj.getNumArgs(); i++)
				{
					Log.getLogger("Endpoint.RTMP").debug(
							"    arg[" + i + "] = " + cmdObj.getArg(i));
				}
			}
		}
	}

    /**
     * Implement to do any logic associated with starting a server.
     */
    public void doPreStartServer()
    {
    }

    /**
     * Implement to do any logic associated with stopping a server.
     */
    public void doPreStopServer()
    {
    }

    /**
     * Subclasses open the listening socket here. The base version does nothing.
     */
    public void doStartServer()
    {
    }

    public void doStopServer()
    {
    }

    /**
     * General method call that can be overridden to get something done in a
     * post start server condition.
     */
    public void doPostStartServer()
    {
        // Managed servers are expected to hold a controller, as set up in setServerEndpoint or
        // setControl.
        if (isManaged())
        {
            controller.setRunning(new Boolean(true));
        }
    }

    /**
     * General method call that can be overridden to get something done in a
     * post stop server condition.
     */
    public void doPostStopServer()
    {
        if (isManaged())
        {
            controller.setRunning(new Boolean(false));
        }
    }

    /**
     * The name is resolved first, then it must match an address on a local network interface. An
     * unresolvable name, no match, or a SocketException while listing interfaces all end in the
     * same ConfigurationException, code 10144.
     */
    public void processBindAddressString(String bindAddressString)
    {
        try
        {
            bindAddress = InetAddress.getByName(bindAddressString);
        }
        catch (UnknownHostException uhe)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(10144, new Object[]{
                    bindAddressString});
            throw ce;
        }

        try
        { // now have to validate use of address
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements())
            {
                NetworkInterface ni = (NetworkInterface) interfaces
                        .nextElement();
                Enumeration addresses = ni.getInetAddresses();

                while (addresses.hasMoreElements())
                {
                    InetAddress potential = (InetAddress) addresses
                            .nextElement();

                    if (potential.equals(bindAddress))
                    {
                        return; // we are fine and done!
                    }
                }
            }
        }
        catch (SocketException se)
        {
        }

        // we did not find the address in any interface
        // throw configuration error

        ConfigurationException ce = new ConfigurationException();
        ce.setMessage(10144, new Object[]{
                bindAddressString});
        throw ce;
    }

    public void removeConnection(RTMPConnection rtmpConnection)
    {
        Object conId = rtmpConnection.getId();

        // Removing an id that is not present only logs an error and does not throw.
        if (connections.remove(conId) == null)
        {
            // a connection that cannot be found indicates an internal error

            if (Log.isError())
            {
                Log.getLogger("Endpoint.RTMP").error(
                        "Internal Error: unable to find requested connection to remove.");
            }
        }
    }

    // Our main worker
    public abstract void run();

    public abstract void scheduleTimeout(TimeoutCapable timeout);

	/**
	 * Sends a closed status to the given non-tunneled connection and closes it.
	 */
    public void shutdownConnection(Object connectionId)
    {
        RTMPConnection connection = (RTMPConnection) connections
                .get(connectionId);

        // An unknown id and a tunneled connection are both left alone. Only direct connections are
        // sent the closed status and closed.
        if (connection != null && !connection.isTunneled())
        {
            TCCommand command = new TCCommand();
            command.setMethodName("onstatus");
            command.setInfoObj("status", "NetConnection.Connect.Closed",
                    "Connection Force Closed");

            ActionContext context = connection.getActionContext();
            connection.sendAndClose(command.getCommandResponse(context));
        }
    }

    /**
     * Screens for permission to connect from the given remote address.
     * The blacklist rules are processed first; a matching rule denies
     * access.  If whitelist rules exist, a matching rule allows access
     * and access is denied when none matches.
     * 
     * @param remoteAddress A {@link SocketAddress} being connected from,
     * which is expected to be an {@link InetSocketAddress} and this method will
     * extract the {@link InetAddress} to screen for access rules.
     * 
     * @return True/False indicating whether access to the endpoint destination
     * should be denied (excluded), based on the host address of the client.
     */
    protected boolean screenRemoteAddress(SocketAddress remoteAddress)
    {
        // The cast requires an InetSocketAddress. Any other SocketAddress type throws
        // ClassCastException.
        InetAddress address = ((InetSocketAddress)remoteAddress).getAddress();

        // A true result means deny. The blacklist is checked first, so an address matching both
        // lists is denied. A null or empty list counts as having no rules.
        List blacklistRules = endpoint.getBlacklistRules();
        if (blacklistRules != null && blacklistRules.size() != 0)
        {
            Iterator iter = blacklistRules.iterator();
            while (iter.hasNext())
            {
                RTMPEndpoint.AccessRule rule = (RTMPEndpoint.AccessRule) iter.next();
                if (rule.execute(address))
                    return true; // Explicitly denied
            }
        }

        List whitelistRules = endpoint.getWhitelistRules();
        // Once any whitelist rule exists, an address that matches none of them is denied.
        if (whitelistRules != null && whitelistRules.size() != 0)
        {
            Iterator iter = whitelistRules.iterator();
            while (iter.hasNext())
            {
                RTMPEndpoint.AccessRule rule = (RTMPEndpoint.AccessRule) iter.next();
                if (rule.execute(address))
                    return false; // Explicitly allowed
            }
            // No whitelist rule matched - default deny
            return true;
        }

        return false;
    }

    /**
     * Checks a connect command data map object for an 'objectEncoding' property,
     * and adjusts the connection data format accordingly.  If an objectEncoding of
     * 3 (AMF3) is provided in the data map, the connection data format is set to 0;
     * otherwise it is left unchanged.
     */
    private void checkObjectEncoding(Object cmdData, RTMPConnection connection)
    {
        if (cmdData != null && cmdData instanceof Map)
        {
            Map cmdDataMap = (Map)cmdData;
            Object objectEncoding = cmdDataMap.get("objectEncoding");
            if (objectEncoding != null && objectEncoding instanceof Number)
            {
                int encodingFormat = ((Number)objectEncoding).intValue();
                // Only encoding 3 changes the format. Any other number, a non-number or a missing
                // value leaves the current data format as it is.
                if (encodingFormat == 3)
                {
                    connection.setDataFormat((byte)0);
                }
            }
        }
    }
}
