package flex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
*  <p>
*  Repair zero sized entried in a SWC file that prevent import
*  of the SWC.</p>
*  <p>
*  You can skip the second argument in which case it will assume<br/>
*  the Macromedia default Flex components directory.</p>
*    
*/
public final class SwcRepairer 
{
	public static FileWriter log;
	
	/**
	 * Copies one entry into zos under the same name and modification time. The whole entry is read
	 * into memory first so that its size can be set before putNextEntry. Any exception is passed
	 * on as an IOException, so a failed entry stops the run before the input is replaced.
	 */
	public static void copyEntry(
	ZipFile zf, ZipEntry ze, ZipOutputStream zos)
	throws IOException
	{
			ZipEntry ze2;
			InputStream is;
		try 
		{
			is = zf.getInputStream(ze);
			int size = is.available();
			byte [] buf = new byte[size];
			int offset = 0;
			// A single read may return fewer bytes than asked for, so reading continues until the
			// buffer is full.
			while (offset < size) {
				int n = is.read(buf,offset,size-offset);
				offset += n;
			}
			ze2 = new ZipEntry(ze.getName());
			ze2.setSize(size);
			ze2.setTime(ze.getTime());
			zos.putNextEntry(ze2);
			zos.write(buf,0,size);
			zos.closeEntry();
			
		} catch (Exception e) {
			throw new IOException("could not copy " + ze.getName(), e);
		}
	}
	// Always returns false: a repaired entry has already been written, and an
	// entry with no good version anywhere is left out.
	public static boolean findGoodVersion(File[] list, ZipEntry ze, ZipOutputStream zos)
	throws IOException
	{
		ZipEntry ze2;	
		// The first file in the list that has an entry of the same name is used, and no later file
		// is searched.
		for (int i=0; i<list.length; i++) {
			System.err.println("   looking in " + list[i].getName());
			log.write("   looking in " + list[i].getName() + "\n");
			ZipFile zf = new ZipFile(list[i].getAbsolutePath());
			ze2 = zf.getEntry(ze.getName());
	
			if (ze2 != null) {
				copyEntry(zf, ze2, zos);
				System.err.println(ze.getName() + ": repaired");
				log.write(ze.getName() + ": repaired\n");
				break;
			}
		}
		return(false);
	}
	public static String dirName = "c:\\Program files\\Macromedia\\Flash MX 2004\\en\\First Run\\Components\\Flex Components" ;
	public static void main(String[] args) throws IOException
	{
		if (args.length == 0)
		{
					System.err.println("Usage: java flex.tools.SwfRepairer main.swc dependency-directory");
					System.err.println("       if dependency-directory not specified, assumes:");
					System.err.println("       " + dirName);
					System.exit(1);
		}
		ZipFile zf = new ZipFile(args[0]);
		if (zf == null)
		{
					System.err.println("first argument must be a SWC file");
					System.exit(1);
		}
		String fileName = args[0];
		// The name is uppercased only to find the extension regardless of case; the log name keeps
		// the original case. For example, "Lib.Swc" gives "Lib.log", and "lib" gives "lib.log".
		String tempFileName = fileName.toUpperCase();
		int i = tempFileName.lastIndexOf(".SWC");
		String logFileName;
		if (i != -1)
		{
			logFileName = fileName.substring(0,i);
		}
		else
		{
			logFileName = fileName;
		}
		logFileName = logFileName + ".log";
		log = new FileWriter(logFileName);	
			
					
		if (args.length > 1)
			dirName = args[1];
		File f = new File(dirName);
		File [] list; 		
		if (f.isDirectory())
			list = f.listFiles();
		else {
			list = new File[1];
			System.err.println("Second argument must be a directory");
			System.exit(1);
		}
		
		// Entries are written to a separate file, which replaces the input only after every entry
		// has been handled.
		tempFileName = args[0] + ".tmp.zip";
		FileOutputStream fos = new FileOutputStream(tempFileName);
		ZipOutputStream zos = new ZipOutputStream(fos);
		boolean copyIt;
		Enumeration en = zf.entries();
		while(en.hasMoreElements())
		{
			ZipEntry ze = (ZipEntry)en.nextElement();
			copyIt = true; 
			// Only entries whose recorded size is exactly 0 are repaired; all others are copied as
			// they are.
			if (ze.getSize() == 0) {
				System.err.println(ze.getName() + ": needs repair...");
				log.write(ze.getName() + ": needs repair...\n");
				copyIt = findGoodVersion(list, ze, zos);
			}
			if (copyIt)
			{
				System.err.println(ze.getName() + ": OK");
				log.write(ze.getName() + ": OK\n");					
				copyEntry(zf, ze, zos);
			}
		}
		
		// Both zips are closed before the input is deleted and the new file is renamed over it.
		zos.close();
		zf.close();
		File of = new File(args[0]);
		of.delete();
			
		File nf = new File(tempFileName);
		nf.renameTo(of);
		
		System.err.println("SWCRepair completed");			
		log.write("SWCRepair completed\n");
		log.close();

	}
}
