// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.services.DataType
{
	static var ANY_TYPE:Object;

	function DataType(name:String, type:Object, kind:String)
	{
	}
}
