package flex.services.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A named remote object of the remote-objects whitelist.
 */
public class ObjectConfiguration
{
    public String name;
    public String source;
    public String type;

    boolean useBasicAuthentication;
    boolean useCustomAuthentication;
    /**
     * Unnamed access is allowed unless the configuration turns it off.
     */
    boolean allowUnnamedAccess = true;

    /**
     * Roles allowed to call the object.
     */
    List roles = new ArrayList();

    public ObjectConfiguration(String name)
    {
        this.name = name;
    }

    /**
     * Duplicates are kept, so a role added twice is listed twice.
     */
    public void addRole(String role)
    {
        roles.add(role);
    }
}
