package macromedia.swf.types;

import macromedia.swf.TagHandler;
import macromedia.swf.tags.DefineTag;

/**
 * A character imported by name with ImportAssets. It has no tag of its own;
 * it stands for the imported character and takes its id.
 */
public class ImportRecord extends DefineTag
{
    public ImportRecord()
    {
        // The code is fixed; the record is never written as a tag of its own.
        super(57);
    }

    /**
     * Does nothing: the record is written inside its ImportAssets tag.
     */
    public void visit(TagHandler h)
    {
    }
}
