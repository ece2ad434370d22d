/*
 * Abstract class with no members: it declares no fields or methods.
 */
package flex.compiler.linker;

public abstract class LeafLoader
{
}
