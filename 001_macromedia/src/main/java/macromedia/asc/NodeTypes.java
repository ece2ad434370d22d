/*
 * Gives each ActionScript syntax-tree node kind its own int code. It also defines two small byte
 * sets: usage values that say where an expression appears, and bit flags for node properties. As
 * interface fields, all are implicitly public static final, so a class can implement the interface
 * and use the names unqualified.
 */
package macromedia.asc;

/**
 * Constant value definition for ActionScript node types.
 */
public interface NodeTypes
{
	// Operator
	int kOper = 0;

	// Primitive types
	int kNumber = 1;
	int kGroup = 2;
	int kString = 3;

	// References
	int kProperty = 4;
	int kVariable = 5;
	int kArrayReference = 6;
	int kSubstring = 7;

	// Built-in functions
	int kStringLength = 8;
	int kCharToAscii = 9;
	int kAsciiToChar = 10;

	// Statements
	int kList = 11;
	int kSetVariable = 12;
	int kGoto = 13;
	int kSetProperty = 14;
	int kWhile = 15;
	int kDoWhile = 16;
	int kFor = 17;
	int kForIn = 18;
	int kToggleQuality = 19;
	int kStopSounds = 20;
	int kPlay = 21;
	int kStop = 22;
	int kIf = 23;
	int kStartDrag = 24;
	int kStopDrag = 25;
	int kCloneSprite = 26;
	int kRemoveSprite = 27;
	int kTrace = 28;
	int kIfFrameLoaded = 29;
	int kTellTarget = 30;
	int kFSCommand = 31;

	int kOnMouseEvent = 32;

	// Additional Statements
	int kGetURL = 33;
	int kLoadMovie = 34;
	int kUnloadMovie = 35;
	int kConstant = 36;
	int kPrint = 37;
	int kOnClipEvent = 38;
	int kComment = 39;
	int kDelete = 40;
    int kFunction = 41;
    int kReturn = 42;
    int kCall = 43;

	// Directives
	int kInclude = 44;

	// New constructs
	int kDeclareVars = 45;
	int kLocalVar = 46;

    int kCallFunction = 47;
    int kBreak = 48;
    int kEmpty = 49;
    int kWith = 50;
    int kContinue = 51;
    int kSwitch = 52;
    int kCase = 53;

	// MovieClip
	int kInitClip = 54;
	int kEndClip = 55;

    // ActionScript 2
    int kClass = 56;
    int kAttributes = 57;
    int kInterface = 58;

    int kTryCatch = 59;
    int kThrow = 60;

    int kStrict = 61;

    int kImport = 62;

    int kCatch = 63;

    /**
     * Stands apart from the unbroken 0 to 63 run above, so a new node kind can take 64 without
     * colliding with it.
     */
    int kAsDocComment = 100;

	// node usage flags
	byte kUsageNormal = 0;
	/**
	 * Usage values are mutually exclusive codes counting up from 0, unlike the node flags below.
	 */
	byte kUsageInitExpr = 1;  // in initializer expression
	byte kUsagePostExpr = 2;  // in post expression
	byte kUsageStmtExpr = 3;  // in an expression statement

	// node flags
	byte kFlagInCompileTimeConstant = 1;
	/**
	 * Node flags are powers of two, so several can be OR-ed into one byte; for example 1|4 = 5
	 * sets the first and third flags.
	 */
	byte kFlagInLoadTypeIDs = 2;
	byte kFlagInLoadTypeIDsFunction = 4;
}
