package flex.data.adapters;

import flex.messaging.MessageException;

/**
 * A fault of a data adapter or of the assembler it calls.
 */
public class AdapterException extends MessageException
{
    /**
     * Kept fixed so that a serialized exception stays readable when the class is recompiled.
     */
    static final long serialVersionUID = -5786432087453468725L;
}
