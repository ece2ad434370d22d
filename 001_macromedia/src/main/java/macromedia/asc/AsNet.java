/*
 * Constants for how a request sends its variables: not at all, by GET or by POST.
 */
package macromedia.asc;

interface AsNet
{
	int kDontSend = 0;
	int kSendGET  = 1;
	int kSendPOST = 2;
}
