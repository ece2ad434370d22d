package macromedia.asc;

/**
 * General ifdefs that aren't customizable can go here.
 *
 */ 
public interface Ifdef
{

	/**
	 * Interface fields are implicitly static final, so code guarded by a false flag compiles away.
	 */
	boolean STRICT_VARIABLE_DECLARATION = false;

	boolean USE_OLD_AS2_STORE = false;
    
    boolean FIX_54078 = true;

    boolean FIX_61672 = true;
    
    boolean FIX_61676 = true;
                                
    boolean FIX_76601 = true;
    boolean EVAL_TARGET_BEHAVIOR = false;
}
