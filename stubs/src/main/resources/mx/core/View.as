// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.core.View extends mx.core.UIComponent
{
	function applyProperties(target:Object, properties:Object):Void
	{
	}
}
