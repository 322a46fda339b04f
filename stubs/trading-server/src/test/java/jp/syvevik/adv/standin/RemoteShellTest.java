package jp.syvevik.adv.standin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.console.AbstractConsole;
import jp.syvevik.adv.common.application.shell.remoting.impl.DefaultShellConnector;
import jp.syvevik.adv.common.net.socket.impl.netty.NettyConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The remote shell that the stand-in serves, as the client's Shell view joins it: a
 * DefaultShellConnector lending its console; the connector stops when the server goes away.
 */
public class RemoteShellTest {

    private StandInServer server;
    private int shellPort;
    private final FedConsole console = new FedConsole();
    private DefaultShellConnector connector;

    @Before
    public void setUp() throws Exception {
        shellPort = freePort();
        server = new StandInServer("127.0.0.1", shellPort, freePort());
        server.start();
        connector = new DefaultShellConnector();
        connector.setSocketConnector(new NettyConnector("127.0.0.1", shellPort));
        connector.setConsoleFactory(new Console.Factory() {
            public Console create(Object arg) {
                return console;
            }
        });
        connector.setVerbose(false);
        connector.start();
    }

    @After
    public void tearDown() throws Exception {
        connector.stop(0L);
        server.stop();
    }

    @Test
    public void theConnectorStopsWhenTheServerGoesAway() throws Exception {
        console.type("echo -m up");
        console.expect("up");
        server.stop();
        assertTrue(connector.awaitTermination(10000));
        assertFalse(connector.isRunning());
        assertFalse(console.isRunning());
    }

    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    /** A console whose input the test types and whose output it reads. */
    static class FedConsole extends AbstractConsole {
        private final BlockingQueue<String> input = new LinkedBlockingQueue<String>();
        private final StringBuffer output = new StringBuffer();

        void type(String line) {
            input.add(line);
        }

        void expect(String text) throws InterruptedException {
            for (int i = 0; i < 100 && output.indexOf(text) < 0; i++) {
                Thread.sleep(100);
            }
            assertTrue("console shows " + text + ": " + output, output.indexOf(text) >= 0);
            output.setLength(0);
        }

        public String readLine() throws Exception {
            return input.take();
        }

        public String readLine(String prompt) throws Exception {
            return input.take();
        }

        public void write(String line) {
            output.append(line);
        }

        public void writeLine(String line) {
            output.append(line).append('\n');
        }

        @Override
        protected void doStart() {
        }

        @Override
        protected void doStop(long timeout) {
        }
    }
}
