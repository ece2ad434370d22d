/*
 * Folds constant expressions and simplifies an ActionScript syntax tree, and rewrites mouse events
 * that carry the custom flag into clip events. The public optimize records the target version,
 * then the private recursive optimize walks the tree bottom-up and hands each node to a helper
 * chosen by node type. Each helper returns a replacement node, or null to keep the node. Because
 * children are rewritten before their parent, grouping nodes are already gone and inner operators
 * already folded when the parent is examined, so (2+3)*4 first becomes 5*4 and then 20. Helpers
 * read operands through Constant objects built with the stored version, and static lookup tables
 * supply the Math, Number and Key properties and the Math functions.
 */
package macromedia.asc;

import java.util.HashMap;
import java.util.Map;

import macromedia.util.Assert;
import macromedia.util.Trace;

public final class AsOptimizer
{	
	/**
	 * Maps a property name to its Double value for Math["PI"]-style reads; HashMap.get matches
	 * names exactly, so case matters here.
	 */
	private static final Map m_MathPropertyMap;
	/**
	 * Number property values; the infinities and NaN come from FlashMathUtil rather than from the
	 * Double constants.
	 */
	private static final Map m_NumberPropertyMap;
	/**
	 * Key names mapped to numeric codes, so a read such as Key.ENTER folds into a plain number.
	 */
	private static final Map m_KeyPropertyMap;
	/**
	 * Maps a function name to a FlashMathUtil object; optimizeMathFunction dispatches on whether
	 * that object is a UnaryFunction or a BinaryFunction.
	 */
	private static final Map m_MathFunctionMap;

	static 
	{
		m_MathPropertyMap = new HashMap();
		m_MathPropertyMap.put( "E", new Double( Math.E ) );
		m_MathPropertyMap.put( "LN10", new Double( 2.302585092994046 ) );
		m_MathPropertyMap.put( "LN2", new Double( 0.6931471805599453 ) );
		m_MathPropertyMap.put( "LOG10E", new Double( 0.4342944819032518 ) );
		m_MathPropertyMap.put( "LOG2E", new Double( 1.4426950408889634 ) );
		m_MathPropertyMap.put( "PI", new Double( Math.PI ) );
		m_MathPropertyMap.put( "SQRT1_2", new Double( 0.7071067811865476 ) );
		m_MathPropertyMap.put( "SQRT2", new Double( 1.4142135623730951 ) );

		m_NumberPropertyMap = new HashMap();
		m_NumberPropertyMap.put( "MIN_VALUE", new Double( Double.MIN_VALUE ) );
		m_NumberPropertyMap.put( "MAX_VALUE", new Double( Double.MAX_VALUE ) );
		m_NumberPropertyMap.put( "POSITIVE_INFINITY", new Double( FlashMathUtil.flashInf() ) );
		m_NumberPropertyMap.put( "NEGATIVE_INFINITY", new Double( -FlashMathUtil.flashInf() ) );
		m_NumberPropertyMap.put( "NaN", new Double( FlashMathUtil.flashNaN() ) );

		m_KeyPropertyMap = new HashMap();
		m_KeyPropertyMap.put( "ALT", new Double( 18 ) );
		m_KeyPropertyMap.put( "ENTER", new Double( 13 ) );
		m_KeyPropertyMap.put( "SPACE", new Double( 32 ) );
		m_KeyPropertyMap.put( "UP", new Double( 38 ) );
		m_KeyPropertyMap.put( "DOWN", new Double( 40 ) );
		m_KeyPropertyMap.put( "LEFT", new Double( 37 ) );
		m_KeyPropertyMap.put( "RIGHT", new Double( 39 ) );
		m_KeyPropertyMap.put( "PGUP", new Double( 33 ) );
		m_KeyPropertyMap.put( "PGDN", new Double( 34 ) );
		m_KeyPropertyMap.put( "HOME", new Double( 36 ) );
		m_KeyPropertyMap.put( "END", new Double( 35 ) );
		m_KeyPropertyMap.put( "TAB", new Double( 9 ) );
		m_KeyPropertyMap.put( "CONTROL", new Double( 17 ) );
		m_KeyPropertyMap.put( "SHIFT", new Double( 16 ) );
		m_KeyPropertyMap.put( "ESCAPE", new Double( 27 ) );
		m_KeyPropertyMap.put( "INSERT", new Double( 45 ) );
		m_KeyPropertyMap.put( "DELETEKEY", new Double( 46 ) );
		m_KeyPropertyMap.put( "BACKSPACE", new Double( 8 ) );
		m_KeyPropertyMap.put( "CAPSLOCK", new Double( 20 ) );

		m_MathFunctionMap = new HashMap();
		// If a constructor throws, the entries put before it stay and the rest are absent, so
		// calls to those functions are simply left unfolded; the stack trace is printed only when
		// Trace.error is set.
		try
		{
			m_MathFunctionMap.put( "sin", new FlashMathUtil.FlashSin() );
			m_MathFunctionMap.put( "cos", new FlashMathUtil.FlashCos() );
			m_MathFunctionMap.put( "tan", new FlashMathUtil.FlashTan() );
			m_MathFunctionMap.put( "atan", new FlashMathUtil.FlashAtan() );
			m_MathFunctionMap.put( "asin", new FlashMathUtil.FlashAsin() );
			m_MathFunctionMap.put( "acos", new FlashMathUtil.FlashAcos() );
			m_MathFunctionMap.put( "atan2", new FlashMathUtil.FlashAtan2() );
			m_MathFunctionMap.put( "sqrt", new FlashMathUtil.FlashSqrt() );
			m_MathFunctionMap.put( "exp", new FlashMathUtil.FlashExp() );
			m_MathFunctionMap.put( "log", new FlashMathUtil.FlashLog() );
			m_MathFunctionMap.put( "abs", new FlashMathUtil.FlashAbs() );
			m_MathFunctionMap.put( "min", new FlashMathUtil.FlashMin() );
			m_MathFunctionMap.put( "max", new FlashMathUtil.FlashMax() );
			m_MathFunctionMap.put( "round", new FlashMathUtil.FlashRound() );
			m_MathFunctionMap.put( "pow", new FlashMathUtil.FlashPow() );
			m_MathFunctionMap.put( "floor", new FlashMathUtil.FlashFloor() );
			m_MathFunctionMap.put( "ceil", new FlashMathUtil.FlashCeil() );
		}
		catch ( Exception e )
		{
			if ( Trace.error )
	    	{
	    		e.printStackTrace();
	    	}
		}
	}

