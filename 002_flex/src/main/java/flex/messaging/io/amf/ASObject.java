package flex.messaging.io.amf;

import java.util.HashMap;

/**
 * An object received from a client as a map of properties, with the name of its class
 * (its alias) when the client gave one.
 */
public class ASObject extends HashMap
{
    static final long serialVersionUID = 1613529666682805692L;

    /**
     * Null unless set; Amf0Input leaves it null for anonymous objects and ECMA arrays.
     */
    private String type;

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
