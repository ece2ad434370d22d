// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.effects.EffectManager
{
	static function registerCustomEffect(name:String, factory:Function):String
	{
		return name;
	}
}
