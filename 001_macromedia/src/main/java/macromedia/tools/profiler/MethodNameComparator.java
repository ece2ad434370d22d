/*
 * Orders String method names by string order, except that a name ending in "[constructor]" sorts
 * before names that begin with its class prefix; non-String arguments compare as equal.
 */
package macromedia.tools.profiler;

import java.util.Comparator;

// Sorts a class's constructor ahead of the other methods of that class.
class MethodNameComparator implements Comparator
{
    public int
    compare(Object obj1, Object obj2)
    {
        if (obj1 instanceof String && obj2 instanceof String) {
            String str1 = (String)obj1;
            String str2 = (String)obj2;
            boolean isDefaultConstructor1 = str1.endsWith("[constructor]");
            boolean isDefaultConstructor2 = str2.endsWith("[constructor]");
            if (isDefaultConstructor1 && isDefaultConstructor2) {
                return str1.compareTo(str2);
            }
            else if (isDefaultConstructor1 && !isDefaultConstructor2) {
                // strip the separator together with "[constructor]"
                final String className = str1.substring(0, str1.length() - 
                                                        "[constructor]".length() - 1);
                // For example "Foo.[constructor]" yields class name "Foo", so it sorts ahead of
                // "Foo.Run" although plain string order puts "Foo.Run" first; names without that
                // prefix fall back to string order.
                return str2.startsWith(className) ? -1 : str1.compareTo(str2);
                }
            else if (!isDefaultConstructor1 && isDefaultConstructor2) {
                final String className = str2.substring(0, str2.length() - 
                                                        "[constructor]".length() - 1);
                // Mirror case: returning 1 keeps the constructor first when it is the second
                // argument.
                return str1.startsWith(className) ? 1 : str1.compareTo(str2);
            }
            else {
                return str1.compareTo(str2);
            }
        }
        return 0;
    }
}
