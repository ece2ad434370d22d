package flex.data.adapters;

import flex.data.messages.DataMessage;
import flex.data.messages.InternalMessage;
import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.SecurityConstraint;
import flex.messaging.messages.Message;
import flex.messaging.security.SecurityException;

import java.util.HashMap;
import java.util.Map;

/**
 * The security constraints of a data destination, one per kind of operation, configured under
 * "server" as "read-security-constraint", "count-security-constraint",
 * "create-security-constraint", "update-security-constraint" and
 * "delete-security-constraint" ("security-constraint" covers them all). A constrained
 * operation needs the user of the current session (see LoginManager) to have one of the
 * constraint's roles; anyone else is refused (code 10061). Messages the server makes for
 * itself are not checked.
 */
public class SecurityConstraintManager
{
    /**
     * These are the keys of constraints and the names check is called with.
     */
    private static final String[] OPERATIONS = {"read", "count", "create", "update", "delete"};

    private final MessageBroker broker;
    private final Map constraints = new HashMap();

    public SecurityConstraintManager(MessageBroker broker)
    {
        this.broker = broker;
    }

    public void createConstraints(ConfigMap server)
    {
        for (int i = 0; i < OPERATIONS.length; i++)
        {
            String name = OPERATIONS[i] + "-security-constraint";
            // An operation's own constraint wins over the general "security-constraint". With
            // neither, the operation is unconstrained.
            if (server.get(name) == null)
                name = "security-constraint";
            if (server.get(name) != null)
                constraints.put(OPERATIONS[i], new SecurityConstraint(server.getPropertyAsMap(name, new ConfigMap())));
        }
    }

    public void assertReadAuthorization(Message message)
    {
        // Read takes any Message, not only a DataMessage.
        check("read", message);
    }

    public void assertCountAuthorization(DataMessage message)
    {
        check("count", message);
    }

    public void assertCreateAuthorization(DataMessage message)
    {
        check("create", message);
    }

    public void assertUpdateAuthorization(DataMessage message)
    {
        check("update", message);
    }

    public void assertDeleteAuthorization(DataMessage message)
    {
        check("delete", message);
    }

    private void check(String operation, Message message)
    {
        SecurityConstraint constraint = (SecurityConstraint)constraints.get(operation);
        // Without a current session a constrained operation is always refused.
        FlexSession session = FlexContext.getFlexSession();
        // The check passes for server-made messages, for unconstrained operations, or when the
        // session's subject satisfies the constraint.
        if (message instanceof InternalMessage || constraint == null
                || (session != null && constraint.allows(session.getSubject())))
            return;
        SecurityException se = new SecurityException();
        // The arguments of 10061 are the operation, the destination and the broker id, which is
        // null without a broker.
        se.setMessage(10061, new Object[] {operation, message.getDestination(), broker == null ? null : broker.getId()});
        throw se;
    }
}
