/*
 * Folds a literal syntax node into a constant that holds a type tag with matching number, string
 * and boolean views. Numbers, strings and the true, false and newline constants are recognized.
 * Null, generator strings and any other node give kNothing, which isConstant reports as not
 * constant. The version argument picks how booleans print and whether strings in hex or octal form
 * are read in that base.
 */
package macromedia.asc;

/**
 * This class is representing a constant
 */

final class Constant
{
	public static final int kBoolean = 1;
	public static final int kString = 2;
	public static final int kNumber = 3;
	public static final int kNothing = 4;

	private int m_type;
	private String m_string;
	private boolean m_boolean;
	private double m_number;

	public Constant(AsNode node, int version)
	{
		if ( node == null )
			m_type = kNothing;
		else
		{
			switch ( node.getType() )
			{
				case NodeTypes.kNumber:
				{
					m_type = kNumber;
					m_number = ((AsNumber)node).getNumber();

					if (FlashMathUtil.flashIsInf( m_number ) && m_number > 0.0)
						m_string = "Infinity";
					else if (FlashMathUtil.flashIsInf( m_number ) && m_number < 0.0)
						m_string = "-Infinity";
					else if (FlashMathUtil.flashIsNaN( m_number ) )
						m_string = "NaN";
					else
						m_string = GFormat.format15g( m_number );
					m_boolean = m_number != 0.0;
				} break;
				case NodeTypes.kString:
				{
					String val = ((AsString)node).getString();

					if (AsOptimizer.isGeneratorString(val))
					{ 
						m_type = kNothing; //generationStatements should never be folded
						break;
					}
					m_type = kString; 
					m_string = val;
					try {
						// A string that is not a decimal number gets NaN here; hex and octal forms
						// may still be read below.
						m_number = Double.parseDouble( m_string ); 
					} catch (Exception e)
					{
						m_number = FlashMathUtil.flashNaN();
					}
					// With version 6 or later, "017" reads as 15 instead of 17, and "-0x1F"
					// becomes "-1F" parsed in base 16, giving -31. A lone "0" also counts as octal
					// and stays 0.
					if ( version >= 6 )
					{
						//determine if the number is in hex or octal form
						//so we can compute the number correctly.
						int numBase = 0;
						String numString = m_string;
						if ( numString.length() > 0 && isHexNumber( numString ) )
						{
							numBase = 16;
							//parseInt takes the bare digits, so drop the 0x prefix but keep a minus sign
							String digits = handleSign( numString ).substring( 2 );
							numString = numString.charAt( 0 ) == '-' ? "-" + digits : digits;
						}
						else if ( numString.length() > 0 && isOctalNumber( numString ) )
						{
							numBase = 8;
						}
						if ( numBase != 0 )
						{
							try 
							{
								// A value outside the int range such as "0xFFFFFFFF", a bare "0x",
								// or hex with non-hex digits throws here and becomes NaN.
								m_number = Integer.parseInt( numString, numBase );
							} catch (Exception e)
							{
								m_number = FlashMathUtil.flashNaN();
							}
						}
					} 
					
					// A string is true only when it reads as a non-zero, non-NaN number, so "abc"
					// and "0" are false.
					m_boolean = !FlashMathUtil.flashIsNaN( m_number ) && m_number != 0.0;
				} break;
				case NodeTypes.kConstant:
				{
					switch ( ((AsConstant)node).getConstant() )
					{
						case AsConstant.kTrue:
						{
							m_type = kBoolean;
							m_boolean = true;
							m_number = 1.0;
							// Before version 5, booleans print as 1 and 0.
							m_string = (version >= 5) ? "true" : "1";
						} break;
						case AsConstant.kFalse:
						{
							m_type = kBoolean;
							m_boolean = false;
							m_number = 0.0;
							m_string = (version >= 5) ? "false" : "0";
						} break;
						case AsConstant.kNewline:
						{
							m_type = kString;
							m_boolean= false;
							m_number = 0.0;
							m_string = "\r";
						} break;
						default:
						{
							m_type = kNothing;
						}
					}
				} break;
				default:
				{
					m_type = kNothing;
				} break;
			}
		}
	}

	// transform the number to an integer number
	public int toInt()
	{
		double integral = m_number;

		if ( FlashMathUtil.flashIsNaN( integral ) || integral == 0.0 || FlashMathUtil.flashIsInf( integral ) )
			return 0;

		double expVal;

		// Truncates toward zero, so -3.7 becomes -3 and 3.7 becomes 3.
		expVal = FlashMathUtil.flashFloor( FlashMathUtil.flashAbs( integral ) );

		if ( integral >= 0.0 )
			integral = expVal;
		else
			integral = -expVal;

		// Trim to int32.
		double kPow2_32 = 4294967296.0;
		double kPow2_32_minus_1 = 4294967295.0;

		// For example, 4294967298.0 wraps to 2, and -1.0 becomes 4294967295.0, which the cast
		// wraps back to -1.
		if ( expVal > kPow2_32_minus_1 )
			integral = FlashMathUtil.flashMod( integral, kPow2_32 );

		if ( integral < 0.0 )
			integral += kPow2_32;

		// Values from 2^31 to 2^32-1 wrap through the long-to-int cast, so 3000000000.0 returns
		// -1294967296.
		return (int)(long)integral;
	}

	/**
	 * Only the type tag changes; the stored number, string and boolean stay as computed.
	 */
	public void changeToNumberType()
	{
		m_type = kNumber;
	}

	public int getType()
	{
		return m_type;
	}

	public boolean isConstant()
	{
		return getType() != kNothing;
	}

	public boolean isString()
	{
		return getType() == kString;
	}

	public boolean toBoolean()
	{
		return m_boolean;
	}

	public double toNumber()
	{
		return m_number;
	}

	public String toString()
	{
		return m_string;
	}

	private static boolean  isHexNumber(String s)
	{
		s = handleSign(s);
		// Only a lowercase x after the optional sign counts, so "0X1F" is not treated as hex.
		return (s.length() > 1) && (s.charAt(0) == '0') && (s.charAt(1) == 'x');			
	}
	
	private static boolean  isOctalNumber(String s)
	{
		boolean rv = false;
		s = handleSign(s);
		//One character string with a zero is octal.
		if ( s.length() != 0 && s.charAt( 0 ) == '0' )
		{
			for(int i = 0; i < s.length(); i++)
			{
				if ( s.charAt( i ) < '0' || s.charAt( i ) > '7' )
					return false;
			}
			//If all string characters were octal digits then the
			// string is an octal number.
			rv = true;
		}
		return rv;
	}
	
	/**
	 * Strips one leading plus or minus so the hex and octal checks see the digits.
	 */
	private static String handleSign ( String s )
	{
		if ( s.length() > 0 )
		{
			if ( s.charAt( 0 ) == '+' )
			{
				return( s.substring( 1 ) );
			}
			else if ( s.charAt( 0 ) == '-' )
			{
				return( s.substring( 1 ) );
			}
		}
		return( s );
	}
}
