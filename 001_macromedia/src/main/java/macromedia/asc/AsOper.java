package macromedia.asc;

import macromedia.util.Assert;

/**
 * This node class provides all numeric, string, and logical
 * operations.  Arithmetic operations include + - * etc.
 * String operations include string equality and relational comparison
 * as well as string catenation.
 *
 * The type of the additive operation may not be known until runtime.
 * These operations have a dual type and depending upon the
 * run time types of the operands will perform either an arithmetic
 * addition or a string catenation.
 *
 */
public class AsOper extends AsParentNode
{

    public static final int kAddOp = 0;                 // arithmetic or catenation addition
    public static final int kArithmeticAddOp = 1;       // just arithmetic addition
    public static final int kSubtractOp = 2;            // subtraction
    public static final int kMultiplyOp = 3;            // multiplication
    public static final int kDivideOp = 4;              // division
    public static final int kModuloOp = 5;              // modulus
    public static final int kNegateOp = 6;              // unary - negate
    public static final int kEqualsOp = 7;              // arithmetic or string equality
    public static final int kCEqualsOp = 8;             // constant equality
    public static final int kNotEqualsOp = 9;           // arithmetic/string inequality
    public static final int kCNotEqualsOp = 10;         // constant inequality
    public static final int kLessOp = 11;               // arithmetic <
    public static final int kGreaterOp = 12;            // arithmetic >
    public static final int kLessEqualsOp = 13;         // arithmetic <=
    public static final int kGreaterEqualsOp = 14;      // arithmetic >=
    public static final int kAndOp = 15;                // &&
    public static final int kCAndOp = 16;               // constant &&
    public static final int kOrOp = 17;                 // ||
    public static final int kCOrOp = 18;                // constant ||
    public static final int kNotOp = 19;                // !
    public static final int kCNotOp = 20;               // constant !
    public static final int kToNumberOp = 21;           // toNumber()
    public static final int kToStringOp = 22;           // toString()
    public static final int kStringEqualsOp = 23;       // string equality
    public static final int kStringAddOp = 24;          // string catenation
    public static final int kStringNotEqualsOp = 25;    // string inequality
    public static final int kStringLessOp = 26;         // string <
    public static final int kStringGreaterOp = 27;      // string >
    public static final int kStringLessEqualsOp = 28;   // string <=
    public static final int kStringGreaterEqualsOp = 29;// string >=
    public static final int kConditionalOp = 30;        // ? :
    public static final int kGetTimerOp = 31;           // getTimer()
    public static final int kKeycodeOp = 32;            // Key.getCode()
    public static final int kRandomOp = 33;             // random()
    public static final int kIntOp = 34;                // int()
    public static final int kGetVersionOp = 35;         // getVersion()


    public static final int kAssignOp = 36;             // assignment
    public static final int kAssignAddOp = 37;          // arithmetic or catenation assignment
    public static final int kAssignSubtractOp = 38;     // arithmetic assign subtract
    public static final int kAssignMultiplyOp = 39;     // arithmetic assign multiply
    public static final int kAssignDivideOp = 40;       // arithmetic assign divide
    public static final int kAssignModuloOp = 41;       // arithmetic assign modulo
    public static final int kAssignBitAndOp = 42;       // arithmetic assign bitwise AND
    public static final int kAssignBitOrOp = 43;        // arithmetic assign bitwise OR
    public static final int kAssignBitXorOp = 44;       // arithmetic assign bitwise exclusive OR
    public static final int kUnaryPlusOp = 45;          // +
    public static final int kPreIncrementOp = 46;       // ++(prefix)
    public static final int kPreDecrementOp = 47;       // --(prefix)
    public static final int kPostIncrementOp = 48;      // ++(postfix)
    public static final int kPostDecrementOp = 49;      // --(postfix)
    public static final int kTargetPathOp = 50;         // targetPath()

    public static final int kInitArrayOp = 51;          // make array
    public static final int kInitObjectOp = 52;         // make object
    public static final int kTypeOfOp = 53;             // Type of operand
    public static final int kIncrementOp = 54;          // ++ (raw)
    public static final int kDecrementOp = 55;          // -- (raw)
    public static final int kCommaOp = 56;              // ,

