/*
 * Parses an embed string at construction by handing it to the superclass and running
 * parseCustomAttribute; getCustomAttribute returns whatever parsedCustomAttribute last stored.
 */
package flex.compiler;

import flex.compiler.reflect.CustomAttribute;
import flex.compiler.swc.IntrinsicsParser;

/**
 * Class for parsing embed strings.
 *
 */
class EmbedParser extends IntrinsicsParser
{
    private CustomAttribute customAttribute;

    public EmbedParser(String embedString)
    {
        super(embedString);
        parseCustomAttribute();
    }

    public CustomAttribute getCustomAttribute()
    {
        return customAttribute;
    }

    public void parsedCustomAttribute(CustomAttribute customAttribute)
    {
        this.customAttribute = customAttribute;
    }

}
