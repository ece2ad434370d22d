/*
 * Unchecked error type, through MessageException, that the PDF helpers throw in place of each
 * toolkit exception they catch, either wrapping the cause or carrying a numbered message.
 */
package flex.acrobat.pdf;

import flex.messaging.MessageException;
import flex.messaging.util.ResourceLoader;

public class PDFException extends MessageException {

    private static final long serialVersionUID = 7439405408227246629L;

    public PDFException() {
        super();
    }

    public PDFException(ResourceLoader rl) {
        super(rl);
    }

    public PDFException(String message, Throwable t) {
        super(message, t);
    }

    public PDFException(String message) {
        super(message);
    }

    public PDFException(Throwable t) {
        super(t);
    }
}
