package flex.data;

import flex.messaging.MessageException;

/**
 * A fault of the data service.
 */
public class DataServiceException extends MessageException
{
    /**
     * A fixed value keeps the serialized form compatible across builds.
     */
    static final long serialVersionUID = 1585487653722373440L;
}
