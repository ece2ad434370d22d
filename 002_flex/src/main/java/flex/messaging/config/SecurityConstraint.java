package flex.messaging.config;

/**
 * The security constraint of a channel: who may use it, as the login manager checks it.
 */
public class SecurityConstraint
{
}
