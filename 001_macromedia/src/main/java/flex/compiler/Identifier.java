package flex.compiler;

import flex.compiler.parser.MxmlParser;

/**
 * ActionScript identifiers.
 */
public class Identifier
{
    /**
     * Whether the name is an ActionScript identifier that is not the keyword "class".
     */
    public static boolean isValid(String name)
    {
        // Uses the MXML parser's check, so both accept the same names.
        return MxmlParser.isValidIdentifier(name);
    }
}
