// Global variables and functions of the player, declared for the ActionScript 2.0 compiler.
intrinsic var _global:Object;
intrinsic var _root:MovieClip;
intrinsic var _level0:MovieClip;
intrinsic var Infinity:Number;
intrinsic var NaN:Number;
intrinsic function escape(value:String):String;
intrinsic function unescape(value:String):String;
intrinsic function isFinite(value:Object):Boolean;
intrinsic function isNaN(value:Object):Boolean;
intrinsic function parseFloat(value:String):Number;
intrinsic function parseInt(value:String, radix:Number):Number;
intrinsic function setInterval():Number;
intrinsic function clearInterval(id:Number):Void;
intrinsic function updateAfterEvent():Void;
intrinsic function ASSetPropFlags(target:Object, names:Object, setFlags:Number, clearFlags:Number):Void;
