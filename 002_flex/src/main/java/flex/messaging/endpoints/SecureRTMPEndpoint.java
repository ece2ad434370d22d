package flex.messaging.endpoints;

/**
 * The endpoint of an RTMPS channel: its server takes connections only from clients loaded over
 * HTTPS. The secure server is named with server-class, as for RTMPEndpoint.
 */
public class SecureRTMPEndpoint extends RTMPEndpoint
{
}
