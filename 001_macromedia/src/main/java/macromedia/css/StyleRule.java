package macromedia.css;

import org.w3c.css.sac.SelectorList;

/**
 * A rule with selectors, such as <code>.big, Button { ... }</code>.
 */
public class StyleRule extends Rule
{
    /**
     * Kept as the parser gave them; ".big, Button" is one rule, not two.
     */
    private final SelectorList selectors;

    StyleRule(SelectorList selectors)
    {
        this.selectors = selectors;
    }

    public SelectorList getSelectorList()
    {
        return selectors;
    }
}
