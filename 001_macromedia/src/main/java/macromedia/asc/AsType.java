/*
 * Integer ids for the built-in types, with user classes numbered from kFirstUserClassType upward.
 * IsObjectOrUntyped is true for kNoType and for any id from kFirstClassType on, so Number (5) or a
 * user class (12) qualifies while Void (3) and kNotSetYetType (0) do not.
 */
package macromedia.asc;

/**
 * This is a class for holding type flags.
 *
 */

public class AsType
{
	public static final int kNotSetYetType = 0;
	public static final int kNoType = 1;
	public static final int kPackageLevelType = 2;
	public static final int kVoidType = 3;
	public static final int kFirstClassType = 4;
	public static final int kNumberType = 5;
	public static final int kStringType = 6;
	public static final int kBooleanType = 7;
	public static final int kFunctionType = 8;
	public static final int kObjectType = 9;
	public static final int kArrayType = 10;
	public static final int kFunctionArgumentsType = 11;
	public static final int kFirstUserClassType = 12;

	public static boolean IsObjectOrUntyped( int baseTypeId )
	{
		return baseTypeId == AsType.kNoType ||
			   baseTypeId >= AsType.kFirstClassType;
	}
}
