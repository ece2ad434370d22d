/*
 * Runs three installer custom actions in turn against one InstallerProxy, setting the variables
 * each action reads and checking the variables or status it leaves.
 */
package flex.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import com.zerog.ia.api.pub.InstallerProxy;

/**
 * Does the installer's part: runs the custom actions against an installer proxy.
 */
public class InstallerActionsTest
{
    @Test
    public void installerRunsTheActions() throws Exception
    {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The proxy writes each message to log; they are read back with readUTF below, so each is
        // a length-prefixed modified UTF-8 string.
        InstallerProxy ip = new InstallerProxy(new DataOutputStream(log));
        ip.setVariable("PRODUCT_NAME", "Flex");
        ip.setVariable("SERIAL_KEY_VALID", "valid");
        ip.setVariable("SERIAL_KEY_INVALID", "invalid");

        // a serial that does not decode, in quotes as a user may paste it, then an empty one
        ip.setVariable("SERIAL_NUMBER", " \"fee100-12345-67890-12345\" ");
        new VerifySerialCustomAction().install(ip);
        // The quoted, padded serial is rejected, and the result variable is Boolean.FALSE.
        assertEquals(Boolean.FALSE, ip.getVariable("SERIAL_NUMBER_IS_VALID"));
        ip.setVariable("SERIAL_NUMBER", "");
        new VerifySerialCustomAction().install(ip);
        // For the empty serial only a true result fails; FALSE or no value both pass.
        assertFalse(Boolean.TRUE.equals(ip.getVariable("SERIAL_NUMBER_IS_VALID")));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(log.toByteArray()));
        // Each failed check wrote one message ending in SERIAL_KEY_INVALID's value in quotes, so
        // two such messages follow in order.
        assertEquals("\n\n\"invalid\"", in.readUTF());
        assertEquals("\n\n\"invalid\"", in.readUTF());

        ip.setVariable("INSTALL_PATH", "D:\\Program Files\\Flex");
        new UpdateDriveLetter().install(ip);
        // The drive letter is the path's text before the colon.
        assertEquals("D", ip.getVariable("DRIVE_LETTER"));

        ExitConsoleUninstall exit = new ExitConsoleUninstall();
        exit.install(ip);
        assertEquals("Exiting Uninstall", exit.getUninstallStatusMessage());
    }
}