    public static final int kBitAndOp = 57;             // bitwise AND
    public static final int kBitOrOp = 58;              // bitwise OR
    public static final int kBitXorOp = 59;             // bitwise exclusive OR
    public static final int kBitComplementOp = 60;      // bitwise negate
    public static final int kVoidOp = 61;               // void Op
    public static final int kBitLShiftOp = 62;          // bitwise <<
    public static final int kBitRShiftOp = 63;          // bitwise >>
    public static final int kBitURShiftOp = 64;         // bitwise >>>
    public static final int kAssignBitLShiftOp = 65;    // arithmetic assign shift left
    public static final int kAssignBitRShiftOp = 66;    // arithmetic assign shift right
    public static final int kAssignBitURShiftOp = 67;   // arithmetic assign unsigned shift right

    public static final int kStrictEqualsOp = 68;       // ===
    public static final int kStrictNotEqualsOp = 69;    // !==
    public static final int kInstanceOfOp = 70;         // instanceof
    public static final int kCastOp = 71;               // cast operator

    private int m_operator;

    /**
     * Always adds three children, passing nulls through, so child indexes stay fixed at 0, 1 and 2
     * for every operator.
     */
    public AsOper(int oper, // token code associated with the operator
                  AsNode expr1, // first input expression
                  AsNode expr2, // second input expression
                  AsNode expr3) { // third input expression

        addChild(expr1);
        addChild(expr2);
        addChild(expr3);

        m_operator = oper;
    }

    /**
     * Special case zero child operators.
     */
    public AsOper(int oper) {
        this(oper, null, null, null);
    }

    /**
     * Special case single child operators.
     */
    public AsOper(int oper, AsNode expr1) {
        this(oper, expr1, null, null);
    }

    /**
     * Special case two child operators.
     */
    public AsOper(int oper, AsNode expr1, AsNode expr2) {
        this(oper, expr1, expr2, null);
    }

