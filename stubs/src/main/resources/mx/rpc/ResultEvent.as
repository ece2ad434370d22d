// Stand-in of the ActionScript framework class for the MXML compiler: the plainest declaration
// with the members the generated code uses.
dynamic class mx.rpc.ResultEvent
{
}
