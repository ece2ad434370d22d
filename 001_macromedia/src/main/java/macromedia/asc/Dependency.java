/*
 * Pairs a dependency name with its import position so dependencies can be sorted by import order.
 */
package macromedia.asc;

public class Dependency implements Comparable
{
    private String dependencyName;
    private int importOrder;

    public Dependency(String dependencyName, int importOrder)
    {
        this.dependencyName = dependencyName;
        this.importOrder = importOrder;
    }

    /**
     * Ordering uses importOrder alone, so two dependencies with different names but the same order
     * compare as 0 while equals treats them as different.
     */
    public int compareTo(Object o)
    {
        Dependency d = (Dependency) o;
        int lt = this.importOrder < d.importOrder ? -1 : 0;
        return this.importOrder > d.importOrder ? 1 : lt;
    }

    public boolean equals(Object o)
    {
        if (o instanceof Dependency)
        {
            Dependency d = (Dependency) o;
            return (this.dependencyName.equals(d.dependencyName) && (this.importOrder == d.importOrder));

        }
        return false;
    }

    public String getDependencyName()
    {
        return dependencyName;
    }

    public String toString()
    {
        return dependencyName;
    }
}
