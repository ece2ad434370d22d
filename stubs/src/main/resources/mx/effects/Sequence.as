// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.effects.Sequence extends mx.effects.Effect
{
	function Sequence(target:Object)
	{
		super(target);
	}
}
