package macromedia.css;

import java.util.ArrayList;

/**
 * The rules of a style sheet, in the order they appear.
 */
public class RuleList extends ArrayList
{
}
