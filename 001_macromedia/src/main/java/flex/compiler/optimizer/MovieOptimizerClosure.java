/*
 * An empty package-private class with no members.
 */
package flex.compiler.optimizer;

class MovieOptimizerClosure
{
}
