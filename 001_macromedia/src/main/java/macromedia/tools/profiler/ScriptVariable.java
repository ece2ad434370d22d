/*
 * Holds one variable record as read builds it: a single type byte followed by three big-endian
 * ints for data, size and name, in that order, which is the per-variable layout ScriptObject.read
 * consumes.
 */
package macromedia.tools.profiler;

import java.io.DataInputStream;
import java.io.IOException;

public class ScriptVariable 
{
	public ScriptVariable(byte type, int data, int size, int name)
	{
		this.name = name;
		this.type = type;
		this.data = data;
		this.size = size;
	}
	
	public byte getType()
	{
		return type;
	}
	
	public int getData()
	{
		return data;
	}

	public int getSize()
	{
		return size;
	}
	
	public int getName()
	{
		return name;
	}

	public static ScriptVariable read(DataInputStream dis) throws IOException
	{
		byte type = dis.readByte();
		int data = dis.readInt();
		int size = dis.readInt();
		int name = dis.readInt();
		return new ScriptVariable(type, data, size, name);
	}
	
    /**
     * Codes for the type byte; getType returns a byte, which compares directly against these int
     * values.
     */
    public static final int NUMBER      = 0;
    public static final int BOOLEAN     = 1;
    public static final int STRING      = 2;
    public static final int OBJECT      = 3;
    public static final int MOVIE_CLIP  = 4;
    public static final int NULL        = 5;
    public static final int UNDEFINED   = 6;
    
    private byte type;
    private int data;
    private int size;
    private int name;
}
