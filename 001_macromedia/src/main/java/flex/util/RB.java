package flex.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Message texts. The texts of a class are in the resource bundle named after the class (for
 * <code>a.b.C</code>, <code>a/b/C.properties</code> on its class path).
 */
public class RB
{
    /**
     * Returns the text of <code>key</code> from the bundle of the caller's class, with
     * <code>{0}</code>, <code>{1}</code> and <code>{2}</code> replaced by the arguments.
     *
     * @throws java.util.MissingResourceException when there is no such bundle or key
     */
    public static String getString(Object caller, String key, Object arg0, Object arg1, Object arg2)
    {
        // The runtime class picks the bundle, so a subclass instance reads its own bundle, not its
        // superclass's.
        Class c = caller.getClass();
        // Loaded through the caller class's loader, so the properties are found on that class's
        // path.
        ResourceBundle bundle = ResourceBundle.getBundle(c.getName(), java.util.Locale.getDefault(),
                                                         c.getClassLoader());
        // MessageFormat treats single quotes in the text as quoting. A null argument prints as
        // "null", and unused arguments are ignored.
        return MessageFormat.format(bundle.getString(key), new Object[] {arg0, arg1, arg2});
    }
}