	/**
	 * Set by the public optimize on each call and passed to every Constant built here; at 5 and
	 * above, string concatenation, string comparison and undefined results for NaN comparisons are
	 * enabled.
	 */
	private int m_version;

	// wrap the body of an event handler with flag 0x100 into a function and a clip event of kind 1
    AsNode optimizeOnMouseEvent( AsOnMouseEvent node )
    {
    AsNode eventNode;
    AsString eventStr;
    AsList body, args;
    AsFunction func;
    int flags = node.getEventFlags();

    	if( ( flags & AsOnMouseEvent.kEventCustom ) != 0 )
    	{
    		String eventName = node.getEventName();
    	
    		// The original body moves into a new function named "__f_" plus the event name, with
    		// one parameter eventObj typed as Object; the event node is appended after that
    		// declaration inside the new body.
    		body = node.getBody();
    		AsList newBody = new AsList();
    		eventStr = new AsString( "__f_" + eventName );
    		args = new AsList();
    		AsString eventParam = new AsString( "eventObj" );
    		eventParam.setType( AsType.kObjectType, "Object" );		
    		args.append(eventParam);

    		func = new AsFunction( eventStr, args, body );
    		newBody.append( func );
    		
    		// add call;
			eventNode = node.getEventNode();
			newBody.append( eventNode );	    		
    		
    		return new AsOnClipEvent( 1, newBody );
    	}
    	
    	// Without the custom flag the same node comes back non-null, so the caller sets it back in
    	// place and copies the child's own usage and debug info onto it.
    	return node;
    }

	/**
	 * Entry point; m_version must be stored before the walk because every helper building a
	 * Constant reads it. A null result means the root itself was not replaced, so the original
	 * root is returned.
	 */
	public AsNode optimize( AsNode root, int version )
	{
		m_version = version;
		AsNode newRoot = optimize( root );

		if ( newRoot != null )
		{
			root = newRoot;
		}

		return root;
	}

