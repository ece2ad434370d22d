/*
 * Implements the compiler's numeric rules: NaN and infinity tests on raw IEEE 754 bits, division
 * and remainder with explicit zero-divisor cases, and min, max and round with their own NaN and
 * tie handling. Each math routine is wrapped in a UnaryFunction or BinaryFunction object, so it
 * can be held as a value and applied through call.
 */
package macromedia.asc;

final class FlashMathUtil {

    public static double flashNaN() {
         return Double.NaN;
    }

    public static double flashInf() {
         return Double.POSITIVE_INFINITY;
    }

    public static boolean flashIsInf(double x) {
        // bit test on the high and low words of the IEEE 754 representation
        int ix;
        long bits = Double.doubleToRawLongBits(x);
        ix = (int)(bits >> 32);
        int lx;
        lx = (int)bits & 0xffffffff;
        // lx stays zero only if the low word is zero and the high word, sign removed, is exactly
        // 0x7ff00000, which is true only for the two infinities.
        lx |= (ix & 0x7fffffff ^ 0x7ff00000);
        // Sets the sign bit whenever lx is nonzero, so lx >> 31 below is -1 for a non-infinity and
        // 0 for an infinity.
        lx |= -lx;
        // ix >> 30 is 1 for +Infinity and -1 for -Infinity, and the inverted mask is all ones only
        // for an infinity; for 1.0 (high word 0x3ff00000) both factors are 0.
        return ((~(lx >> 31))&(ix >> 30)) != 0;
    }

    public static boolean flashIsNaN(double x) {
        if ( flashIsInf(x) ) {
            return false;
        }

        // bit test on the high and low words of the IEEE 754 representation
        int ix;
        long bits = Double.doubleToRawLongBits(x);
        ix = (int)(bits >> 32);
        int lx;
        lx = (int)bits & 0xffffffff;
        ix &= 0x7fffffff;
        // For Double.NaN the low word is zero, so this leaves ix at 0x7ff80000.
        ix |= (lx | -lx) >> 31;
        // The difference goes negative when the high word exceeds the infinity pattern: 0x7ff00000
        // - 0x7ff80000 is negative for Double.NaN, while for 1.0 it stays positive.
        ix = 0x7ff00000 - ix;

        return (ix >> 31) != 0;
    }

    public static boolean flashNumEquals(double x, double y) {
        // Exactly one infinite operand means unequal; two infinities fall through and compare by
        // sign in x == y, where +0 and -0 also compare equal.
        if (flashIsInf(x) != flashIsInf(y))
            return false;

        if (flashIsNaN(x) || flashIsNaN(y) )
            return false;

        return x == y;
    }


    /**
     * takes a double and returns a double
     */
    interface UnaryFunction {
        double call(double x);
    }

    /**
     * takes two doubles and returns a double
     */
    interface BinaryFunction {
        double call(double x, double y);
    }

    /**
     * Each wrapper below delegates to StrictMath, whose results are the same on every JVM.
     */
    static class FlashSin implements UnaryFunction {
         public double call(double x) {
             return StrictMath.sin(x);
         }
    }

    static class FlashCos implements UnaryFunction {
         public double call(double x) {
             return StrictMath.cos(x);
         }
    }

    static class FlashTan implements UnaryFunction {
         public double call(double x) {
             return StrictMath.tan(x);
         }
    }

    static class FlashAtan implements UnaryFunction {
         public double call(double x) {
             return StrictMath.atan(x);
         }
    }

    static class FlashExp implements UnaryFunction {
         public double call(double x) {
             return StrictMath.exp(x);
         }
    }

    static class FlashAtan2 implements BinaryFunction {
         public double call(double x, double y) {
             // The first argument goes to atan2 as the y coordinate, so call(1, 0) yields pi/2.
             return StrictMath.atan2(x, y);
         }
    }

    static class FlashPow implements BinaryFunction {
         public double call(double x, double y) {
             return StrictMath.pow(x, y);
         }
    }


    /**
     *
     * Flash lessons learned:
     *  0 / .5 = 0
     *  0 / 0 = NaN
     *  0 / -.5 = -0
     *  1 / .5 = Infinity
     *  1 / 0 = Infinity
     *  1 / -.5 = -Infinity
     *  -1 / .5 = -Infinity
     *  -1 / 0 = -Infinity
     *  -1 / -.5 = Infinity
     */
    public static double flashDiv(double x, double y) {
        // Both +0 and -0 divisors land here: 0/0 gives NaN, any other dividend gives x * Infinity,
        // so the sign follows x only and -1 / -0.0 gives -Infinity.
        if (y == 0d) {
            if (x == 0d) {
                return flashNaN();
            } else {
                return x * flashInf();
            }
        } else {
            return x/y;
        }
    }


    private static double flashModInternal(double x, double y)
    {
        // Java's % truncates toward zero and keeps the dividend's sign: -7 % 3 is -1, 7 % -3 is 1.
        return x % y;
    }

    public static double flashMod(double x, double y)
    {
        if (y == 0d) {
            return flashNaN();
        } else {
            return flashModInternal(x, y);
        }
    }


    static class FlashAbs implements UnaryFunction {
         public double call(double x) {
             return flashAbs(x);
         }
    }
    static double flashAbs(double x)
    {
        return StrictMath.abs(x);
    }

    static class FlashSqrt implements UnaryFunction {
         public double call(double x) {
             return StrictMath.sqrt(x);
         }
    }

    static class FlashLog implements UnaryFunction {
         public double call(double x) {
             return StrictMath.log(x);
         }
    }

    static class FlashAsin implements UnaryFunction {
         public double call(double x) {
             return StrictMath.asin(x);
         }
    }

    static class FlashAcos implements UnaryFunction {
         public double call(double x) {
             return StrictMath.acos(x);
         }
    }

    static class FlashCeil implements UnaryFunction {
         public double call(double x) {
             return StrictMath.ceil(x);
         }
    }
    static class FlashFloor implements UnaryFunction {
         public double call(double x) {
             return flashFloor(x);
         }
    }

    static double flashFloor(double x)
    {
        return StrictMath.floor(x);
    }

    static class FlashRound implements UnaryFunction
    {
         public double call(double x) {
             // Rounds halves upward: 2.5 gives 3, but -2.5 gives floor(-2.0), which is -2.
             return flashFloor( x + 0.5 );
         }
    }

    static class FlashMin implements BinaryFunction
    {
         public double call(double x, double y)
         {
             // NaN is tested first because x < y is false with a NaN operand, so min(NaN, 1) would
             // otherwise return 1.
             if( flashIsNaN( x ) || flashIsNaN(y))
             {
                 return flashNaN();
             }
             // Ties return y, so min(-0.0, 0.0) gives 0.0.
             if ( x < y)
             {
                 return x;
             }
             else
             {
                 return y;
             }
         }
    }

    static class FlashMax implements BinaryFunction
    {
         public double call(double x, double y)
         {
             // Same NaN rule as FlashMin; ties, including -0.0 against 0.0, return y.
             if( flashIsNaN( x ) || flashIsNaN(y))
             {
                 return flashNaN();
             }
             if ( x > y)
             {
                 return x;
             }
             else
             {
                 return y;
             }
         }
    }
}
