package flex.messaging.config;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;

/**
 * A security constraint: the roles it allows, configured as
 * &lt;security-constraint&gt;&lt;roles&gt;&lt;role&gt;editor&lt;/role&gt;&lt;/roles&gt;&lt;/security-constraint&gt;.
 * A role is the name of one of the authenticated subject's principals.
 */
public class SecurityConstraint
{
    private final List roles;

    public SecurityConstraint(ConfigMap properties)
    {
        // A missing roles block or role entry gives an empty list, which allows no one. A role
        // given once still becomes a one-element list.
        roles = properties.getPropertyAsMap("roles", new ConfigMap()).getPropertyAsList("role", new ArrayList());
    }

    /**
     * Whether the subject (null for no authenticated user) has a principal named as one of the
     * roles.
     */
    public boolean allows(Subject subject)
    {
        if (subject == null)
            return false;
        for (Iterator it = subject.getPrincipals().iterator(); it.hasNext();)
        {
            // Roles match principal names exactly, case included.
            if (roles.contains(((Principal)it.next()).getName()))
                return true;
        }
        return false;
    }
}
