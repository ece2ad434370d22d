/*
 * Checks starting and stopping brokers with BrokerStart, and provides send, which the other broker
 * tests use to route a message as an endpoint would. One test runs main on the sample
 * configuration with standard input and output swapped. It checks the printed destination line,
 * the closing stop line, and that no broker is left registered. The other test starts brokers from
 * generated configurations with management off and then on. It checks that the service and adapter
 * MBeans are registered only when management is on and are removed on stop.
 */
package flex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import flex.messaging.messages.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrokerStartTest
{
    /** Sends a message to the broker as an endpoint does; a fault comes back as its ErrorMessage. */
    public static Message send(MessageBroker broker, Message message)
    {
        try
        {
            return broker.routeMessageToService(message, null);
        }
        catch (MessageException e)
        {
            // A MessageException is returned as the ErrorMessage it creates, so callers can assert
            // on fault codes instead of catching.
            return e.createErrorMessage();
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainStartsAndStopsTheSampleConfiguration() throws Exception
    {
        // main runs with an empty standard input and its printed output captured. The finally
        // block restores both streams even if main throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(new byte[0]));
        System.setOut(new PrintStream(printed, true));
        try
        {
            BrokerStart.main(new String[] {"src/main/resources/flex/messaging/services-config.xml"});
        }
        finally
        {
            System.setIn(in);
            System.setOut(out);
        }
        // indexOf greater than 0 means the destination line appears somewhere after the start of
        // the output.
        assertTrue(printed.toString(), printed.toString().indexOf("destination contacts, adapter flex.data.adapters.JavaAdapter, channels [my-rtmp]") > 0);
        assertTrue(printed.toString().endsWith("Broker stopped." + System.getProperty("line.separator")));
        // After main returns, no broker is registered under the null id.
        assertEquals(null, MessageBroker.getMessageBroker(null));
    }

    @Test
    public void managementControlsExistOnlyWhenManagementIsOn() throws Exception
    {
        // The service's MBean id is its id with the __default__ prefix. The adapter's id below
        // adds the destination and adapter ids.
        ObjectName service = new ObjectName("flex:type=DataService,id=" + ObjectName.quote("__default__.ds"));
        assertFalse(start(false).getServices().isEmpty());
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(service));
        // Stops the unmanaged broker before the managed one is started.
        MessageBroker.getMessageBroker(null).stop();
        MessageBroker broker = start(true);
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(service));
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("flex:type=JavaAdapter,id=" + ObjectName.quote("__default__.ds.d.java"))));
        broker.stop();
        // Stopping the managed broker removes its MBeans.
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(service));
    }

    MessageBroker start(boolean managed) throws Exception
    {
        File config = tmp.newFile();
        FileWriter w = new FileWriter(config);
        // The boolean is written into the XML as true or false.
        w.write("<services-config><services><service id='ds' class='flex.data.DataService'>"
            + "<adapters><adapter-definition id='java' class='flex.data.adapters.JavaAdapter'/></adapters>"
            + "<destination id='d'><properties><metadata><identity property='id'/></metadata></properties></destination>"
            + "</service></services><system><manageable>" + managed + "</manageable></system></services-config>");
        w.close();
        return BrokerStart.start(config.getPath());
    }
}
