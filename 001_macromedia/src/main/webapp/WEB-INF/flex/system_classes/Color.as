intrinsic class Color
{
	function Color(target:Object);
	function getRGB():Number;
	function getTransform():Object;
	function setRGB(color:Number):Void;
	function setTransform(transform:Object):Void;
}
