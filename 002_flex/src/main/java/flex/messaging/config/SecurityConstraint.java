package flex.messaging.config;

import java.util.List;

/**
 * The roles a user must have to use a channel or destination.
 */
public class SecurityConstraint
{
    private final List roles;

    public SecurityConstraint(List roles)
    {
        this.roles = roles;
    }

    public List getRoles()
    {
        return roles;
    }
}
