/*
 * Sorts AsPackage objects by ascending import order; other argument types throw
 * ClassCastException.
 */
package macromedia.asc;

import java.util.Comparator;

public class PackageComparator implements Comparator
{
    public int compare(Object obj1,Object obj2)
    {
    	AsPackage pkg1 = (AsPackage)obj1;
    	AsPackage pkg2 = (AsPackage)obj2;
    	return pkg1.getImportOrder() - pkg2.getImportOrder();
    }

}
