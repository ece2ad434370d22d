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
    
    boolean EVAL_TARGET_BEHAVIOR = false;
}
