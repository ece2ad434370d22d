/*
 * Base of every script element. By default, executing an atom pushes it onto the VM stack, and
 * path and line record where it came from, with -1 meaning unknown.
 */
package macromedia.tools.swfchk.rgs;

import java.util.Iterator;

public class Atom
{
   public interface Container
   {
       Atom get( Atom key );
       void add( Atom val );
       void put( Atom key, Atom val );
       int size();
       Iterator iterator();
   }

   public interface Value
   {
       int integerValue();
       String stringValue();
   }
   
   public interface Call
   {
       Atom call( VM vm, Atom arg );
   }    

   public String path = null;
   public int line = -1;

   void execute(  VM vm ) 
   {
       vm.push( this );
   }
}