	/**
	 * Searches for "}" starting at the "{" position, so it is true only when a "}" comes after a
	 * "{": "a{b}" is true, while "}{" and "{" alone are false.
	 */
	static boolean isGeneratorString( String input )
	{
		boolean found = false;

		int index = input.indexOf( "{" );

		if ( index >= 0 )
		{
			// found left-curly, does it have a right one too?
			index = input.indexOf( "}", index );

			if ( index >= 0 )
			{
				found = true;
			}
		}

		return found;
	}

	/**
	 * Builds a new Constant on each call; callers check isConst first, so the conversion is
	 * applied only to known constants.
	 */
	private String constString( AsNode node )
	{
		Constant value = new Constant( node, m_version );

		return value.toString();
	}

	private double constNumber( AsNode node )
	{
		Constant value = new Constant( node, m_version );

		return value.toNumber();
	}

	/**
	 * Wraps the node in a Constant under the current version and tests its type against
	 * Constant.kNothing.
	 */
	private boolean isConst( AsNode node )
	{
		Constant value = new Constant( node, m_version );

		// type 4 marks a value that is not a known constant
		return value.getType() != Constant.kNothing;
	}

	/**
	 * Folds a substring call only when it is not multibyte and the string, index and optional
	 * count are all constants; any other case returns null and keeps the call.
	 */
	private AsNode optimizeSubstring( AsSubstring node )
	{
		if ( node.getMultibyte() )
		{
			return null;
		}

		if ( !isConst( node.getString() ) )
		{
			return null;
		}

		if ( !isConst( node.getIndex() ) )
		{
			return null;
		}

		int count = -1;	// -1 used to mean "rest of string"

		if ( node.getCount() != null )
		{
			if ( !isConst( node.getCount() ) )
			{
				return null;
			}

			count = (int)constNumber( node.getCount() );
		}

		// The int cast truncates a fractional index toward zero, for example 2.9 becomes 2.
		int index = (int)constNumber( node.getIndex() );

		String text = constString( node.getString() );

		int len = text.length();

		// the index is 1-based; clamp it to the string bounds
		if ( --index < 0 )
		{
			index = 0;
		}
		else if ( index > len )
		{
			index = len;
		}

		// Worked example: "hello" with index 2 and count 3 gives index 1, count 3 fits within
		// 5-1=4, so substring(1,4) is "ell". Index 0 becomes -1 and is raised to 0; index 10
		// becomes 9, is clamped to 5, count becomes 0, and the result is "".
		if ( count < 0 || count > len - index )
		{
			count = len - index;
		}

		text = text.substring( index, index + count );

		return new AsString( text );
	}

