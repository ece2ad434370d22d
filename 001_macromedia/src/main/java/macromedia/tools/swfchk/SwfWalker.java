/*
 * Collects the tags a SWF decoder reports and, once decoding ends, turns them into the nested
 * containers a rule script reads. Header fields are stored as soon as the header arrives. Tags are
 * only buffered while parsing; finish then builds one container per tag in order, listing it under
 * "tags", linking init actions to their sprite, and naming exported definitions under "exports".
 * Working in order lets a tag reach an earlier tag's container through map, so finish must run
 * after every tag has been received.
 */
package macromedia.tools.swfchk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import macromedia.swf.Header;
import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.DefineTag;
import macromedia.swf.tags.DoAction;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.tags.ExportAssets;
import macromedia.swf.tags.FrameLabel;
import macromedia.tools.swfchk.rgs.AtomContainer;
import macromedia.tools.swfchk.rgs.IntegerValue;
import macromedia.tools.swfchk.rgs.Introspector;
import macromedia.tools.swfchk.rgs.StringValue;
import macromedia.util.Assert;

public class SwfWalker extends TagHandler
{
    final AtomContainer container;
    final AtomContainer tagsContainer;
    final AtomContainer exportsContainer;
    final AtomContainer headerContainer;
    final AtomContainer actionsContainer;
    File file;

    /**
     * tags keeps decoder order. map holds each tag's container under both its Integer position and
     * the Tag object itself.
     */
    ArrayList tags = new ArrayList();
    HashMap map = new HashMap();

    /**
     * The four sub-containers are put into the caller's container right away, so they exist even
     * if decoding fails before finish.
     */
    SwfWalker( File file, AtomContainer container )
    {
	this.file = file;
	this.container = container;
        tagsContainer = new AtomContainer();
	exportsContainer = new AtomContainer();
	headerContainer = new AtomContainer();
	actionsContainer = new AtomContainer();
	
	this.container.put( "tags", tagsContainer );
	this.container.put( "exports", exportsContainer );
	this.container.put( "header", headerContainer );
	this.container.put( "actions", actionsContainer );
    }

    public void any( Tag tag ) 
    {
	// Arrival order here becomes each tag's "tagnumber" in finish.
	tags.add( tag );
    }

    /**
     * Returns null for a tag that finish has not reached yet, such as one that comes later in the
     * list.
     */
    AtomContainer get( Tag t )
    { 
	return (AtomContainer) map.get( t );
    }
    
    public void setOffsetAndSize( int offset, int size )
    {
    }
    
    public void header( Header header )
    {
	headerContainer.put( "framecount", new IntegerValue( header.framecount ) );
        headerContainer.put( "length", new IntegerValue( (int)header.length ) );
	headerContainer.put( "width", new IntegerValue( header.size.getWidth() ) );
	headerContainer.put( "height", new IntegerValue( header.size.getHeight() ) );
	// "_header" exposes the whole header object through an Introspector, beyond the four copied
	// fields.
	headerContainer.put( "_header", new Introspector( header ) );
    }
       
    public void error( String s )
    {
	System.err.println( "error: " + s );
    }
    
    public void finish()
    {
	AtomContainer info = new AtomContainer();
	container.put( "info", info );
	info.put( "filename", new StringValue( file.getName(), false ) );
        info.put( "path", new StringValue( file.getAbsolutePath(), false ) );
        info.put( "modtime", new IntegerValue( (int)file.lastModified() ) );
		
	for( int index = 0; index < tags.size(); index++ ) {
	    Tag tag = (Tag)tags.get( index );
	    AtomContainer t = new AtomContainer();
	    map.put( new Integer(index), t );
	    map.put( tag, t );
	    
	    t.put( "tagnumber", new IntegerValue( index ) );
	    t.put( "_tag", new Introspector( tag ) );
	    t.put( "type", new StringValue( tag.getClass().getName(), false ) );
	    
	    // DoAction tags get only an action count and are not added to "actions".
	    if ( tag instanceof DoAction ) {
		t.put( "numactions", new IntegerValue( ((DoAction)tag).actionList.size() ) );
	    }
	    else if ( tag instanceof DoInitAction ) {
		// Links both ways: the init-action container points to its sprite's container, and the
		// sprite container gets an "actions" entry pointing back.
		AtomContainer sc = get( ((DoInitAction)tag).sprite );
		t.put( "sprite", sc );
		t.put( "numactions", new IntegerValue( ((DoInitAction)tag).actionList.size() ) );
		sc.put( "actions", t );
		actionsContainer.add( t );
	    }
	    else if ( tag instanceof DefineSprite ) {
		t.put( "framecount", new IntegerValue( ((DefineSprite)tag).framecount ) );
		t.put( "numtags", new IntegerValue( ((DefineSprite)tag).tagList.tags.size() ) );
	    }
	    else if ( tag instanceof FrameLabel ) {
		t.put( "label", new StringValue( ((FrameLabel)tag).label, false ) );
	    }
	    else if ( tag instanceof ExportAssets ) {
		// Only definitions already seen in tag order get a name and an export entry. Because
		// exportsContainer is keyed by name, a repeated name replaces the earlier entry's value.
		for ( Iterator i = ((ExportAssets)tag).exports.iterator(); i.hasNext(); ) {
		    DefineTag dt = (DefineTag) i.next();
		    AtomContainer et = get( dt );
		    if ( null != et ) {
			Assert.testAssertion( dt.name != null && dt.name != "" );
			et.put( "name", new StringValue( dt.name, false ) );
			exportsContainer.put( dt.name, et );
		    }
		}
	    }

	    // Every tag is appended whatever its type, so its position in tagsContainer equals its
	    // tagnumber.
	    tagsContainer.add( t );
	}
    }
}
