/*
 * Ties a FlexSession to one BaseRTMPConnection. createSession is the only way to build one, and it
 * calls notifyCreated before returning the session. The session's id is the connection's id, and
 * push sends each message back through that same connection.
 */
package flex.messaging.endpoints.rtmp;

import flex.messaging.FlexSession;
import flex.messaging.io.tcchunk.TCCommand;
import flex.messaging.messages.Message;

/**
 * The FlexSession of a direct RTMP connection; a pushed message is sent to the client as a
 * "receive" command.
 */
public class RTMPFlexSession extends FlexSession
{
    private final BaseRTMPConnection connection;

    private RTMPFlexSession(BaseRTMPConnection connection)
    {
        this.connection = connection;
    }

    public static FlexSession createSession(BaseRTMPConnection connection)
    {
        RTMPFlexSession session = new RTMPFlexSession(connection);
        session.notifyCreated();
        return session;
    }

    public String getId()
    {
        // String.valueOf gives the text "null" for a null connection id instead of throwing.
        return String.valueOf(connection.getId());
    }

    public boolean isPushSupported()
    {
        return true;
    }

    public void push(Message message)
    {
        TCCommand command = new TCCommand();
        command.setMethodName("receive");
        command.setUserArg(message);
        connection.send(command.getCommandResponse(connection.getActionContext()));
    }
}