	/**
	 * Folds an operator node whose operands are constants into a number, string, boolean or
	 * undefined node, and returns null when any required operand is not constant.
	 */
	private AsNode optimizeOper( AsOper node )
	{
 		// detect !!x and -(-x)
		if ( node.getOperator() == AsOper.kNotOp && node.getExpr1() instanceof AsOper )
		{
			// This rewrite does not require x to be constant, so !!x yields the node x itself
			// rather than a boolean form of it.
			AsOper child = (AsOper)node.getExpr1();

			if ( child.getOperator() == AsOper.kNotOp )
			{
				return child.getExpr1();
			}
		}

		if ( node.getOperator() == AsOper.kNegateOp && node.getExpr1() instanceof AsOper )
		{
			AsOper child = (AsOper)node.getExpr1();

			if ( child.getOperator() == AsOper.kNegateOp )
			{
				return child.getExpr1();
			}
		}

		// getExpr2 is null for unary operators; value2 is built anyway but is checked only when a
		// second operand exists.
		Constant value1 = new Constant( node.getExpr1(), m_version );
		Constant value2 = new Constant( node.getExpr2(), m_version );

		if ( !value1.isConstant() )
		{
			return null;
		}

		if ( node.getExpr2() != null )
		{
			if ( !value2.isConstant() )
			{
				return null;
			}
		}

		// Force same types for equality
		if ( ( AsOper.kEqualsOp == node.getOperator() ||
			   AsOper.kCEqualsOp == node.getOperator() ) &&
			 ( value1.getType() != value2.getType() ) )
		{
			// A string or boolean facing the other kind turns both sides into numbers, and a
			// string or boolean facing a number turns only that side into a number, so "5" == 5
			// compares 5 with 5. Other type pairs keep their types.
			int value1Type = value1.getType();
			int value2Type = value2.getType();

			if ( Constant.kString == value1Type && Constant.kBoolean == value2Type )
			{
				value1.changeToNumberType();
				value2.changeToNumberType();
			}

			if ( Constant.kString == value1Type && Constant.kNumber == value2Type )
			{
				value1.changeToNumberType();
			}

			if ( Constant.kBoolean == value1Type && Constant.kString == value2Type )
			{
				value1.changeToNumberType();
				value2.changeToNumberType();
			}

			if ( Constant.kBoolean == value1Type && Constant.kNumber == value2Type )
			{
				value1.changeToNumberType();
			}

			if ( Constant.kNumber == value1Type && Constant.kString == value2Type )
			{
				value2.changeToNumberType();
			}

			if ( Constant.kNumber == value1Type && Constant.kBoolean == value2Type )
			{
				value2.changeToNumberType();
			}
		}

			// Evaluated only after the coercion above. doString needs either side to be a string,
			// while doStringRelational needs both. Below version 5 both are false, so + adds two
			// strings as numbers and every comparison is numeric.
			boolean doString = m_version >= 5 && ( value1.isString() || value2.isString() );
    		boolean doStringRelational = m_version >= 5 && ( value1.isString() && value2.isString() );

			switch ( node.getOperator() )
			{
				case AsOper.kAddOp:	// addition or concatenation
						if ( doString )
						{
							// At version 5 and above, "a" + 1 concatenates the string forms into a
							// single string node.
							return new AsString( value1.toString() + value2.toString() );
						}
						else
						{
							return newAsNumber( value1.toNumber() + value2.toNumber() );
						}

				case AsOper.kSubtractOp:	// subtraction
						return newAsNumber( value1.toNumber() - value2.toNumber() );

				case AsOper.kMultiplyOp:	// multiplication
						return newAsNumber( value1.toNumber() * value2.toNumber() );

				case AsOper.kDivideOp:	// division
						return newAsNumber( FlashMathUtil.flashDiv( value1.toNumber(), value2.toNumber() ) );

				case AsOper.kModuloOp:	// modulo
						return newAsNumber( FlashMathUtil.flashMod( value1.toNumber(), value2.toNumber() ) );

				case AsOper.kNegateOp:	// unary minus
						return newAsNumber( -value1.toNumber() );

				case AsOper.kEqualsOp:	// equality
				case AsOper.kCEqualsOp:
						if ( doString )
						{
							// compareTo orders strings by UTF-16 code units; only whether the
							// result is zero matters here.
							int wcscmpResult = value1.toString().compareTo( 
														value2.toString() );
							return newAsBool( wcscmpResult == 0 ? true : false );
						}
						else
						{
							return newAsBool( FlashMathUtil.flashNumEquals( 
										value1.toNumber(), value2.toNumber() ) );
						}

				case AsOper.kNotEqualsOp:	// inequality
				case AsOper.kCNotEqualsOp:
						if ( doString )
						{
							int wcscmpResult = value1.toString().compareTo( 
														value2.toString() );
							return newAsBool( wcscmpResult != 0 );
						}
						else
						{
							return newAsBool( !FlashMathUtil.flashNumEquals( 
										value1.toNumber(), value2.toNumber() ) );
						}

				case AsOper.kLessOp:	// less than
				{
					if ( doStringRelational )
					{
						int wcscmpResult = value1.toString().compareTo( 
													value2.toString() );
						return newAsBool( wcscmpResult < 0 );
					}
					else
					{
						double num1 = value1.toNumber();
						double num2 = value2.toNumber();

						// At version 5 and above, a NaN on either side folds to undefined; below 5
						// the Java comparison with NaN simply gives false.
						if ( m_version >= 5 && 
							 ( FlashMathUtil.flashIsNaN( num1 ) || 
							   FlashMathUtil.flashIsNaN( num2 ) ) )
						{
							return new AsConstant( AsConstant.kUndefined );
						}

						return newAsBool( num1 < num2 );
					}
				}

				case AsOper.kGreaterOp:	// greater than
				{
					if ( doStringRelational )
					{
						int wcscmpResult = value1.toString().compareTo( 
													value2.toString() );
						return newAsBool( wcscmpResult > 0 );
					}
					else
					{
						double num1 = value1.toNumber();
						double num2 = value2.toNumber();

						if ( m_version >= 5 && 
							 ( FlashMathUtil.flashIsNaN( num1 ) || 
							   FlashMathUtil.flashIsNaN( num2 ) ) )
						{
							return new AsConstant( AsConstant.kUndefined );
						}

						return newAsBool( num1 > num2 );
					}
				}

				case AsOper.kLessEqualsOp:	// less or equal
				{
					if ( doStringRelational )
					{
						int wcscmpResult = value1.toString().compareTo( 
													value2.toString() );
						return newAsBool( wcscmpResult <= 0 );
					}
					else
					{
						double num1 = value1.toNumber();
						double num2 = value2.toNumber();

						if ( m_version >= 5 && 
							 ( FlashMathUtil.flashIsNaN( num1 ) || 
							   FlashMathUtil.flashIsNaN( num2 ) ) )
						{
							return new AsConstant( AsConstant.kUndefined );
						}

						return newAsBool( num1 <= num2 );
					}
				}

				case AsOper.kGreaterEqualsOp:	// greater or equal
				{
					if ( doStringRelational )
					{
						int wcscmpResult = value1.toString().compareTo( 
													value2.toString() );
						return newAsBool( wcscmpResult >= 0 );
					}
					else
					{
						double num1 = value1.toNumber();
						double num2 = value2.toNumber();

						if ( m_version >= 5 && 
							 ( FlashMathUtil.flashIsNaN( num1 ) || 
							   FlashMathUtil.flashIsNaN( num2 ) ) )
						{
							return new AsConstant( AsConstant.kUndefined );
						}

						return newAsBool( num1 >= num2 );
					}				
				}

				case AsOper.kAndOp:	// logical and
						return newAsBool( value1.toBoolean() && value2.toBoolean() );

				case AsOper.kCAndOp:
						// Returns one of the original operand nodes rather than a boolean: a true
						// first operand yields the second operand's node, and a false one yields
						// the first.
						return value1.toBoolean() ? node.getExpr2() : node.getExpr1();

				case AsOper.kOrOp:	// logical or
						return newAsBool( value1.toBoolean() || value2.toBoolean() );

				case AsOper.kCOrOp:
						// Mirror of the case above: a true first operand is itself the result,
						// otherwise the second operand's node is returned.
						return value1.toBoolean() ? node.getExpr1() : node.getExpr2();

				case AsOper.kNotOp:	// logical not
				case AsOper.kCNotOp:
						return newAsBool( !value1.toBoolean() );

				case AsOper.kStringEqualsOp:	// string equality
						// Equal strings are the only case where equals is true, so this matches a
						// compareTo result of zero.
						return newAsBool( value1.toString().equals( 
													value2.toString() ) );

				case AsOper.kStringAddOp:	// string concatenation
						return new AsString( value1.toString() + 
															value2.toString() );

				case AsOper.kStringNotEqualsOp:	// string inequality
				{
					int wcscmpResult = value1.toString().compareTo( 
												value2.toString() );
					return newAsBool( wcscmpResult != 0 );
				}

				case AsOper.kStringLessOp:
				{
					int wcscmpResult = value1.toString().compareTo( 
												value2.toString() );
					return newAsBool( wcscmpResult < 0 );
				}

				case AsOper.kStringGreaterOp:
				{
					int wcscmpResult = value1.toString().compareTo( 
												value2.toString() );
					return newAsBool( wcscmpResult > 0 );
				}

				case AsOper.kStringLessEqualsOp:
				{
					int wcscmpResult = value1.toString().compareTo( 
												value2.toString() );
					return newAsBool( wcscmpResult <= 0 );
				}

				case AsOper.kStringGreaterEqualsOp:
				{
					int wcscmpResult = value1.toString().compareTo( 
												value2.toString() );
					return newAsBool( wcscmpResult >= 0 );
				}

				case AsOper.kBitAndOp:	// bitwise and
					// The bitwise cases work on the toInt values of the operands.
					return newAsNumber( value1.toInt() & value2.toInt() );
					
				case AsOper.kBitOrOp:	// bitwise or
					return newAsNumber( value1.toInt() | value2.toInt() );
					
				case AsOper.kBitXorOp:	// bitwise xor
					return newAsNumber( value1.toInt() ^ value2.toInt() );

				case AsOper.kBitComplementOp:	// bitwise not
					return newAsNumber( ~value1.toInt() );
					
				case AsOper.kBitLShiftOp:	// shift left
					// Only the low five bits of the shift count are used, so 1 << 33 shifts by 1
					// and gives 2.
					return newAsNumber( value1.toInt() << ( value2.toInt() & 0x1f ) );
					
				case AsOper.kBitRShiftOp:	// shift right
					return newAsNumber( value1.toInt() >> ( value2.toInt() & 0x1f ) );

				case AsOper.kBitURShiftOp:	// unsigned shift right
					// Masking with 0xffffffffL reads the 32 bits as unsigned: -8 becomes
					// 4294967288, and >>> 1 gives 2147483644. The value stays positive because the
					// expression is a long.
					return newAsNumber( ( value1.toInt() & 0xffffffffL ) >>> ( value2.toInt() & 0x1f ) );

				case AsOper.kIntOp:	// integer conversion
					// toInt truncates toward zero and wraps into 32 bits, e.g. -2.7 gives -2.
					return newAsNumber( value1.toInt() );
					
				case AsOper.kUnaryPlusOp:	// number conversion
					return newAsNumber( value1.toNumber() );
			}
		
		// Any operator without a case in the switch leaves the node unchanged.
		return null;
	}

