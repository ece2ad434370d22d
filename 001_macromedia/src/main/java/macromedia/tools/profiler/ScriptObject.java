/*
 * Holds one object record that read builds from a DataInputStream: six big-endian ints in the
 * order id, allocation location, swf id, class name id, total size and variable count, followed by
 * that many ScriptVariable records. The constructor stores each value as given, and afterwards
 * only size changes among them, through adjustSize.
 */
package macromedia.tools.profiler;

import java.io.DataInputStream;
import java.io.IOException;

import macromedia.util.Assert;

public class ScriptObject 
{
	public ScriptObject(ScriptVariable[] variables, int objectId,
		int allocationLocation, int swfId, int classNameId,
		int size)
	{
		this.variables = variables;
		this.objectId = objectId;
		this.allocationLocation = allocationLocation;
		this.swfId = swfId;
		this.classNameId = classNameId;
		this.size = size;
	}	
 	
	
	public ScriptVariable[] getVariables()
	{
		return variables;
	}
	
	/**
	 * Subtracts rather than adds: size 100 after adjustSize(30) becomes 70, and a negative amount
	 * makes it grow.
	 */
	public void adjustSize(int byAmount)
	{
		size -= byAmount;
	}

	public int getObjectId()
	{
		return objectId;
	}
	
	public int getAllocationLocation()
	{
		return allocationLocation;
	}
	
	public int getSwfId()
	{
		return swfId;
	}
	
	public int getClassNameId()
	{
		return classNameId;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public static ScriptObject read(DataInputStream dis) throws IOException
	{
		ScriptObject so = null;
		ScriptVariable[] vars = null;
	
		int id = dis.readInt();	
		int allocationLocation = dis.readInt();
		int swfId = dis.readInt();
		int classNameId = dis.readInt();
		int totalSize = dis.readInt();
		int numVars = dis.readInt();
        // A negative count stops here, before it could reach the array allocation.
        Assert.testAssertion(numVars >= 0);

		vars = new ScriptVariable[numVars];
		
		int i = 0;
		while (i < numVars)
			vars[i++] = ScriptVariable.read(dis);
		
		so = new ScriptObject(vars, id, allocationLocation, swfId, classNameId, totalSize);
		
		return so;
	}
	
	private ScriptVariable[] variables;
	private int objectId;
	private int allocationLocation;
	private int swfId;
	private int classNameId;
	private int size;
	boolean delta = false;
}
