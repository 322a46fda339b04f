/*
 * Runs the same object exchange against the Netty and the MINA socket implementations, each on a
 * free loopback port. Endpoint is registered as a transport listener. When a transport is created
 * it makes itself the message listener, then queues every message and disconnect notice it sees;
 * in echo mode it also writes back "echo: " plus the message. The echo helper sends a Date from
 * the connector and waits for the server's copy and the echoed string. It then stops the acceptor
 * and expects the client to report a disconnect for the same transport. stopConnector checks that
 * stopping the connector itself also reports the disconnect. In both helpers the acceptor is
 * started before the connector.
 */
package jp.syvevik.adv.common.net;

import static jp.syvevik.adv.common.FreePort.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.syvevik.adv.common.net.socket.SocketAcceptor;
import jp.syvevik.adv.common.net.socket.SocketConnector;
import jp.syvevik.adv.common.net.socket.SocketMessageListener;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.common.net.socket.impl.mina.MinaAcceptor;
import jp.syvevik.adv.common.net.socket.impl.mina.MinaConnector;
import jp.syvevik.adv.common.net.socket.impl.netty.NettyAcceptor;
import jp.syvevik.adv.common.net.socket.impl.netty.NettyConnector;

import org.junit.Test;

/** Socket acceptors and connectors exchange objects both ways. */
public class SocketTest {

    @Test
    public void nettyEcho() throws Exception {
        int port = freePort();
        echo(new NettyAcceptor(port), new NettyConnector("127.0.0.1", port));
    }

    @Test(timeout = 20000)
    public void minaEchoAndDisconnectNotice() throws Exception {
        int port = freePort();
        echo(new MinaAcceptor(port), new MinaConnector("127.0.0.1", port));
    }

    @Test(timeout = 20000)
    public void aStoppedConnectorReportsItsDisconnect() throws Exception {
        int port = freePort();
        stopConnector(new MinaAcceptor(port), new MinaConnector("127.0.0.1", port));
        // A fresh port for the Netty pair keeps it from binding the port the MINA acceptor has
        // just released.
        port = freePort();
        stopConnector(new NettyAcceptor(port), new NettyConnector("127.0.0.1", port));
    }

    /** Each side hands what it receives to a queue; the acceptor answers with an echo, written
     * from its message handler. */
    static class Endpoint implements SocketTransport.Listener, SocketMessageListener {
        /**
         * Blocking queues let the test thread poll with a timeout while the socket library's
         * threads add entries.
         */
        final BlockingQueue<Serializable> received = new LinkedBlockingQueue<Serializable>();
        final BlockingQueue<Object> disconnected = new LinkedBlockingQueue<Object>();
        final boolean echo;

        Endpoint(boolean echo) {
            this.echo = echo;
        }

        public void onCreate(SocketTransport transport) {
            transport.setMessageListener(this);
        }

        public void onConnect(SocketTransport transport) {
        }

        public void onDisconnect(SocketTransport transport) {
            // A null transport is recorded as the string "null", because LinkedBlockingQueue
            // rejects null elements. That way the later assertSame fails instead of add throwing
            // on an I/O thread.
            disconnected.add(transport == null ? "null" : transport);
        }

        public void onException(SocketTransport transport, Throwable cause) {
        }

        /**
         * The reply is written on the transport that delivered the message, from inside the
         * handler. Write failures are wrapped so they surface unchecked.
         */
        public void onMessage(final SocketTransport transport, final Serializable message) {
            received.add(message);
            if (echo) {
                try {
                    transport.write("echo: " + message);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void stopConnector(SocketAcceptor acceptor, SocketConnector connector) throws Exception {
        Endpoint client = new Endpoint(false);
        connector.addTransportListener(client);
        // The acceptor must be listening before the connector connects. The finally block stops it
        // even when the assertion fails.
        acceptor.start();
        try {
            connector.start();
            SocketTransport transport = connector.getTransport();
            connector.stop();
            // poll returns null if no notice arrives within ten seconds, which makes assertSame
            // fail.
            assertSame(transport, client.disconnected.poll(10, TimeUnit.SECONDS));
        } finally {
            acceptor.stop();
        }
    }

    private void echo(SocketAcceptor acceptor, SocketConnector connector) throws Exception {
        Endpoint server = new Endpoint(true);
        Endpoint client = new Endpoint(false);
        acceptor.addTransportListener(server);
        connector.addTransportListener(client);
        acceptor.start();
        try {
            connector.start();
            SocketTransport transport = connector.getTransport();
            // Date(0) is Serializable and compares by value, so the server's received copy equals
            // a fresh Date(0). The reply is the string "echo: " followed by that date's
            // toString().
            transport.write(new java.util.Date(0));
            assertEquals(new java.util.Date(0), server.received.poll(10, TimeUnit.SECONDS));
            assertEquals("echo: " + new java.util.Date(0), client.received.poll(10, TimeUnit.SECONDS));
            // Stopping the server side first checks that a close started by the acceptor reaches
            // the client as a disconnect for the same transport.
            acceptor.stop();
            assertSame(transport, client.disconnected.poll(10, TimeUnit.SECONDS));
        } finally {
            // Cleanup runs on every path. The acceptor may already have been stopped on the
            // success path.
            connector.stop();
            acceptor.stop();
        }
    }
}
