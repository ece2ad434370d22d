package flex.messaging.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the text of a numbered message of the broker, from flex/messaging/errors.properties.
 */
public class ResourceLoader
{
    private final ResourceBundle bundle;

    public ResourceLoader()
    {
        bundle = ResourceBundle.getBundle("flex.messaging.errors");
    }

    /**
     * The text of message number, with {0}, {1}, ... replaced by the arguments.
     */
    public String getString(int number, Object[] arguments)
    {
        String text;
        try
        {
            text = bundle.getString(String.valueOf(number));
        }
        catch (MissingResourceException e)
        {
            // A number without text still yields a message, e.g. "Error 10008 [Foo]" for the
            // single argument Foo.
            return "Error " + number + (arguments == null ? "" : " " + Arrays.asList(arguments));
        }
        // Without arguments the text is returned untouched, so its quotes and braces are not read
        // as MessageFormat patterns.
        return arguments == null ? text : MessageFormat.format(text, arguments);
    }
}
