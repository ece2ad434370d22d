/*
 * Identifies a built-in function by url and name together: equality, hash and ordering all use
 * both fields, ordering by url first and then by name.
 */
package macromedia.tools.profiler;

public class Name
    implements Comparable
{
    public String url;
    public String name;

    public Name(String url, String name)
    {
        this.url = url;
        this.name = name;
    }

    public int hashCode()
    {
        return url.hashCode() ^ name.hashCode();
    }

    public boolean equals(Object obj)
    {
        Name n = (Name)obj;
        return(name == n.name || name.equals(n.name)) && (url == n.url || url.equals(n.url));
    }

    public int compareTo(Object obj)
    {
        Name n = (Name)obj;
        int value = url.compareTo(n.url);
        if (value == 0) return name.compareTo(n.name);
        else return value;
    }
}
