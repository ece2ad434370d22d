package macromedia.tools.asdoc;

/**
 * This class stores a string for the complete class name
 * and an href to the file in which the class was defined.
 */
public class ClassReference {

  /** Represents the fully qualified class name */
  public String fullName;

  /**
   * The resolved class object, when there is one; writeInherited only uses it when it is a
   * DocumentedClass.
   */
  public AbstractClass classRef;

  public String href;

  public ClassReference(String fullName, String href){
    this.fullName = fullName;
    this.href = href;
  }
}
