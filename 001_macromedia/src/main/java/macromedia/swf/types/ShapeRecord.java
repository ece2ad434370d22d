package macromedia.swf.types;

/**
 * A style change or an edge of a shape.
 */
public abstract class ShapeRecord
{
}
