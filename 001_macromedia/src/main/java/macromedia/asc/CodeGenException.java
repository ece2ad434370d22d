/*
 * IOException raised during code generation that also carries the source file name and line number
 * of the error.
 */
package macromedia.asc;

import java.io.IOException;

public class CodeGenException extends IOException
{
	private String fileName;
	private int lineNum;

	public CodeGenException(String errorMessage, String fileName, int lineNum)
	{
		super(errorMessage);
		this.fileName = fileName;
		this.lineNum = lineNum;
	}

	public String getFileName()
	{
		return fileName;
	}

	public int getLineNumber()
	{
		return lineNum;
	}
}
