/*
 * Set of numbered graph elements whose mutators return the set, so calls can be chained as in
 * findIDom.
 */
package flex.tools.decompiler;

import java.util.Iterator;

public interface ISet
{
    ISet add(Element e);
    ISet remove(Element e);
    int cardinality();
    boolean contains(Element b);
    ISet addAll(ISet s);
    ISet removeAll(ISet s);
    Iterator iterator();
    boolean isEmpty();
    Node take();
}
