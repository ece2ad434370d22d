/*
 * Walks each model of an MxmlDocument and looks at its string property values. When the matching
 * property on the model's type carries an Inspectable attribute with format EmbeddedFile, the
 * value is added as an import on the document's own type.
 */
package flex.compiler;

import flex.compiler.parser.Model;
import flex.compiler.parser.MxmlDocument;
import flex.compiler.reflect.CustomAttribute;
import flex.compiler.reflect.Property;
import flex.compiler.reflect.Type;

import java.util.Iterator;
import java.util.Map;

public class SymbolDependencyVisitor
{
	public void registerDependencies(MxmlDocument doc)
	{
		// walk the models and register their dependencies
		Iterator modelIterator = doc.models.iterator();
        while (modelIterator.hasNext())
        {
        	Model model = (Model)modelIterator.next();
        	Type type = model.getType();
            Iterator iterator = model.properties();
            while (iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry)iterator.next();
                String name = (String)entry.getKey();
                Object value = entry.getValue();
                // Only string values are candidates, and names with no matching property on the
                // model's type are skipped rather than reported.
                if (value == null || !(value instanceof String)) 
                	continue;
                String valueString = (String)value;
                Property property = type.getProperty(name);
                if (property == null) 
                	continue;
                CustomAttribute customAttribute = property.getAttribute("Inspectable");
                if (customAttribute != null)
                {
                	String format = customAttribute.getParameter("format");
                	// The raw property value is passed to addImport unchanged.
                	if (format != null && format.equals("EmbeddedFile"))
                	{
                		doc.getType().addImport(valueString);
                	}
                }
            }
		}
	}
}
