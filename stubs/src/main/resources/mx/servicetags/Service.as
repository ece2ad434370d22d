// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
dynamic class mx.servicetags.Service
{
	function Service(url:String, wsdl:String, log:Object, proxyUrl:String, document:Object, direct:Object,
					 service:String, port:String, makeObjectsBindable:Object, useProxy:Boolean)
	{
	}
}
