// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.effects.Effect
{
	var duration:Number;

	function Effect(target:Object)
	{
	}

	function addChild(child:mx.effects.Effect):Void
	{
	}
}
