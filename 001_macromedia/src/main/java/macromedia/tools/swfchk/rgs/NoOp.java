/*
 * Does nothing when run; the parser emits it to carry a source path and line.
 */
package macromedia.tools.swfchk.rgs;

public class NoOp 
	extends Atom
{ 
		
		public void execute(VM frame) { }
        public String toString() { return "noop"; }
}
