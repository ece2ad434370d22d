/*
 * Declares an empty package-private class with no fields or methods.
 */
package flex.compiler.parser;

class XMLParserError$1
{
}
