/*
 * Integer codes for compiler warnings, one per kind of construct or action. They rise with gaps,
 * so not every number between 3 and 38 names a warning.
 */
package macromedia.asc;

public interface WarningConstants
{
	int onMouseWarn =				3;
	int onSpriteWarn =				4;
	int actionExpressionWarn =		7;
	int actionWithWarn =			8;
	int actionIfWarn =				9;
	int actionWhileWarn =			10;
	int actionDoWhileWarn =			11;
	int actionForInWarn =			12;
	int actionForWarn =				13;

	int actionCallWarn =			14;
	int actionBreakWarn =			15;
	int actionContinueWarn =		16;

	int actionSetVariableWarn =		17;
	int actionSetPropertyWarn =		18;
	int actionDragWarn =			19;
	int actionDuplicateWarn =		20;
	
	int actionLoadMovieWarn =		22;
	int onKeyPressWarn =			23;
	int actionDeleteWarn =			24;
	int actionTraceWarn =			25;
	int actionVarWarn =				26;
	
	int actionFunctionWarn =		27;
	int actionReturnWarn =			28;

	int actionGetURLWarn =			37;

	int actionFSCommandWarn =		38;

}
