// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.binding.BindingManager
{
	static function addBinding(document:Object, destString:String, b:mx.binding.Binding):Void
	{
	}

	static function addBindingTemplate(document:Object, destString:String, b:mx.binding.Binding):Void
	{
	}
}
