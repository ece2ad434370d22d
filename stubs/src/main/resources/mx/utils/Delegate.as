// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.utils.Delegate
{
	function Delegate(f:Function)
	{
	}

	static function create(obj:Object, func:Function):Function
	{
		return func;
	}
}
