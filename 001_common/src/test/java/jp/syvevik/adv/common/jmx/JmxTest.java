/*
 * Exports a plain object as a dynamic MBean over an RMI JMX connector bound to a free loopback
 * port, then connects as a remote client to invoke an operation and read an attribute. The
 * exporter is started before the client connects and is stopped in finally.
 */
package jp.syvevik.adv.common.jmx;

import static jp.syvevik.adv.common.FreePort.freePort;
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;

import jp.syvevik.adv.common.jmx.annotation.MBean;
import jp.syvevik.adv.common.jmx.annotation.MBeanAttribute;
import jp.syvevik.adv.common.jmx.annotation.MBeanOperation;
import jp.syvevik.adv.common.jmx.impl.AnnotatedMBean;
import jp.syvevik.adv.common.jmx.impl.exporter.RmiJmxExporter;

import org.junit.Test;

/** An annotated MBean exported over JMX/RMI on loopback, read and invoked by a JMX client. */
public class JmxTest {

    @MBean(description = "a counter")
    public static class Counter {
        /**
         * Exposed read-only; the client reads it as the attribute Count, served through getCount.
         */
        @MBeanAttribute(writable = false)
        private int count;

        public int getCount() {
            return count;
        }

        @MBeanOperation
        public int add(int n) {
            count += n;
            return count;
        }
    }

    @Test
    public void exportedMBeanIsReadAndInvokedRemotely() throws Exception {
        int port = freePort();
        Counter counter = new Counter();
        RmiJmxExporter exporter = new RmiJmxExporter(port, "jmxrmi");
        exporter.setHost("127.0.0.1");
        exporter.setDefaultDomain("test");
        // The key carries no domain; the default domain test is prepended, giving the name
        // test:type=Counter used below.
        exporter.setBeans(Collections.<String, Object>singletonMap("type=Counter", new AnnotatedMBean(counter).getDynamicMBean()));
        exporter.start();
        try {
            JMXConnector client = JMXConnectorFactory.connect(exporter.getServiceUrl());
            MBeanServerConnection server = client.getMBeanServerConnection();
            ObjectName name = new ObjectName("test:type=Counter");
            // The signature names the primitive type int; adding 5 to a fresh counter returns 5,
            // which the attribute read then confirms.
            assertEquals(5, server.invoke(name, "add", new Object[] { 5 }, new String[] { "int" }));
            assertEquals(5, server.getAttribute(name, "Count"));
            client.close();
        } finally {
            exporter.stop();
        }
    }
}
