package macromedia.tools.asdoc;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the super class for
 * both {@link Function} and
 * {@link Constructor}
 */
public abstract class AbstractFunction extends Attributable implements Comparable {

  /**
   * Sets only the name; parameters and access level are filled in later.
   */
  protected AbstractFunction(String name) {
    this.name = name;
  }

  public void addParam(Parameter param) {
    if (params == null) {
      params = new ArrayList();
    }
    params.add(param);
  }
 
  protected List params;

  public String accessLevel;
 
  /* (non-Javadoc)
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo(Object o) {
    // Ordering by name lets functions sort inside the owning class's TreeSet; any other type
    // compares as equal.
    if (o instanceof AbstractFunction) {
      return name.compareTo(((AbstractFunction)o).name);
    } else {
      return 0;
    }
  }

}
