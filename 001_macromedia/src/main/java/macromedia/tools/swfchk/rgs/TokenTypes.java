/*
 * Defines the string constants that name token kinds: operator and delimiter spellings, keywords,
 * and the number, string, identifier, error and external-call categories. The operator, delimiter
 * and keyword constants hold their own source spelling, while unknown, dQuote and the category
 * constants hold labels.
 */
package macromedia.tools.swfchk.rgs;

public interface TokenTypes
{
    String unknown = "unknown";
    String dQuote = "quote";
    String dOpenCurly = "{";
    String dCloseCurly = "}";
    String dOpenBracket = "[";
    String dCloseBracket = "]";
    String dSemicolon = ";";
    String dColon = ":";
    String dOpenParen = "(";
    String dCloseParen = ")";
    String dComma = ",";
    String dEquals = "=";
    String dPlus = "+";
    String dMinus = "-";
    String dAsterisk = "*";
    String dForwardSlash = "/";
    String dPeriod = ".";
    String dEqualsEquals = "==";
    String dNotEquals = "!=";
    String dLogicalNot = "!";
    String dGreaterEquals = ">=";
    String dLessEquals = "<=";
    String dGreater = ">";
    String dLess = "<";
    String dLogicalAnd = "&&";
    String dLogicalOr = "||";
    String dBitAnd = "&";
    String dBitOr = "|";
    String dBitShiftRight = ">>";
    String dBitShiftLeft = "<<";

    String kReturn = "return";
    String kPrint = "print";
    String kError = "error";
    String kAssert = "assert";
    String kExit = "exit";
    String kCall = "call";
    String kSWF = "swf";
    String kFunc = "function";
    String kNull = "null";
    String kWhile = "while";
    String kIf = "if";
    String kElse = "else";

    String number = "number";
    String string = "string";
    String identifier = "identifier";

    /**
     * Holds the same text as kError, so the two compare equal by value.
     */
    String error = "error";

    String extcall = "extcall";
}
