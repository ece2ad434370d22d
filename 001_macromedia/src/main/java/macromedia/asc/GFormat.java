/*
 * Formats a double with about 15 significant digits, choosing integer, plain decimal or exponent
 * notation by magnitude.
 */
package macromedia.asc;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Locale;

class GFormat {
	private static DecimalFormat decFormat = (DecimalFormat)NumberFormat.getInstance(Locale.US);
	private static DecimalFormat expFormat;

	static {
		decFormat.applyPattern("0.#");
		expFormat = (DecimalFormat)NumberFormat.getInstance(Locale.US);
		expFormat.applyPattern("#.##############E000");
	}
	
	static final double reciprocalLog10 = 0.4342944819032518;

	public static String format15g(double x)
	{
		long ix = (long)x;
		// Whole numbers below 1e15 in magnitude print through long, so 3.0 gives 3.
		if (ix == x && x > -1e15 && x < 1e15)
			return String.valueOf(ix);
		double abs = x<0.0 ? 0.0-x : x;
		if ( !(abs >= .0001 && abs < 1e15) ) {
			StringBuffer buffer = new StringBuffer(20);
			// DecimalFormat is not thread-safe and both formatters are shared statics, hence the
			// locks.
			synchronized(expFormat)
			{
				buffer = expFormat.format(x, buffer, new FieldPosition(0));
			}
			// Adds '+' before the exponent of large values: 1e20 formats as 1E020 and becomes
			// 1E+020.
			if (abs>1.0 && buffer.length() > 3)
				buffer.insert(buffer.length()-3,'+');

			return buffer.toString();
		} else {
			// floor(log10(abs)) sets the fraction digits to 14 - pow10, so 0.5 (pow10 -1) allows
			// 15.
			int pow10 = (int) Math.floor(reciprocalLog10 * Math.log(abs));
			synchronized(decFormat) {
				decFormat.setMaximumFractionDigits( 14 - pow10 );
				return decFormat.format(x);
			}
		}
	}
}
