package macromedia.asc;

/**
 * Three mutually exclusive support states: 0 unsupported, 1 supported, 2 unknown.
 */
interface SupportFlags
{
    final int kUnsupported = 0;
	final int kSupported = 1;
	final int kDontKnow = 2;
}