	// Called for "hello.length"
	private AsNode optimizeStringLength( AsStringLength node )
	{
		// "hello".length folds to 5 through constString; multibyte nodes and non-constant operands
		// are left as they are.
		if ( node.getMultibyte() )
		{
			return null;
		}

		if ( !isConst( node.getExpr() ) )
		{
			return null;
		}

		return new AsNumber( constString( node.getExpr() ).length() );
	}

	private static AsNode optimizeGroup( AsGroup node )
	{
		// When the inner expression is non-null, the group is replaced by it during the parent's
		// child pass, so parent helpers see the bare operand.
		return node.getExpr();
	}

	private AsNode optimizeCharToAscii( AsCharToAscii node )
	{
		if ( node.getMultibyte() )
		{
			return null;
		}

		if ( !isConst( node.getExpr() ) )
		{
			return null;
		}

		String text = constString( node.getExpr() );

		// Takes the first char of the constant text; empty text is left unfolded.
		if ( text.length() == 0 )
		{
			return null;
		}

		// charAt gives a UTF-16 code unit widened to a number, so "Abc" folds to the code of 'A'.
		return new AsNumber( text.charAt( 0 ) );
	}

	private AsNode optimizeAsciiToChar( AsAsciiToChar node )
	{
		if ( node.getMultibyte() )
		{
			return null;
		}

		if ( !isConst( node.getExpr() ) )
		{
			return null;
		}

		double number = constNumber( node.getExpr() );

		// Java narrows the double to an int by truncation and then keeps the low 16 bits, so 65.7
		// and 65601 both give the same character as 65.
		String text = String.valueOf( (char)number );

		return new AsString( text );
	}

