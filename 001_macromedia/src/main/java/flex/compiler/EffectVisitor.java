/*
 * Prepares an MXML document's effects for code generation in three passes that share
 * doc.importEffects. First, each named effect tag becomes an ActionScript snippet that registers
 * it with the effect manager, stored in doc.effect_codes under its name. Next, each model property
 * whose declared type is assignable to Effect is checked: a built-in effect name adds an import,
 * and any other name except "none" must match a document-defined effect or a warning is issued.
 * Last, style rules are scanned so that built-in effects named by properties ending in "Effect"
 * are imported too; imports are added only when not already present.
 */
package flex.compiler;

import flex.compiler.parser.Effect;
import flex.compiler.parser.Model;
import flex.compiler.parser.MxmlDocument;
import flex.compiler.reflect.Property;
import flex.compiler.reflect.Type;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import macromedia.css.Descriptor;
import macromedia.css.Rule;

class EffectVisitor
{
    // ------------------------------------------------------------
    // effects
    // ------------------------------------------------------------

    public void doEffects(MxmlDocument doc)
    {
        Map effects = doc.effects;
        MessageHandler handler = MessageHandler.getThreadLocalMessageHandler();

        //----------------------------------------------------------
        // first convert the effects tags
        //----------------------------------------------------------

        StringBuffer out = new StringBuffer();
        // Maps each effect name to its generated code, a complete statement that assigns the
        // registered effect to a variable of the same name.
        Map effect_codes = new HashMap();

        for (Iterator i = effects.keySet().iterator(); i.hasNext(); )
        {
            String name = (String)i.next();
            Effect effect = (Effect)effects.get(name);
            // For example, an effect named fadeIn yields "fadeIn =
            // mx.effects.EffectManager.registerCustomEffect("fadeIn", function (target) {...});",
            // whose body is toCode's output followed by "return e0;".
            out.append( "\t\t" + name + " = mx.effects.EffectManager.registerCustomEffect(\"" );
            out.append( name );

            out.append( "\",\n\t\t\tfunction (target) {\n" );
            // A new counter starting at 0 is passed for each effect, and the fixed "return e0"
            // line written next relies on the body's numbering starting there.
            out.append(effect.toCode(new int[]{0}, doc.importEffects));
            out.append("\t\t\t\treturn e0;\n\t\t\t});\n");

            effect_codes.put( name, out.toString() );

            // A fresh buffer for each effect keeps every map entry limited to that effect's own
            // code.
            out = new StringBuffer();
        }
        
        doc.effect_codes = effect_codes;

        //----------------------------------------------------------
        // then convert the model properties that have effects
        //----------------------------------------------------------

        for (Iterator modelIterator = doc.models.iterator(); modelIterator.hasNext(); )
        {
            Model model = (Model)modelIterator.next();
            Type type = model.getType();
            for (Iterator propertyIterator = model.properties(); propertyIterator.hasNext(); )
            {
                Map.Entry entry = (Map.Entry)propertyIterator.next();
                String name = (String)entry.getKey();
                Object value = entry.getValue();

                // A property unknown to the model's type, or whose type isn't assignable to
                // Effect, is skipped.
                Property property = type.getProperty(name);
                if (property != null &&
                   property.getType().isAssignableTo("Effect"))
                {
                    // see if the effect is built-in
                    if (!"none".equals(value.toString()))
                    {
                        // The value "none" never reaches this test. A built-in name becomes an
                        // import such as mx.effects.Fade, added at most once.
                        if (isBuiltinEffectName(value.toString()))
                        {
                            String cls = "mx.effects." + value.toString();
                            if (!doc.importEffects.contains(cls))
                                doc.importEffects.add(cls);
                        }
                        else
                        {
                            // not built-in, must be an mxml-defined effect
                            if (!doc.effects.containsKey(value.toString()))
                            {
                                // This is a warning rather than an error, so processing continues;
                                // the line reported is the model's, not the property's.
                                handler.warning(0, model.getXmlLineNumber(), doc.path, "'" + value.toString() + "' is an invalid effect name.");
                            }
                        }
                    }
                }
            }
        }

        //----------------------------------------------------------
        // finally, look through all the effects in styles
        //----------------------------------------------------------
        setStyles(doc);
    }

    /**
     * Performs an exact, case-sensitive match against ten fixed names, so "fade" is not built-in.
     */
    private static final boolean isBuiltinEffectName(String name)
    {
        return "Dissolve".equals(name) ||
               "Fade".equals(name) ||
               "WipeLeft".equals(name) ||
               "WipeRight".equals(name) ||
               "WipeUp".equals(name) ||
               "WipeDown".equals(name) ||
               "Zoom".equals(name) ||
               "Resize".equals(name) ||
               "Move".equals(name) ||
               "Pause".equals(name);
    }

    /** Adds imports for built-in effects referenced by style rules. */
    private void setStyles(MxmlDocument doc)
    {
        // Each entry pairs a style name with a list of Rule objects, and every descriptor of every
        // rule is examined.
        for (Iterator styleIterator = doc.getRules(); styleIterator.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) styleIterator.next();
            String styleName = (String) entry.getKey();
            for (Iterator ruleIterator = ((List)entry.getValue()).iterator(); ruleIterator.hasNext(); )
            {
                Rule rule = (Rule) ruleIterator.next();
                for (Iterator propertyIterator = rule.getStyle().iterator(); propertyIterator.hasNext(); )
                {
                    String descriptorName = (String) propertyIterator.next();
                    Descriptor descriptor = rule.getStyle().getPropertyValue(descriptorName);
                    String propertyName = descriptor.getName();
                    String value = descriptor.getValueAsString();
                    try
                    {
                        // handle double quoted strings in CSS
                        if (value.length() > 2 && value.startsWith("\"") && value.endsWith("\""))
                        {
                            // Strips one pair of surrounding double quotes, so "Fade" in quotes
                            // becomes Fade; the length test leaves a bare pair of quotes
                            // unchanged.
                            value = value.substring(1, value.length() - 1);
                        }
                        
                        // Only property names ending in "Effect" are considered. Unlike model
                        // properties, non-built-in names here draw no warning.
                        if (propertyName.endsWith("Effect"))
                        {
                            // check if its builtin
                            if (isBuiltinEffectName(value))
                            {
                                String cls = "mx.effects." + value;
                                if (!doc.importEffects.contains(cls))
                                    doc.importEffects.add(cls);
                            }
                        }
                    }
                    catch (IllegalStateException illegalStateException)
                    {
                        // The exception is reported as an error at the descriptor's own path and
                        // line, and the loop goes on with the next property.
                        MessageHandler.getThreadLocalMessageHandler().error(0, descriptor.getLineNumber(), descriptor.getPath(), illegalStateException.getLocalizedMessage());
                    }
                }
            }
        }
    }
}
