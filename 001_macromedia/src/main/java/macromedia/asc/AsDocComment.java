package macromedia.asc;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import macromedia.util.StringUtils;

/**
 * Stores the elements of an AsDoc comment in a recursive data structure
 *
 */
public class AsDocComment extends AsNode {

    /**
     * Every text field starts as an empty string, so getters return "" and not null when a tag is
     * absent.
     */
    private String description = "";
    private String author = "";
    private String version = "";
    private String prototypes = "";
    private List sees = new LinkedList();
    private LinkedList customs = new LinkedList();
    private String shortDesc = "";
    private HashMap params = new HashMap();
    private String returnDesc = "";
    private String name = "";
    private boolean privateBool = false;
    private boolean isEmpty = true;

    /**
     * Default constructor
     */
    public AsDocComment() {

    }

    /**
     * Parses the contents of the AsDoc comment and extracts
     * only the AsDoc related parts.
     *
     * Precondition: text must be an AsDoc comment.
     *
     * @param text
     * @param multiline  Unused
     */
    public AsDocComment(String text, boolean multiline) {
        this.isEmpty = false;
        processAsDocComment(text);
    }

    public boolean getIsEmpty() {
        return isEmpty;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the node type
     * @returns the ID of the node type
     */
    public int getType() {
        return kAsDocComment;
    }

    /**
     * Returns the long description of the definition
     */
    public String getLongDesc() {
        return description;
    }

    public void setLongDesc(String longDesc) {
        description = longDesc;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getReturnDesc() {
        return returnDesc;
    }

    public String getPrototypes() {
        return prototypes;
    }

    public String getAuthor() {
        return author;
    }

    public String getVersion() {
        return version;
    }

    /**
     * An unknown parameter name yields a fresh empty comment rather than null.
     */
    public AsDocComment getAsDocParam(String paramName) {
        AsDocComment asdocParam = (AsDocComment)params.get(paramName);
        if (asdocParam != null) {
            return asdocParam;
        }
        else {
            return new AsDocComment();
        }
    }

    public List getSeeList() {
        return sees;
    }

    public List getCustoms() {
        return customs;
    }

    public boolean hasPrivateTag() {
        return privateBool;
    }

    private void setShortDesc(String newDesc) {
        // Compares by reference, so only the initial literal counts as unset; the first short
        // description set is kept.
        if ("" == shortDesc) {

            // Make sure the new short description isn't null
            shortDesc = (newDesc != null ? newDesc : "");
        }
    }

    /**
     * Will convert the text given into XML-safe text equivalents.
     * Strips out \n and \r.
     */
    private String processString(String text) {
        // The ampersand is replaced first so the entities added afterwards keep their own
        // ampersands. A null input becomes an empty string.
        if(text != null) {
            text = StringUtils.substitute(text, "&", "&amp;");
            // convert double quotes to entity
            text = StringUtils.replaceAll(text, "[\"]", "&quot;");
            // convert > and < to entities
            text = StringUtils.replaceAll(text, "[>]", "&gt;");
            text = StringUtils.replaceAll(text, "[<]", "&lt;");
            // convert single quotes to entity
            text = StringUtils.replaceAll(text, "[']", "&apos;");
            // strip out \n's and \r's
            text = StringUtils.replaceAll(text, "[\n\r]", "");
            // convert tabs to spaces
            text = StringUtils.replaceAll(text, "[ \t]", " ");
        }
        else {
            text = "";
        }

        return text;
    }

    /**
     * Creates an AsDocComment with the appropriate elements set and
     * adds it to the AsDoc hierarchy that this object holds.
     */
    void processToken(String token, String line) {

        // Compared by reference, so a line equal to "" but not the same object is still processed.
        if(line!=null && line != "")
            line = processString(line);

        if (token.equalsIgnoreCase("description")) {

            // Set the long description
            description = line;
            if (description != null && description != "") {

                // Set the short description to be the first sentence of the longer
                // description.  The first sentence ends in a period followed by
                // whitespace or a double quote.

                int shortIdx = description.indexOf(". ");
                int tempIdx = description.indexOf(".\n");

                if (tempIdx > -1 && tempIdx < shortIdx) {
                    shortIdx = tempIdx;
                }
                tempIdx = description.indexOf(".\r");
                if (tempIdx > -1 && tempIdx < shortIdx) {
                    shortIdx = tempIdx;
                }
                tempIdx = description.indexOf(".\t");
                if (tempIdx > -1 && tempIdx < shortIdx) {
                    shortIdx = tempIdx;
                }
                tempIdx = description.indexOf(".\"");
                if (tempIdx > -1 && tempIdx < shortIdx) {
                    shortIdx = tempIdx;
                }


                // With no sentence end, the whole description becomes the short description.
                if (shortIdx == -1) {
                    setShortDesc(description);
                } else {
                    setShortDesc(description.substring(0, shortIdx + 1 /* include the period */));
                }


                if (shortIdx == -1) {
                    setShortDesc(description);
                } else {
                    setShortDesc(description.substring(0, shortIdx + 1 /* include the period */));
                }
            }
        }
        else if (token.startsWith("@author")) {

            // Set the author
            author = line;

        }
        else if (token.startsWith("@version")) {

            // Set the version
            version = line;

        }
        else if (token.startsWith("@prototypes")) {

            // Set the prototypes
            prototypes = line;
        }
        else if (token.startsWith("@param")) {

            // Set the parameter
            processParam(line);

        }
        else if (token.startsWith("@see")) {

            // Add the see line to the list
            processSee(line);

        }
        else if (token.startsWith("@return")) {

            // Set the return description
            returnDesc = line;

        }
        else if (token.startsWith("@exclude")) {

            // Set the private flag
            privateBool = true;

        }
        else if (token.startsWith("@private")) {

            // Set the private flag
            privateBool = true;

        }
        else {

            // Tag not recognized, must be custom.
            // Format: @{token} {line}
            AsDocComment elem = new AsDocComment();
            // Drops the leading character, so "@since" gives the name "since".
            elem.setName(token.substring(1));
            elem.setLongDesc(line);
            customs.add(elem);
        }
    }

    void processParam(String line) {
        AsDocComment elem = new AsDocComment();
        String temp = line;

        // Get the parameter name
        int idx = temp.indexOf(' ');

        // The name ends at the earliest space, tab, CR or LF; a line with none of these adds no
        // parameter.
        if (idx > temp.indexOf('\t') && temp.indexOf('\t') > -1) {
            idx = temp.indexOf('\t');
        }
        if (idx > temp.indexOf('\r') && temp.indexOf('\r') > -1) {
            idx = temp.indexOf('\r');
        }
        if (idx > temp.indexOf('\n') && temp.indexOf('\n') > -1) {
            idx = temp.indexOf('\n');
        }

        if (idx > -1) {

            elem.setName(temp.substring(0, idx));

            // The remainder keeps its leading whitespace, which the loop below skips;
            // all-whitespace leaves an empty description.
            temp = temp.substring(idx);

            // Figure out where the parameter's description starts.
            for (int i = 0; i < temp.length(); i++) {
                char ch = temp.charAt(i);
                if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
                    if (i == temp.length() - 1) {
                        temp = "";
                        break;
                    }
                } else {
                    temp = temp.substring(i);
                    break;
                }

            }

            elem.setLongDesc(temp);

            // A repeated parameter name replaces the earlier entry.
            params.put(elem.getName(), elem);
        }
    }

    void processSee(String line) {

        // Adds to the list of sees
        String temp = line;

        // Get rid of any trailing spaces.

        int idx = temp.length();

        while ((temp.length() != 0) && (temp.substring(temp.length() - 1, temp.length()).equals(" "))) {
            idx = temp.length() - 1;
            temp = temp.substring(0, temp.length() - 1);
        }

        if (temp.length() == 0) {
            idx = -1;
        }

        //For @see, find the end of the first word.
        if (idx > temp.indexOf('\t') && temp.indexOf('\t') > -1) {
            idx = temp.indexOf('\t');
        }
        if (idx > temp.indexOf('\r') && temp.indexOf('\r') > -1) {
            idx = temp.indexOf('\r');
        }
        if (idx > temp.indexOf('\n') && temp.indexOf('\n') > -1) {
            idx = temp.indexOf('\n');
        }

        if (idx > -1) {
            // Quoted text and links are handled separately
            if (temp.charAt(0) == '"') {
                // For a quoted reference only the text between the quotes is stored.
                int endIdx = temp.substring(1).indexOf('"');
                sees.add(temp.substring(1, endIdx + 1));
            } else if (temp.charAt(0) == '<') {
                sees.add(processString(temp));
            } else {
                temp = temp.substring(0, idx);
                String navbarSpace = " ";
                temp = StringUtils.replaceAll(temp, navbarSpace, " ");
                sees.add(temp);
            }
        }
    }

    /**
     * Processes an AsDoc comment and pulls out the useful information.
     */
    void processAsDocComment(String strval) {

        int chNum;
        boolean bFirstChar = true;
        String token = "description";
        int ch;
        StringBuffer oneLine = new StringBuffer();

        for (chNum = 0; chNum < strval.length(); chNum++) {
            ch = strval.charAt(chNum);

            // Leading spaces, asterisks and line breaks are skipped until the first content
            // character.
            if (bFirstChar && (ch == ' ' || ch == '*' || ch == '\r' || ch == '\n')) {
                continue;
            }
            else if (ch == '@') {
                // this is a directive
                processToken(token, oneLine.toString());

                oneLine.setLength(0);
                oneLine.append((char)ch);

                token = "";
                for (chNum++; chNum < strval.length(); chNum++) {
                    ch = strval.charAt(chNum);
                    if (ch == '@') {
                        // Steps back so the outer loop sees this @ and starts the next tag.
                        chNum--;
                        break;
                    }
                    else if (ch == '*' || ch == '\n' || ch == '\r') {
                        // Line breaks and asterisks collapse into a single space so wrapped lines
                        // join.
                        if (oneLine.length() > 0 && oneLine.charAt(oneLine.length() - 1) != ' ') {
                            oneLine.append(' ');
                        }
                        continue;
                    } else if (token.equals("") && (ch == ' ' || ch == '\t')) {
                        token = oneLine.toString();
                        oneLine.setLength(0);
                    } else {
                        oneLine.append((char)ch);
                    }
                }

                // A tag with no following whitespace, such as "@private", uses the collected text
                // as its name.
                if (token.equals("")) {
                    token = oneLine.toString();
                }

            } else {
                bFirstChar = false;
                if (chNum < strval.length()) {
                    ch = strval.charAt(chNum);
                    if (ch == '\r' || ch == '\n' || ch == '*' ) {
                        if (oneLine.length() > 0 && oneLine.charAt(oneLine.length() - 1) != ' ') {
                            oneLine.append(' ');
                        }
                    }
                    else {
                        oneLine.append((char)ch);
                    }
                }
            }
        }

        // Flushes the final tag or description, which has no following @ to trigger it.
        if (token.length() > 0 || oneLine.toString().length() > 0) {
            processToken(token, oneLine.toString());
        }
    }

}
