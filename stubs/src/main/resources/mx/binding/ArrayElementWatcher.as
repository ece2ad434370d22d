// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.binding.ArrayElementWatcher extends mx.binding.PropertyWatcher
{
	var arrayWatcher:Object;

	function ArrayElementWatcher(document:Object, accessorFunc:Function)
	{
		super(null, null);
	}
}
