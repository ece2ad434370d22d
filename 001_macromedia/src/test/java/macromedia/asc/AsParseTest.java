/*
 * Compiles short frame scripts for player 7 through a compiler whose error hook collects "line:
 * [code] message" strings, then decodes the emitted bytes into an action list and checks the
 * action codes and pushed values. The cases cover ordinary statements, syntax and type errors with
 * their lines, constant folding to 32-bit integers, how names and numbers are scanned, where a
 * nested function is declared, and compiling button actions twice. Each helper builds a fresh
 * compiler, apart from the button test, which reuses one.
 */
package macromedia.asc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import macromedia.swf.ActionDecoder;
import macromedia.swf.SwfDecoder;
import macromedia.swf.actions.ConstantPool;
import macromedia.swf.actions.DefineFunction;
import macromedia.swf.actions.Push;
import macromedia.swf.types.ActionList;

import org.junit.Test;

public class AsParseTest
{
    /** Compiles a frame script for player 7 and returns the reports. */
    private static ActionScriptCompiler compile(String script, final List reports) throws Exception
    {
        // Every reported error goes into the caller's list, so a test can compare the list's
        // string form; "[]" means nothing was reported.
        ActionScriptCompiler c = new ActionScriptCompiler(7, null, 1, 1, 2)
        {
            public void reportError(AsError e)
            {
                reports.add(e.getLineNumber() + ": [" + e.getErrorCode() + "] " + e.getErrorMessage());
            }
        };
        c.compile(script, true);
        return c;
    }

    /** Action codes, with pushed values and pool strings in brackets. */
    private static String actions(byte[] bytes) throws Exception
    {
        // Decodes the whole byte array as a single action list at version 7, the same version the
        // scripts are compiled for.
        ActionList list = new ActionDecoder(new SwfDecoder(bytes, 7)).decode(bytes.length);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.size(); i++)
        {
            b.append(' ').append(Integer.toHexString(list.getAction(i).code));
            // Only Push actions get a bracketed value, so "[15]" in the result stands for a pushed
            // 15 and cannot be mistaken for an action code.
            if (list.getAction(i) instanceof Push)
                b.append('[').append(((Push)list.getAction(i)).value).append(']');
        }
        return b.toString();
    }

    @Test
    public void statementsCompileToActions() throws Exception
    {
        List reports = new ArrayList();
        ActionScriptCompiler c = compile("var n = 2;\nfor (var i = 0; i < n; i++) { if (i == 1) continue; trace(i); }\n"
            + "switch (n) { case 2: n++; break; default: n--; }\nvar o = {a: [1, 2]};\nfunction f(x) { return x * 2; }\n", reports);
        assertEquals("[]", reports.toString());
        String a = actions(c.getAsBytes());
        assertTrue(a, a.startsWith(" 88 8e"));          // constant pool, then function f
        assertTrue(a, a.indexOf(" 3c") >= 0);          // DefineLocal
        assertTrue(a, a.indexOf(" 26") >= 0);          // trace
        assertTrue(a, a.indexOf(" 66") >= 0);          // case: StrictEquals
        assertTrue(a, a.indexOf(" 42") >= 0 && a.indexOf(" 43") >= 0);   // array and object literals
    }

    @Test
    public void syntaxAndTypeErrorsAreReportedWithTheirLine() throws Exception
    {
        List reports = new ArrayList();
        assertTrue(compile("var a = 1;\nvar b = (a + ;\n", reports).errorsExist());
        assertEquals("[2: [1004] Unexpected ';' encountered.]", reports.toString());
        reports.clear();
        assertTrue(compile("function f():Number\n{\n  return \"a\";\n}\nvar s:String = 5;\n", reports).errorsExist());
        assertEquals("[3: [1016] Type mismatch: found String where Number is required., "
            + "5: [1016] Type mismatch: found Number where String is required.]", reports.toString());
        reports.clear();
        assertFalse(compile("var s:String = \"a\" + 5;\n", reports).errorsExist());
    }

    @Test
    public void constantsFoldToThePlayersIntegers() throws Exception
    {
        List reports = new ArrayList();
        // Worked values: -1 | 0 stays -1; -1 >>> 28 keeps the top 4 bits of an all-ones 32-bit
        // word, giving 15; int(3000000000) wraps to 3000000000 - 4294967296 = -1294967296.
        ActionScriptCompiler c = compile("var a = -1 | 0;\nvar b = -1 >>> 28;\nvar i = int(3000000000);\nvar o = ord(\"\");\n", reports);
        assertEquals("[]", reports.toString());
        String a = actions(c.getAsBytes());
        assertTrue(a, a.indexOf("[-1]") > 0 && a.indexOf("[15]") > 0 && a.indexOf("[-1294967296]") > 0);
    }

    @Test
    public void namesAndNumbersAreScannedAndCalledRight() throws Exception
    {
        List reports = new ArrayList();
        String a = actions(compile("mouseDown(3);\n", reports).getAsBytes());
        assertEquals("[]", reports.toString());
        assertTrue(a, a.indexOf("[mouseDown]") > 0 && a.indexOf(" 81") < 0);    // a call, not GotoFrame

        assertTrue(compile("var x = 1e;\n", reports).errorsExist());
        assertEquals("[1: [1004] Unexpected 'e' encountered.]", reports.toString());
    }

    @Test
    public void nestedFunctionIsDeclaredInItsFunction() throws Exception
    {
        List reports = new ArrayList();
        ActionScriptCompiler c = compile("function f() { return g(); function g() { return 1; } }\n", reports);
        assertEquals("[]", reports.toString());
        ActionList list = new ActionDecoder(new SwfDecoder(c.getAsBytes(), 7)).decode(c.getAsBytes().length);
        // f is the first action, or the second when a constant pool comes first; g is defined at
        // the start of f's body even though its source text follows the return.
        DefineFunction f = (DefineFunction)list.getAction(list.getAction(0) instanceof ConstantPool ? 1 : 0);
        assertEquals("g", ((DefineFunction)f.actionList.getAction(0)).name);
    }

    @Test
    public void buttonActionsCompileAlikeTwice() throws Exception
    {
        // The same compiler compiles the same button script twice, and the test expects identical
        // bytes both times, so nothing left over from the first compile may change the second.
        ActionScriptCompiler c = new ActionScriptCompiler(7, null, ActionType.kButtonActions, 1, 2);
        c.compile("on (press) { play(); } play();\n", true);
        byte[] first = c.getAsBytes();
        c.compile("on (press) { play(); } play();\n", true);
        assertEquals(java.util.Arrays.toString(first), java.util.Arrays.toString(c.getAsBytes()));
    }
}
