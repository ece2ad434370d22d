package macromedia.swf.tags;

import java.util.ArrayList;
import java.util.List;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * Imports characters, by name, from the movie at url.
 */
public class ImportAssets extends Tag
{
    /**
     * The movie the characters come from; the records name what to take from it.
     */
    public String url;
    /** the ImportRecords */
    public List importRecords = new ArrayList();

    public ImportAssets()
    {
        super(TagValues.stagImportAssets);
    }

    public void visit(TagHandler h)
    {
        h.importAssets(this);
    }
}
