/*
 * Runtime error for script problems that carries the source path and line; callers pass -1 or 0
 * when no position is known.
 */
package macromedia.tools.swfchk.rgs;

// an RGS exception
public class Kaboom 
	extends RuntimeException
{ 
		
		public Kaboom(String message, String path, int line) 
		{ 
			super(message); 
			this.path = path;
			this.line = line;
		}
		
  		public String getFilename() 
  		{ 
  			return path;
  		}
			 
		public int getLine() 
		{ 
			return line;
		}
		
  		private final String path;
  		private final int line;
}
