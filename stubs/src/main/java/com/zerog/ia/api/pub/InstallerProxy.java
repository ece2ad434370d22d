// Stand-in for the installer's custom-action API (not served by Maven Central): only the members
// that flex.installer uses.
package com.zerog.ia.api.pub;

import java.io.DataOutput;
import java.util.HashMap;
import java.util.Map;

/**
 * What the installer hands to a custom action: its variables and its log.
 */
public class InstallerProxy
{
    private Map variables = new HashMap();
    private DataOutput log;

    public InstallerProxy(DataOutput log)
    {
        this.log = log;
    }

    /**
     * Replaces each <code>$NAME$</code> in the text by the value of the variable NAME
     * (an unset variable gives an empty string).
     */
    public String substitute(String text)
    {
        StringBuffer sb = new StringBuffer();
        int i = 0, open;
        while ((open = text.indexOf('$', i)) != -1)
        {
            int close = text.indexOf('$', open + 1);
            if (close == -1)
                break;
            sb.append(text.substring(i, open));
            Object value = variables.get(text.substring(open + 1, close));
            sb.append(value == null ? "" : value.toString());
            i = close + 1;
        }
        return sb.append(text.substring(i)).toString();
    }

    public void setVariable(String name, Object value)
    {
        variables.put(name, value);
    }

    public Object getVariable(String name)
    {
        return variables.get(name);
    }

    /**
     * Returns the installer's text for the key (here: the variable of that name), or null.
     */
    public String getValue(String key)
    {
        Object value = variables.get(key);
        return value == null ? null : value.toString();
    }

    public DataOutput getLogOutput()
    {
        return log;
    }
}
