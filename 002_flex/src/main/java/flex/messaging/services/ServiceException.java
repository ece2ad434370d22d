package flex.messaging.services;

import flex.messaging.MessageException;

/**
 * A fault of a service.
 */
public class ServiceException extends MessageException
{
    /**
     * Kept fixed so serialized faults still deserialize after this class changes.
     */
    static final long serialVersionUID = 3349730139522030203L;
}
