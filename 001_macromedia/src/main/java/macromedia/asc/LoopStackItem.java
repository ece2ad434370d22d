/*
 * One loop's type, start position, and lists of break and continue fixups.
 */
package macromedia.asc;

import java.util.ArrayList;

/** helper class for loops */
class LoopStackItem 
{
    int type;
    int startPos;
    ArrayList breakFixups = new ArrayList();;
    ArrayList continueFixups = new ArrayList();
}
