// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.styles.StyleManager
{
	static function registerColorStyle(styleName:String):Void
	{
	}

	static function registerInheritingStyle(styleName:String):Void
	{
	}
}
