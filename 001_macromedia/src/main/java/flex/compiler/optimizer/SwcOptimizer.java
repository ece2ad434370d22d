package flex.compiler.optimizer;

import flex.compiler.reflect.Component;
import flex.compiler.reflect.Definition;

import java.util.Iterator;
import java.util.List;

import macromedia.swf.Tag;
import macromedia.swf.TagValues;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.FrameLabel;
import macromedia.swf.tags.PlaceObject;

/**
 * This class is responsible for cleaning the .swc file
 *
 */
public class SwcOptimizer implements TagValues
{
	final static String ASSET_FRAME_LABEL = "assets";

	/**
	 * Optimize the .swc file
	 *
	 * @param component the component we are optimizing
	 */
	public static void optimize( Component component )
	{
		// Only the component's main sprite and its nested sprites are cleaned.
		SwcOptimizer opt = new SwcOptimizer();

		// find the main sprite
		Definition definition = component.getSprite();
		if ( definition != null )
		{
			// remove the asset frame from the main sprite
			DefineSprite sprite = (DefineSprite)definition.getTag();
			opt.cleanAssetFrames( sprite );
		}
	}

	/**
	 * Get the sprite and remove the graphic assets defined in the asset frame
	 *
	 * @param sprite the sprite we are cleaning up
	 */
	private void cleanAssetFrames( DefineSprite sprite )
	{
		// clean the children first
		Iterator references = sprite.getReferences();
		while( references.hasNext() )
		{
			Object ref = references.next();
			if( ref instanceof DefineSprite )
			{
				cleanAssetFrames( (DefineSprite)ref );
			}
		}

		boolean isAssetFrame = false;
		List tags = sprite.tagList.tags;

		// Frames count from 1 and only feed the log message.
		int frameNumber = 1;
		for( int index = 0; index < tags.size(); index++ )
		{
			Tag tag = (Tag) tags.get(index);

			switch (tag.code)
			{
				case stagShowFrame:
				{
					// make sure we aren't in the asset frame anymore!
					isAssetFrame = false;
					frameNumber++;
					break;
				}

				case stagFrameLabel:
				{
					// has the frame label "assets"?
					FrameLabel frameLabel = (FrameLabel)tag;
					if ( frameLabel.label != null && frameLabel.label.equals( ASSET_FRAME_LABEL ) )
					{
						// the following tags belong to the asset frame
						isAssetFrame = true;
						// The index steps back so the tag shifted into this slot is not skipped.
						tags.remove( index-- );
						String text = "cleaning assets (frame " + frameNumber + ") of " + sprite.name;
						System.out.println(text);	
					}
					break;
				}

				case stagPlaceObject2:
				{
					// strip the place object
					if ( isAssetFrame )
					{
						PlaceObject placeObject = (PlaceObject)tag;
						placeObject.setClipActions( null );
						placeObject.setCxform( null );
						placeObject.setMatrix( null );
						placeObject.setName( null );
					}
					break;
				}

				case stagDoAction:
				case 28: // RemoveObject2
				{
					// Actions and removals inside the asset frame are dropped outright.
					if ( isAssetFrame )
					{
						tags.remove( index-- );
					}
					break;
				}
			}
		}
	}
}
