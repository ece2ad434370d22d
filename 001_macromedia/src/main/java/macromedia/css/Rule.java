package macromedia.css;

/**
 * A rule of a style sheet with its declaration block.
 */
public abstract class Rule
{
    /**
     * Every rule owns one block, made with the rule and never replaced.
     */
    private final StyleDeclaration style = new StyleDeclaration();

    public StyleDeclaration getStyle()
    {
        return style;
    }
}
