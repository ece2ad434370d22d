package macromedia.tools.asdoc;

import java.util.ArrayList;
import java.util.List;

/**
 * A documentation comment is the set of
 * text, tags and tag values that occurs
 * in the comment immediately preceding
 * an ActionScript element.
 */
public class Comment{

  public String description;
  public String shortDesc;
  public String returnDesc;
  public String throwsDesc;
  public String prototypes;
  public String author;
  public String version;

  public ArrayList customComments;

  /**
   * The list is created on first use, so getCustomComments returns null until something has been
   * added.
   */
  public void addCustomComment(Custom c){
    if (customComments == null) {
      customComments = new ArrayList();
    }
      customComments.add(c);
  }

  public void addCustomComment(String type, String value){
    if (customComments == null) {
      customComments = new ArrayList();
    }
    customComments.add(new Custom(type, value));
  }

  public List getCustomComments() {
    return customComments;
  }
}
