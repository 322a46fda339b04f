/*
 * Checks both log4j socket appender and server pairs by sending a real warning over loopback to a
 * free port through the shared roundTrip. roundTrip starts the server with a listener that
 * collects what arrives, then attaches the configured appender to a logger of its own. It logs
 * until something arrives or 5 s pass and tears everything down. Only then does it assert on the
 * first message's text and level.
 */
package jp.syvevik.adv.common.utils.logging;

import static jp.syvevik.adv.common.FreePort.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.syvevik.adv.common.utils.logging.log4j.ext.Log4jMessageListener;
import jp.syvevik.adv.common.utils.logging.log4j.ext.Log4jSocketAppender;
import jp.syvevik.adv.common.utils.logging.log4j.ext.Log4jSocketServer;
import jp.syvevik.adv.common.utils.logging.log4j.ext.impl.BasicLog4jMessage;
import jp.syvevik.adv.common.utils.logging.log4j.ext.impl.BasicLog4jMessageConverter;
import jp.syvevik.adv.common.utils.logging.log4j.ext.impl.BasicSocketAppender;
import jp.syvevik.adv.common.utils.logging.log4j.ext.impl.BasicSocketServer;
import jp.syvevik.adv.common.utils.logging.log4j.ext.impl.MinaSocketAppender;
import jp.syvevik.adv.common.utils.logging.log4j.ext.impl.MinaSocketServer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

/** Log4j socket appenders sending to their servers on loopback. */
public class LoggingTest {

    @Test
    public void basicAppenderReachesBasicServer() throws Exception {
        int port = freePort();
        roundTrip(new BasicSocketServer(port), new BasicSocketAppender(), port);
    }

    @Test
    public void minaAppenderReachesMinaServer() throws Exception {
        int port = freePort();
        roundTrip(new MinaSocketServer(port), new MinaSocketAppender(), port);
    }

    private void roundTrip(Log4jSocketServer server, Log4jSocketAppender appender, int port) throws Exception {
        // A thread-safe list, since the listener's calls and the polling loop need not run on the
        // same thread.
        final List<Serializable> received = new CopyOnWriteArrayList<Serializable>();
        server.addMessageListener(new Log4jMessageListener() {
            public void onMessage(SocketAddress client, Serializable message) {
                received.add(message);
            }
        });
        server.start();
        // The port in the name gives each test its own logger, so appenders do not carry over
        // between tests.
        Logger logger = Logger.getLogger("socket-test-" + port);
        try {
            appender.setHost("127.0.0.1");
            appender.setPort(port);
            // Received messages are cast to BasicLog4jMessage below, so the appender is given that
            // converter by class name.
            appender.setConverterClass(BasicLog4jMessageConverter.class.getName());
            // Host, port and converter are set first and applied by activateOptions before the
            // appender is attached.
            appender.activateOptions();
            logger.addAppender(appender);
            // Without additivity the warnings stay out of the root logger's appenders.
            logger.setAdditivity(false);
            // The warning is repeated every 100 ms, up to 50 times, so the test does not depend on
            // the first event arriving.
            for (int i = 0; i < 50 && received.isEmpty(); i++) {
                logger.warn("hello " + port);
                Thread.sleep(100);
            }
        } finally {
            // Detaching comes before close so no further event reaches a closed appender; the
            // server is stopped even when logging fails.
            logger.removeAppender(appender);
            appender.close();
            server.stop();
        }
        assertTrue("server got the event", !received.isEmpty());
        BasicLog4jMessage message = (BasicLog4jMessage) received.get(0);
        assertEquals("hello " + port, message.getMessage());
        assertEquals(Level.WARN, message.getLevel());
    }
}
