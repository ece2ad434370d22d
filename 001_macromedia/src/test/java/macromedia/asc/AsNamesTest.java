/*
 * Checks that register-variable lookup in a stack frame ignores case for player 6 but not for
 * player 7, and that error texts and built-in name conflicts come from the compiler's message
 * resource.
 */
package macromedia.asc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AsNamesTest
{
    @Test
    public void registerNamesIgnoreCaseBeforePlayer7()
    {
        AsStackFrame frame6 = new AsStackFrame(6, true);
        frame6.setRegister(1, "Foo", false);
        assertEquals(1, frame6.lookupRegisterVariable("foo"));

        AsStackFrame frame7 = new AsStackFrame(7, true);
        frame7.setRegister(1, "Foo", false);
        assertEquals(-1, frame7.lookupRegisterVariable("foo"));
        assertEquals(1, frame7.lookupRegisterVariable("Foo"));
    }

    @Test
    public void messagesAndBuiltInObjectNamesComeFromTheResource()
    {
        assertEquals("Type mismatch: found %1 where %2 is required.", AsMsgsInternal.getErrorMessage(1016));
        // A lower-case spelling of a built-in class name returns its proper form, while the exact
        // spelling returns null; an unknown error ID gives a placeholder text.
        assertEquals("MovieClip", AsMsgsInternal.checkIdentifierForConflict("movieclip"));
        assertNull(AsMsgsInternal.checkIdentifierForConflict("MovieClip"));
        assertEquals("Unknown error ID //#9999", AsMsgsInternal.getErrorMessage(9999));
    }
}
