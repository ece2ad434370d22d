// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.utils.XMLUtil
{
	static function createXML(text:String):XML
	{
		return new XML(text);
	}
}
