// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.preloaders.Preloader
{
	function Preloader(displayClass:Function, app:MovieClip, color:Number, libs:Array, sizes:Array)
	{
	}

	function startLoading():Void
	{
	}
}
