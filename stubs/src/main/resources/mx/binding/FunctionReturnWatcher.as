// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.binding.FunctionReturnWatcher extends mx.binding.PropertyWatcher
{
	var parentWatcher:Object;

	function FunctionReturnWatcher(functionName:String, document:Object, parameterFunction:Function, events:Object)
	{
		super(functionName, events);
	}
}
