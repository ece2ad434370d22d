// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.validators.Validator
{
	var field:String;
	var listener:Object;

	static function _initForValidation(document:Object):Void
	{
	}

	static function _addValidator(document:Object, field:String, validator:mx.validators.Validator):Void
	{
	}

	static function _optimizeValidators(document:Object):Void
	{
	}

	function _init(document:Object, field:String, getter:Function, listener:Object, properties:Object):Void
	{
	}
}
