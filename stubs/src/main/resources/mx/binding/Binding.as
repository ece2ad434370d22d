// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.binding.Binding
{
	static var noUndefined:Boolean;

	function Binding(document:Object, srcFunc:Function, destFunc:Function, destString:String)
	{
	}
}
