// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
[Event("click")]
class mx.controls.Button extends mx.core.UIComponent
{
	[Inspectable]
	var label:String;
}
