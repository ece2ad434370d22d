package flex.messaging.security;

import flex.messaging.MessageException;

/**
 * A request the security settings don't allow.
 */
public class SecurityException extends MessageException
{
    /**
     * Thrown with a message code set by the caller, or none.
     */
    static final long serialVersionUID = -3168212117963624230L;
}
