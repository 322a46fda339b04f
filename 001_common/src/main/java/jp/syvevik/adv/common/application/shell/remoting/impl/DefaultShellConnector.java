/*
 * Lends a local console to a remote shell. The transport listener queues each ConsoleRequest, and
 * a daemon thread takes them in order: it reads a line for READ_LINE and sends it back as a
 * ConsoleResponse, and writes text for the write types. A CLOSE, a disconnect, an interrupt or a
 * failure ends that thread, which then stops the whole connector. The socket connector and console
 * factory must be set before start.
 */
package jp.syvevik.adv.common.application.shell.remoting.impl;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.remoting.ConsoleRequest;
import jp.syvevik.adv.common.application.shell.remoting.ConsoleResponse;
import jp.syvevik.adv.common.application.shell.remoting.ShellConnector;
import jp.syvevik.adv.common.net.socket.SocketConnector;
import jp.syvevik.adv.common.net.socket.SocketMessageListener;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;
import jp.syvevik.adv.common.utils.lifecycle.LifecycleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects to a remote shell and serves its console requests on a thread of its own: lines are
 * read from the local console and sent back, text is written to it. When the connection or the
 * shell ends, the console and this connector stop.
 */
public class DefaultShellConnector extends AbstractLifecycle implements ShellConnector {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultShellConnector.class);

    /**
     * Queued on disconnect; its CLOSE type ends the serving loop the same way a CLOSE from the
     * shell does.
     */
    private static final ConsoleRequest END = new ConsoleRequest(ConsoleRequest.Type.CLOSE, null);

    private SocketConnector socketConnector;
    private Console.Factory consoleFactory;

    /**
     * A new console is made on each start; after start only the serving thread uses it.
     */
    private Console console;
    /**
     * Volatile because the listener's thread reads it on disconnect while start and stop write it.
     */
    private volatile Thread server;
    /**
     * Filled by the transport listener and drained by the serving thread; it is unbounded, so
     * offer never blocks the listener.
     */
    private final BlockingQueue<ConsoleRequest> requests = new LinkedBlockingQueue<ConsoleRequest>();
    private final TransportListener transportListener = new TransportListener();

    public SocketConnector getSocketConnector() {
        return socketConnector;
    }

    public void setSocketConnector(SocketConnector socketConnector) {
        this.socketConnector = socketConnector;
    }

    public void setConsoleFactory(Console.Factory consoleFactory) {
        this.consoleFactory = consoleFactory;
    }

    @Override
    protected void doStart() throws Exception {
        // Drops requests left from a previous run, END included, which would otherwise end the new
        // serving thread at once.
        requests.clear();
        console = consoleFactory.create(null);
        console.start();

        // The listener is added before the connector starts so that onCreate sees the transport
        // and hooks itself in as its message listener.
        socketConnector.addTransportListener(transportListener);
        socketConnector.start();

        // The transport is read after the connector has started; the serving thread sends every
        // response through it.
        server = new Thread(new Server(socketConnector.getTransport()), "shell-connector");
        server.setDaemon(true);
        server.start();
    }

    @Override
    protected void doStop(long timeout) throws Exception {
        // When stop runs on the serving thread itself, at the end of Server.run, that thread is
        // not interrupted. Otherwise the interrupt wakes it from take or from a blocking console
        // read.
        if (server != null && server != Thread.currentThread()) {
            server.interrupt();
        }
        server = null;
        LifecycleUtils.stopQuietly(socketConnector, timeout);
        socketConnector.removeTransportListener(transportListener);
        LifecycleUtils.stopQuietly(console, timeout);
    }

    /**
     * Hands the requests of the transport to the serving thread, and ends it when the
     * connection ends.
     */
    private class TransportListener implements SocketTransport.Listener, SocketMessageListener {
        public void onCreate(SocketTransport transport) {
            transport.setMessageListener(this);
        }

        public void onConnect(SocketTransport transport) {
        }

        public void onDisconnect(SocketTransport transport) {
            // The serving thread may wait in the console for a line: it is woken to stop.
            requests.offer(END);
            // Copied to a local because stop can set the field to null between the check and the
            // interrupt.
            Thread s = server;
            if (s != null) {
                s.interrupt();
            }
        }

        public void onException(SocketTransport transport, Throwable cause) {
        }

        /**
         * Any other message is logged and dropped, so the shell gets no answer for it.
         */
        public void onMessage(SocketTransport transport, Serializable message) {
            if (message instanceof ConsoleRequest) {
                requests.offer((ConsoleRequest) message);
            } else {
                LOGGER.warn("unexpected message: {}", message);
            }
        }
    }

    private class Server implements Runnable {
        private final SocketTransport transport;

        Server(SocketTransport transport) {
            this.transport = transport;
        }

        public void run() {
            try {
                // Each take blocks until a request arrives; the loop ends on the first CLOSE,
                // whether the shell sent it or the disconnect queued END.
                for (ConsoleRequest request = requests.take(); request.getType() != ConsoleRequest.Type.CLOSE;
                        request = requests.take()) {
                    switch (request.getType()) {
                    case READ_LINE:
                        // The console's line is sent back as it is, including null when the
                        // console has no more input.
                        transport.write(new ConsoleResponse(console.readLine(request.getText())));
                        break;
                    case WRITE:
                        console.write(request.getText());
                        break;
                    // Because CLOSE ends the loop before the switch, this branch serves
                    // WRITE_LINE.
                    default:
                        console.writeLine(request.getText());
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // the connection ended or this connector is stopping
            } catch (Exception e) {
                LOGGER.error("failed to serve the remote shell", e);
            }
            // Runs however the loop ends, so the connector stops itself; doStop then sees this
            // thread as the current one and does not interrupt it.
            LifecycleUtils.stopQuietly(DefaultShellConnector.this, 0L);
        }
    }
}
