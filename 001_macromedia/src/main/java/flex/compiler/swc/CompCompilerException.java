package flex.compiler.swc;

/**
 * Exception for CompCompiler
 * 
 * @exclude
 * 
 */
@SuppressWarnings("serial")
class CompCompilerException extends Exception 
{
	/**
	 * Its message is printed as "Error: ..." by CompCompiler.main, without a stack trace.
	 */
	CompCompilerException(String msg)
	{
		super(msg);
	}
}