    /**
     * Type check the operator from the types of its input expressions.
     * A missing expression counts as untyped (1).
     */
    public void typecheck() {
        // Child slots are positional: the constructors always add exactly three children (null for
        // an absent operand), so getExpr1/2/3 map to indexes 0, 1 and 2 regardless of arity.
        int t1 = getExpr1() != null ? getExpr1().getTypeID() : AsType.kNoType;
        int t2 = getExpr2() != null ? getExpr2().getTypeID() : AsType.kNoType;
        int t3 = getExpr3() != null ? getExpr3().getTypeID() : AsType.kNoType;

        switch (m_operator) {

            case kAddOp:
            case kArithmeticAddOp:
            // Compound += follows the same dual rule as +, unlike the other compound assignments,
            // which are always numeric.
            case kAssignAddOp:
                /*
                   Have to do a runtime check for string cat or arithemtic
                   There are type rules that cover numbers and strings.
                   Anything with a primitive string is a string cat and
                   anything else is arithmeticadd. OBJECTs dont count
                */
                if ((t1 == AsType.kStringType) || (t2 == AsType.kStringType)) {
                    setTypeID(AsType.kStringType);
                } else if (AsType.IsObjectOrUntyped(t1) || AsType.IsObjectOrUntyped(t2)) {
                    /*
                                          have no idea what the inputs will truly
                                          be at runtime, so mark as untyped
                                      */
                    setTypeID(AsType.kNoType);
                } else
                    setTypeID(AsType.kNumberType);
                break;

            case kSubtractOp:
            case kMultiplyOp:
            case kDivideOp:
            case kModuloOp:
            case kNegateOp:
            case kToNumberOp:
            case kGetTimerOp:
            // All of these yield a number (5) whatever the operand types, including the bitwise
            // and shift forms and every increment and decrement.
            case kKeycodeOp: // returns an int
            case kRandomOp:
            case kIntOp:
            case kAssignSubtractOp:
            case kAssignMultiplyOp:
            case kAssignDivideOp:
            case kAssignModuloOp:
            case kAssignBitAndOp:
            case kAssignBitOrOp:
            case kAssignBitXorOp:
            case kUnaryPlusOp:
            case kPreIncrementOp:
            case kPreDecrementOp:
            case kPostIncrementOp:
            case kPostDecrementOp:
            case kIncrementOp:
            case kDecrementOp:
            case kBitAndOp:
            case kBitOrOp:
            case kBitXorOp:
            case kBitComplementOp:
            case kBitLShiftOp:
            case kBitRShiftOp:
            case kBitURShiftOp:
            case kAssignBitLShiftOp:
            case kAssignBitRShiftOp:
            case kAssignBitURShiftOp:
                setTypeID(AsType.kNumberType);
                break;

            
            case kEqualsOp:
            case kCEqualsOp: // constant equality
            case kNotEqualsOp:
            case kCNotEqualsOp: // constant inequality
            case kLessOp:
            case kGreaterOp:
            case kLessEqualsOp:
            case kGreaterEqualsOp:
            case kAndOp:
            case kOrOp:
            case kNotOp:
            case kCNotOp:
            case kStringEqualsOp:
            case kStringNotEqualsOp:
            case kStringLessOp:
            case kStringGreaterOp:
            case kStringLessEqualsOp:
            case kStringGreaterEqualsOp:
            case kStrictEqualsOp:
            case kStrictNotEqualsOp:
            // Every comparison and logical operator here yields boolean (7), including && and ||,
            // which are not typed from their operands in this case.
            case kInstanceOfOp:
                /*
                   has a boolean return value
                */
                setTypeID(AsType.kBooleanType);
                break;

            case kCAndOp:
            case kCOrOp:
                // Constant && and || carry the operand type through only when both sides agree;
                // for example number and number gives number, while number and string gives
                // untyped (1).
                if (t1 == t2) {
                    setTypeID(t1);
                } else {
                    setTypeID(AsType.kNoType);
                }
                break;

            case kToStringOp:
            case kStringAddOp:
            case kGetVersionOp:
            case kTargetPathOp:
            case kTypeOfOp:
                setTypeID(AsType.kStringType);
                break;

                
            case kConditionalOp:
                // Only the two branches decide the type; the condition in expr1 is ignored.
                // Matching branch types pass through, otherwise the result is untyped (1).
                if (t2 == t3) {
                    setTypeID(t2);
                } else {
                    setTypeID(AsType.kNoType);
                }
                break;

                
            // An assignment takes the type of its right side, so a missing right operand makes it
            // untyped (1).
            case kAssignOp:
                // rhs should be a valid value.
                setTypeID(t2);
                break;

                
            case kInitArrayOp:
                setTypeID(AsType.kArrayType);
                break;

                
            case kInitObjectOp:
                setTypeID(AsType.kObjectType);
                break;

                
            // A comma expression takes the type of its last operand, expr2; expr1 is evaluated
            // only for effect.
            case kCommaOp:
                setTypeID(t2);
                break;

                
            // void always produces type 3 whatever its operand.
            case kVoidOp:
                setTypeID(AsType.kVoidType);
                break;

                
            // Leaves whatever type this node already holds; typecheck does not change it for a
            // cast.
            case kCastOp:
                // no type is set here
                break;

                
            default:
                // Any operator code without a case here fails the assertion, so each new k...Op
                // constant needs a case added to this switch.
                Assert.testAssertion(false);
        }
    }

    /**
     * Return the calling type of this node.  Operators are parent nodes.
     */
    public int getType() {
        // Returns 0 for every operator; the operation itself is told apart by getOperator.
        return kOper;
    }

    /**
     * Return the operator token that defines the operation.
     */
    public int getOperator() {
        return m_operator;
    }

    /**
     * Return the first expression.
     */
    public AsNode getExpr1() {
        return getChild(0);
    }

    /**
     * Return the second expression.
     */
    public AsNode getExpr2() {
        return getChild(1);
    }

    /**
     * Return the third expression ( conditional only )
     */
    public AsNode getExpr3() {
        // Only the conditional operator fills this slot; for others it holds null.
        return getChild(2);
    }
}
