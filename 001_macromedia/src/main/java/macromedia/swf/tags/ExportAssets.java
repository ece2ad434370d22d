package macromedia.swf.tags;

import java.util.ArrayList;
import java.util.List;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * Exports characters under their names.
 */
public class ExportAssets extends Tag
{
    /** the exported DefineTags, each named by its name field */
    public List exports = new ArrayList();

    /**
     * Starts with an empty exports list; the DefineTags to export are added afterwards.
     */
    public ExportAssets()
    {
        super(TagValues.stagExportAssets);
    }

    public void visit(TagHandler h)
    {
        h.exportAssets(this);
    }
}
