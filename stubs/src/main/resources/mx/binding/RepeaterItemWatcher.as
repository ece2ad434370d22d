// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
class mx.binding.RepeaterItemWatcher extends mx.binding.PropertyWatcher
{
	function RepeaterItemWatcher(dataProviderWatcher:Object)
	{
		super(null, null);
	}
}
