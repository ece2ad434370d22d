/*
 * Names the supported math functions as string constants, and each instance pairs an operator code
 * with the number of arguments it takes.
 */
package macromedia.asc;

class MathFunc  {
    public static final String SIN    = "sin";
    public static final String COS	  = "cos";
    public static final String TAN	  = "tan";
    public static final String ATAN   = "atan";
    public static final String ASIN   = "asin";
    public static final String ACOS   = "acos";
    public static final String ATAN2  = "atan2";
    public static final String SQRT   = "sqrt";
    public static final String EXP	  = "exp";
    public static final String LOG    = "log";
    public static final String ABS    = "abs";
    public static final String MIN    = "min";
    public static final String MAX    = "max";
    public static final String FLOOR  = "floor";
    public static final String CEIL   = "ceil";
    public static final String ROUND  = "round";
    public static final String POW    = "pow";
    public static final String RANDOM = "random";

	public int oper;
	public int argCount;
	
	public MathFunc(int oper, int argCount) {
		this.oper = oper;
		this.argCount = argCount;
	}
}
