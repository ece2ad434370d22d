/*
 * Integer codes for the lexer's token types, stored in Token.type. Most fall in one run from
 * 100000 upward and are distinct from one another, grouped into literals, operators, statement
 * keywords and class-related keywords. Multi-character operators carry their spelling in a
 * trailing comment. Two codes sit far outside the run.
 */
package macromedia.asc;

public interface TokenConstants
{
	/**
	 * Matches the -1 that a new Token holds in type before the lexer assigns one.
	 */
	int kNoToken	= -1;

	/**
	 * Token.dblval is only meaningful when type is kNumberToken.
	 */
	int kIdentifierToken	 	= 100000;
	int kCommentToken			= 100001;
	int kMultilineCommentToken 	= 100002;
	int kStringToken 			= 100003;
	int kNumberToken 			= 100004;

	int kPlusPlusToken		 	= 100005;
	int kMinusMinusToken		= 100006;

	int kLessEqualsToken		= 100007; // <=
	int kGreaterEqualsToken		= 100008; // >=
	int kNotEqualsToken			= 100009; // !=
	int kCNotEqualsToken		= 100010; // <>	
	int kEqualsToken			= 100011; // ==
	int kPlusEqualsToken		= 100012; // +=
	int kMinusEqualsToken		= 100013; // -=
	int kTimesEqualsToken		= 100014; // *=
	int kDivideEqualsToken		= 100015; // /=
	int kModuloEqualsToken		= 100016; // %=
	int kBitAndEqualsToken		= 100017; // &=
	int kBitOrEqualsToken		= 100018; // |=
	int kBitXorEqualsToken		= 100019; // ^=
	int kAndAndToken			= 100020; // &&
	int kOrOrToken				= 100021; // ||
	/**
	 * Word spellings of the logical operators, kept separate from && and ||.
	 */
	int kAndToken				= 100022; // and
	int kOrToken				= 100023; // or

	int kIfToken	 			= 100024;
	int kWhileToken				= 100025;
	int kInToken	 			= 100026;
	int kForToken				= 100027;
	int kDoToken	 			= 100028;
	int kBreakToken				= 100029;
	int kElseToken				= 100030;
	int kThisToken				= 100031;
	int kTypeOfToken			= 100032;

	/**
	 * Word operators for string addition and comparison, each a code of its own apart from the
	 * numeric forms.
	 */
	int kStringAddToken			= 100033; //  add (+)
	int kStringEqualsToken  	= 100034; // eq
	int kStringNotEqualsToken  	= 100035; // ne
	int kStringLessEqualsToken 	= 100036; // le
	int kStringGreaterEqualsToken = 100037; // ge
	int kStringLessToken 		= 100038; // lt
	int kStringGreaterToken 	= 100039; // gt

	int kNotToken 				= 100040;
	int kVoidToken		 		= 100041;
	int kNewToken				= 100042;

	/**
	 * No constant uses 100043; the sequence skips from 100042 to 100044.
	 */
	int kDeleteToken			= 100044;
	int kVarToken 				= 100045;
	int kReturnToken			= 100046;
	int kFunctionToken			= 100047;
	int kOnClipEventToken		= 100048;
	int kTellTargetToken		= 100049;
	int kOnToken				= 100050;
	int kIfFrameLoadedToken		= 100051;
	int kIncludeToken			= 100052;

	int kContinueToken			= 100053;
	int kSwitchToken			= 100054;

	int kWithToken				= 100055;

	int kTryToken				= 100056;
	int kCatchToken				= 100057;
	int kThrowToken				= 100058;

	int kBitLShiftToken			= 100059; // <<
	int kBitRShiftToken			= 100060; // >>
	int kBitURShiftToken		= 100061; // >>>
	int kBitLShiftEqualsToken	= 100062; // <<=
	int kBitRShiftEqualsToken	= 100063; // >>=
	int kBitURShiftEqualsToken	= 100064; // >>>=

	int kDefaultToken			= 100065;
	int kCaseToken 				= 100066;

	int kStrictEqualsToken 		= 100067;	// ===
	int kStrictNotEqualsToken 	= 100068;	// !==

	int kInitClipToken			= 100069;
	int kEndInitClipToken		= 100070;

	// keywords:
	int kInstanceOfToken		= 100071;
	int kClassToken				= 100072;
	int kExtendsToken			= 100073;
	int kPublicToken			= 100074;
	/**
	 * Out of sequence at 199999, so kPrivateToken continues the run at 100075 right after
	 * kPublicToken.
	 */
	int kProtectedToken			= 199999;
	int kPrivateToken			= 100075;
	int kStaticToken			= 100076;
	int kInterfaceToken			= 100077;
	int kImplementsToken		= 100078;
	/**
	 * The end-of-input marker is numbered inside the keyword group.
	 */
	int kEofToken				= 100079;
	int kImportToken			= 100080;
	int kDynamicToken			= 100081;
	int kFinallyToken			= 100082;
	int kStrictToken			= 100083;
	int kLeftBracketToken		= 100084;
	int kIntrinsicToken			= 100085;

	/**
	 * Set apart at 200000, above every other code.
	 */
	int kAsDocCommentToken		= 200000;
}
