/*
 * Holds the client, session, broker, tunnel HTTP request and peer flag of the request the current
 * thread is handling, each in its own ThreadLocal, so code on that thread can reach them through
 * static methods without passing them along. They are set when handling starts and should be
 * cleared when it ends, because a reused thread would otherwise carry one request's objects into
 * the next.
 */
package flex.messaging;

import flex.messaging.client.FlexClient;

import javax.servlet.http.HttpServletRequest;

/**
 * What the broker knows about the request the current thread is handling: its client,
 * session and broker.
 */
public class FlexContext
{
    private static final ThreadLocal flexClient = new ThreadLocal();
    private static final ThreadLocal session = new ThreadLocal();
    private static final ThreadLocal broker = new ThreadLocal();
    private static final ThreadLocal tunnelHttpRequest = new ThreadLocal();
    private static final ThreadLocal messageFromPeer = new ThreadLocal();

    public static FlexSession getFlexSession()
    {
        return (FlexSession)session.get();
    }

    public static MessageBroker getMessageBroker()
    {
        return (MessageBroker)broker.get();
    }

    public static void setMessageFromPeer(boolean fromPeer)
    {
        messageFromPeer.set(Boolean.valueOf(fromPeer));
    }

    public static void setThreadLocalFlexClient(FlexClient client)
    {
        flexClient.set(client);
    }

    public static void setThreadLocalSession(FlexSession flexSession)
    {
        session.set(flexSession);
    }

    public static void setThreadLocalMessageBroker(MessageBroker messageBroker)
    {
        broker.set(messageBroker);
    }

    public static void setThreadLocalTunnelHttpRequest(HttpServletRequest request)
    {
        tunnelHttpRequest.set(request);
    }

    public static void setThreadLocalObjects(FlexClient client, FlexSession flexSession, MessageBroker messageBroker)
    {
        flexClient.set(client);
        session.set(flexSession);
        broker.set(messageBroker);
    }

    /**
     * Sets all five slots to null instead of removing them; the getters then return null, which
     * FactoryInstance.lookup handles by making a new instance.
     */
    public static void clearThreadLocalObjects()
    {
        flexClient.set(null);
        session.set(null);
        broker.set(null);
        tunnelHttpRequest.set(null);
        messageFromPeer.set(null);
    }
}
