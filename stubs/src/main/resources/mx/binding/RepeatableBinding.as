// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.binding.RepeatableBinding extends mx.binding.Binding
{
	function RepeatableBinding(document:Object, srcFunc:Function, destFunc:Function, destString:String)
	{
		super(document, srcFunc, destFunc, destString);
	}
}
