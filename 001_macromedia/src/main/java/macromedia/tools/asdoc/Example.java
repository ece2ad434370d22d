/*
 * Turns one example source file into an XML <example> element. writeXML first calls
 * generateHtmlCode, which reads the file found by joining codeFilePath with the relative path and
 * escapes markup characters line by line. When includeSwf is set, it also derives a companion .swf
 * path. setCodeFilePath must be called before writeXML, because the file location is built from
 * that value.
 */
package macromedia.tools.asdoc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;

import macromedia.util.StringUtils;

public class Example extends Documentable
{
	private String exampleFileRelPath;
	private boolean includeSwf; 
	private String codeFilePath;
	private StringBuffer exampleCode;
	private StringBuffer exampleSwf;

	Example(String exampleFileRelPath,
		boolean includeSwf) {
		this.exampleFileRelPath = exampleFileRelPath;
		this.includeSwf = includeSwf;
	}

	public void writeXML(Writer writer)
		throws IOException
	{
		generateHtmlCode();
		StringBuffer buff = new StringBuffer(2048);

		// Keeps only the text after the last '/'. For example, "examples/Button.mxml" gives
		// "Button.mxml", and a path with no '/' is kept whole because lastIndexOf returns -1 and
		// the substring starts at 0.
		String exampleFileName =
			exampleFileRelPath.substring(
				exampleFileRelPath.lastIndexOf('/') + 1);

		buff.append(indentString()).append(
			"<example " +
			" examplefilename=\"").append(exampleFileName).append("\"").
			append(">");
		m_indent++;
		// The cast selects append(Object), so the buffer's text is appended. xml:space="preserve"
		// keeps the escaped source's indentation and line breaks.
		buff.append(indentString()).append(
			"<codepart xml:space=\"preserve\">").append((Object) exampleCode).append(
				"</codepart>\r\n");
		if (includeSwf)
			buff.append(indentString()).append("<swfpart file='").append(
					(Object) exampleSwf).append("'/>\r\n");

		m_indent--;
		buff.append(indentString()).append("</example>\r\n");
		writer.write(buff.toString());
	}

	public void setCodeFilePath(String filePath)
	{
		this.codeFilePath = filePath;
	}

	public void generateHtmlCode()
		throws IOException
	{
		readNstoreExampleFile();
		if (includeSwf)
			generateSwfCode();
	}

	private void generateSwfCode()
	{
		// The .swf is expected beside the example source. For example, "examples/Button.mxml"
		// becomes "examples/Button.swf".
		String swfFileRelPath =
			StringUtils.substitute(exampleFileRelPath, ".mxml", ".swf");
		exampleSwf = new StringBuffer();
		exampleSwf.append(swfFileRelPath);
	}

	private void readNstoreExampleFile()
		throws IOException
	{
		try {
			String fileNameWithPath =
				new StringBuffer().append(codeFilePath).append(File.separator).
				append(
					exampleFileRelPath).toString();
			BufferedReader bReader =
				new BufferedReader(new FileReader(fileNameWithPath));
			String line = new String();
			exampleCode = new StringBuffer();
			// readLine strips each terminator and makeChanges adds "\r\n" back, so the stored code
			// always uses CRLF line endings whatever the file used.
			while ((line = bReader.readLine()) != null) {
				String modifiedLine = makeChanges(line);
				exampleCode.append(modifiedLine);
			}
			bReader.close();
		} catch (IOException e) {
			System.out.println(
				new StringBuffer().append(
					"An error occurred while reading the " +
					"example code from file ").append(
					exampleFileRelPath).toString());
			System.out.println(
				new StringBuffer().append(
					"The exception is :").append(e).toString());
			throw e;
		}
	}

	private String makeChanges(String modifiedLine)
	{
		// '&' is escaped first, so the entities that follow keep their own '&'; quotes pass
		// through unchanged.
		modifiedLine = StringUtils.substitute(modifiedLine, "&", "&amp;");
		modifiedLine = StringUtils.substitute(modifiedLine, "<", "&lt;");
		modifiedLine = StringUtils.substitute(modifiedLine, ">", "&gt;");
		return new StringBuffer().append(modifiedLine).append("\r\n").toString();
	}

}
