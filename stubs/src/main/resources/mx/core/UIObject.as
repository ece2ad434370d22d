// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.core.UIObject extends MovieClip
{
	var styleName:Object;
	var width:Number;
	var height:Number;
	var __document:Object;
	var __documentDescriptor:Object;

	function init():Void
	{
	}

	function addEventListener(event:String, handler:Object):Void
	{
	}
}