	private static AsNode optimizeMathProperty( String propertyName )
	{
		// An unknown name returns null, so the property read stays as written; the same holds for
		// the Number and Key lookups below.
		Double property = (Double)m_MathPropertyMap.get( propertyName );

		if ( property != null )
		{
			return new AsNumber( property.doubleValue() );
		}

		return null;
	}

	private static AsNode optimizeNumberProperty( String propertyName )
	{
		Double property = (Double)m_NumberPropertyMap.get( propertyName );

		if ( property != null )
		{
			return new AsNumber( property.doubleValue() );
		}

		return null;
	}

	private static AsNode optimizeKeyProperty( String propertyName )
	{
		Double property = (Double)m_KeyPropertyMap.get( propertyName );

		if ( property != null )
		{
			return new AsNumber( property.doubleValue() );
		}

		return null;
	}

	private AsNode optimizeMathFunction( String functionName, AsList params )
	{
		// Both operands are built up front, but value2 is checked for constancy only when at least
		// two parameters are present.
		Constant value1 = new Constant( params.getElement( 0 ), m_version );
		Constant value2 = new Constant( params.getElement( 1 ), m_version );

		// we need at least one parameter to call a function
		if ( !value1.isConstant() )
		{
			return null;
		}

		// two parameters
		if ( params.getNumChild() >= 2 )
		{
			if ( !value2.isConstant() )
			{
				return null;
			}
		}

		// Function names must match exactly, whereas optimizeCallFunction matches the object name
		// "Math" without regard to case.
		Object func = m_MathFunctionMap.get( functionName );

		if ( func != null )
		{
			if ( params.getNumChild() == 0 )
			{
				if ( functionName.equals( "min" ) )
				{
					return new AsNumber( -FlashMathUtil.flashInf() );
				}
				else if ( functionName.equals( "max" ) )
				{
					return new AsNumber( FlashMathUtil.flashInf() );
				}
			}

			// A unary function receives only the first value, and any further parameters are
			// ignored.
			if ( func instanceof FlashMathUtil.UnaryFunction )
			{
				return new AsNumber( ((FlashMathUtil.UnaryFunction)func).call( value1.toNumber() ) );
			}
			else if ( func instanceof FlashMathUtil.BinaryFunction )
			{
				return new AsNumber( ((FlashMathUtil.BinaryFunction)func).call( value1.toNumber(), value2.toNumber() ) );
			}
			else
			{
				Assert.testAssertion( false );
			}
		}

		return null;
	}

