/*
 * Declares an empty package-private class with no members.
 */
package macromedia.util;

class SoftCache$1
{
}
