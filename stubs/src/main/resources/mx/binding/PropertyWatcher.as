// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.binding.PropertyWatcher
{
	function PropertyWatcher(propertyName:String, events:Object)
	{
	}

	function addChild(child:Object):Void
	{
	}

	function addListener(b:Object):Void
	{
	}

	function updateParent(parent:Object):Void
	{
	}
}