	/**
	 * Folds only calls shaped like Math["name"](args): a name that is an array reference on a
	 * variable holding a string, indexed by a string, with an AsList of parameters. The first
	 * check that fails returns null.
	 */
	private AsNode optimizeCallFunction( AsCallFunction node )
	{	
		if ( node.getName() == null )
		{
			return null;
		}

		if ( !( node.getName() instanceof AsArrayReference ) )
		{
			return null;
		}

		AsArrayReference arrayRef = (AsArrayReference)node.getName();

		if ( !( arrayRef.getVariable() instanceof AsVariable ) )
		{
			return null;
		}

		AsVariable variable = (AsVariable)arrayRef.getVariable();

		if ( !( variable.getVariable() instanceof AsString ) )
		{
			return null;
		}

		AsString objectString = (AsString)variable.getVariable();

		if ( !( arrayRef.getIndex() instanceof AsString ) )
		{
			return null;
		}

		AsString functionString = (AsString)arrayRef.getIndex();

		if ( !( node.getParameters() instanceof AsList ) )
		{
			return null;
		}

		AsList params = node.getParameters();

		// equalsIgnoreCase also accepts "math" or "MATH" here.
		if ( objectString.getString().equalsIgnoreCase( "Math" ) )
		{
			return optimizeMathFunction( functionString.getString(), params );
		}
					
		return null;
	}

	/**
	 * Matches Obj["prop"] where both the object name and the property name are string nodes, then
	 * routes by object name, ignoring case.
	 */
	private static AsNode optimizeArrayReference( AsArrayReference node )
	{	
		if ( !( node.getVariable() instanceof AsVariable ) )
		{
			return null;
		}

		AsVariable variable = (AsVariable)node.getVariable();

		if ( !( variable.getVariable() instanceof AsString ) )
		{
			return null;
		}

		AsString objectString = (AsString)variable.getVariable();

		if ( !( node.getIndex() instanceof AsString ) )
		{
			return null;
		}

		AsString propertyString = (AsString)node.getIndex();

		if ( objectString.getString().equalsIgnoreCase( "Math" ) )
		{
			return optimizeMathProperty( propertyString.getString() );
		}

		if ( objectString.getString().equalsIgnoreCase( "Number" ) )
		{
			return optimizeNumberProperty( propertyString.getString() );
		}

		if ( objectString.getString().equalsIgnoreCase( "Key" ) )
		{
			return optimizeKeyProperty( propertyString.getString() );
		}

		return null;
	}

