intrinsic dynamic class TextField
{
	var _alpha:Number;
	var autoSize:Object;
	var background:Boolean;
	var backgroundColor:Number;
	var border:Boolean;
	var borderColor:Number;
	var bottomScroll:Number;
	var condenseWhite:Boolean;
	var embedFonts:Boolean;
	var _height:Number;
	var html:Boolean;
	var htmlText:String;
	var length:Number;
	var maxChars:Number;
	var maxscroll:Number;
	var multiline:Boolean;
	var _name:String;
	var _parent:MovieClip;
	var password:Boolean;
	var restrict:String;
	var scroll:Number;
	var selectable:Boolean;
	var tabEnabled:Boolean;
	var tabIndex:Number;
	var text:String;
	var textColor:Number;
	var textHeight:Number;
	var textWidth:Number;
	var type:String;
	var variable:String;
	var _visible:Boolean;
	var _width:Number;
	var wordWrap:Boolean;
	var _x:Number;
	var _y:Number;

	function getDepth():Number;
	function getTextFormat(beginIndex:Number, endIndex:Number):Object;
	function removeTextField():Void;
	function replaceSel(text:String):Void;
	function setNewTextFormat(format:Object):Void;
	function setTextFormat():Void;
}