	/**
	 * A loop whose condition is the constant zero can never run its body, so it is replaced by an
	 * empty comment node; nonzero and non-constant conditions keep the loop.
	 */
	private AsNode optimizeWhile( AsWhile node )
	{
		if ( !isConst( node.getCondition() ) )
		{
			return null;
		}

		if ( constNumber( node.getCondition() ) != 0 )
		{
			return null;
		}

		return new AsComment( "", false );
	}

	/**
	 * Truth is decided by constNumber being nonzero. A constant condition replaces the whole if
	 * with the branch that would run, and an absent branch becomes an empty comment node.
	 */
	private AsNode optimizeIf( AsIf node )
	{
		if ( !isConst( node.getCondition() ) )
		{
			return null;
		}

		if ( constNumber( node.getCondition() ) != 0 )
		{
			if ( node.getBody() != null )
				return node.getBody();
			else
				return new AsComment( "", false );
		}
		else
		{
			if ( node.getElseBody() != null )
				return node.getElseBody();
			else
				return new AsComment( "", false );
		}
	}

	// perform changes in place
	private AsNode optimize( AsNode node )
	{
		if ( node == null )
		{
			return null;
		}

		// traverse the tree, and optimize children
        for ( int i = 0; i < node.getNumChild(); ++i )
        {
        	// Post-order: each non-null child is optimized first, and any replacement takes over
        	// the child's usage, stream and line number before being stored in the same slot.
        	AsNode child = node.getChild( i );

        	if ( child != null ) 
        	{
        		AsNode optimized = optimize( child );
        		
				if ( optimized != null )
				{
					optimized.setUsage( child.getUsage() );
					optimized.setDebugInfo( child.getStream(), child.getLineNumber() );
					node.setChild( i, optimized );
				}
        	}
        }

        // Node types with no case below leave optimized null, which tells the caller to keep the
        // node.
        AsNode optimized = null;

		// now try to optimize the tree.
		switch ( node.getType() )
		{
		case NodeTypes.kOper:	// operator
			optimized = optimizeOper( (AsOper)node );
			break;

		case NodeTypes.kWhile:	// while
			optimized = optimizeWhile( (AsWhile)node );
			break;

		case NodeTypes.kIf:	// if
			optimized = optimizeIf( (AsIf)node );
			break;

		case NodeTypes.kSubstring:	// substring
			optimized = optimizeSubstring( (AsSubstring)node );
			break;

		case NodeTypes.kCallFunction:	// function call
			optimized = optimizeCallFunction( (AsCallFunction)node );
			break;

		case NodeTypes.kArrayReference:	// array reference
			optimized = optimizeArrayReference( (AsArrayReference)node );
			break;

		case NodeTypes.kStringLength:	// string length
			optimized = optimizeStringLength( (AsStringLength)node );
			break;

		case NodeTypes.kGroup:	// group
			optimized = optimizeGroup( (AsGroup)node );
			break;

		case NodeTypes.kAsciiToChar:	// ascii to char
			optimized = optimizeAsciiToChar( (AsAsciiToChar)node );
			break;

		case NodeTypes.kCharToAscii:	// char to ascii
			optimized = optimizeCharToAscii( (AsCharToAscii)node );
			break;
			
		case NodeTypes.kOnMouseEvent:	// mouse event
			optimized = optimizeOnMouseEvent( (AsOnMouseEvent)node );
			break;
		}

		return optimized;
	} 

	// constant 0 is true, 1 is false
	private static AsNode newAsBool( boolean value )
	{
		// Maps a Java boolean onto the AsConstant true or false kind.
		return new AsConstant( value ? AsConstant.kTrue : AsConstant.kFalse );
	}

	/**
	 * Used for arithmetic results. The integral results of the bitwise cases pick the long
	 * overload below, because Java prefers long to double for integral arguments.
	 */
	private static AsNode newAsNumber( double x )
	{
		return new AsNumber( x );
	}

	private static AsNode newAsNumber( long x )
	{
		return new AsNumber( x );
	}
}
