/*
 * Opens one TCP client connection through Netty and exposes it as the inherited transport field.
 * Starting runs connect, which builds a client bootstrap, waits up to the connect timeout, and
 * throws on timeout or failure. A fresh Handler per connect creates the transport in channelOpen
 * and reports connect, message, disconnect and exception events to the base connector. When the
 * channel disconnects, the Handler starts a Terminator thread that stops the whole connector.
 * Stopping closes the transport and releases the bootstrap's executors.
 */
package jp.syvevik.adv.common.net.socket.impl.netty;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.net.socket.SocketMessageListener;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.common.net.socket.impl.AbstractSocketConnector;
import jp.syvevik.adv.common.net.socket.impl.netty.util.CodecPipelineFactory;
import jp.syvevik.adv.common.net.socket.util.SocketTransportUtils;
import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;
import jp.syvevik.adv.common.utils.lifecycle.LifecycleUtils;
import jp.syvevik.adv.common.utils.logging.log4j.Log4jInitializer;

import org.apache.commons.lang.exception.NestableException;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyConnector extends AbstractSocketConnector {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(NettyConnector.class);

    /**
     * Built in connect and released and set to null in disconnect.
     */
    protected ClientBootstrap clientBootstrap;

    /**
     * Empty until a caller sets a factory or connect installs the default one.
     */
    protected final AtomicReference<ThreadFactory> threadFactory = new AtomicReference<ThreadFactory>();

    public NettyConnector() {
        this(null, 0);
    }

    public NettyConnector(String host, int port) {
        this.host = host;
        this.port = port;
        // The default factory creates a NettyTransport with no message listener, so received
        // messages are logged as missed until another factory is set.
        super.setTransportFactory(new NettyTransport.FactoryImpl());
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();
        // If connect throws on timeout or failure, the exception propagates out of doStart.
        connect();
    }

    @Override
    protected void doStop(long timeout) throws Exception {
        disconnect();
        super.doStop(timeout);
    }

    public ThreadFactory getThreadFactory() {
        return threadFactory.get();
    }

    public void setThreadFactory(ThreadFactory threadFactory) {
        // Only connect reads the factory, so a change takes effect at the next start.
        this.threadFactory.set(threadFactory);
    }

    protected void connect() throws Exception {
        LOGGER.info("connecting to host: {}, port: {}", getHost(), getPort());

        // The default is installed only when no factory was set before, and it is reused on later
        // starts.
        threadFactory.compareAndSet(null, new XThreadFactory(
                "netty-shell-connector", false));

        Executor bossExecutor   = Executors.newCachedThreadPool(threadFactory.get());
        Executor workerExecutor = Executors.newCachedThreadPool(threadFactory.get());

        clientBootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
                bossExecutor, workerExecutor));

        // A new Handler per connect gives each connection its own channelTransport.
        clientBootstrap.setPipelineFactory(new CodecPipelineFactory(new Handler()));
        // Unlike the acceptor's "child." options, these apply directly to the client channel.
        clientBootstrap.setOption("tcpNoDelay", true);
        clientBootstrap.setOption("keepAlive", true);

        ChannelFuture future = clientBootstrap.connect(new InetSocketAddress(
                getHost(), getPort()));

        // Netty's await(long) takes milliseconds, so getConnectTimeout is treated as milliseconds;
        // an interrupt ends the wait with InterruptedException.
        future.await(getConnectTimeout());

        if (!future.isDone()) {
            throw new TimeoutException("connect timeout, host: " + getHost()
                    + ", port: " + getPort() + ", timeout: "
                    + getConnectTimeout());
        }

        // The transport field was set by Handler.channelOpen when connect created the channel.
        if (future.isSuccess()) {
            LOGGER.info(
                    "successfully connected to host: {}, port: {}, transport id: {}",
                    new Object[] { getHost(), getPort(), transport.getId() });
        } else {
            // A finished but failed attempt is wrapped with Netty's cause.
            throw new NestableException("failed to connect, host: " + getHost()
                    + ", port: " + getPort(), future.getCause());
        }
    }

    protected void disconnect() throws Exception {
        LOGGER.info("disconnecting from host: {}, port: {}, transport id: {}",
                new Object[] { getHost(), getPort(), transport.getId() });

        try {
            // closeQuietly does not throw, and the finally clears the field, so later callers
            // never see the closed transport.
            SocketTransportUtils.closeQuietly(transport);
        } finally {
            transport = null;
        }

        // This shuts down the boss and worker executors; connect must run again before the
        // bootstrap is used.
        clientBootstrap.releaseExternalResources();
        clientBootstrap = null;

        LOGGER.info("successfully disconnected from host: {}, port: {}", getHost(), getPort());
    }

    protected class Handler extends SimpleChannelHandler {
        // This channel's transport; stopping clears the connector's field before the disconnected event runs.
        private SocketTransport channelTransport;

        /**
         * Runs when connect creates the channel and assigns both the connector's transport and
         * this handler's own copy.
         */
        @Override
        public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
            Channel channel = e.getChannel();

            if (isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("channel opened, local address: {}, remote address: {}",
                        channel.getLocalAddress(), channel.getRemoteAddress());
            }

            // Creates a new transport.
            transport = channelTransport = getTransportFactory().create(channel);
            // on create callback.
            notifyTransportOnCreate(transport);
        }

        @Override
        public void channelClosed(ChannelHandlerContext ctx,
                ChannelStateEvent e) {
            Channel channel = e.getChannel();

            if (isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("channel closed, local address: {}, remote address: {}",
                        channel.getLocalAddress(), channel.getRemoteAddress());
            }
        }

        /**
         * Uses the handler's copy, which is set in channelOpen and belongs only to this
         * connection.
         */
        @Override
        public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
            Channel channel = e.getChannel();

            if (isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("channel connected, local address: {}, remote address: {}",
                        channel.getLocalAddress(), channel.getRemoteAddress());
            }

            // on connect callback.
            notifyTransportOnConnect(channelTransport);
        }

        @Override
        public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
            Channel channel = e.getChannel();

            if (isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("channel disconnected, local address: {}, remote address: {}",
                        channel.getLocalAddress(), channel.getRemoteAddress());
            }

            // on disconnect callback.
            notifyTransportOnDisconnect(channelTransport);

            // A server-side disconnect stops the whole connector. The stop runs on its own thread
            // because stopping releases the executors whose I/O thread is delivering this event.
            new Terminator().start();
        }

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
            Channel channel = e.getChannel();

            if (isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info(
                        "received a message: {} from remote address: {}", e
                                .getMessage(), channel.getRemoteAddress());
            }

            // Reads the connector's field, so once disconnect has cleared it the null fails
            // instanceof and the message is dropped.
            if(transport instanceof SocketMessageListener){
                ((SocketMessageListener)transport).onMessage(transport, (Serializable)e.getMessage());
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            Channel channel = e.getChannel();

            LOGGER.error("unhandled exception in session, remote address: "
                    + channel.getRemoteAddress(), e.getCause());

            // on exception callback.
            notifyTransportOnException(transport, e.getCause());
        }
    }

    /**
     * Thread that stops the owning connector with a zero timeout, without throwing.
     */
    private class Terminator extends Thread {

        public Terminator() {
            super("terminator");
        }

        @Override
        public void run() {
            LifecycleUtils.stopQuietly(NettyConnector.this, 0L);
        }
    }

    /**
     * Demo client for the acceptor's demo port. main returns right after start, and the connector
     * stops through Terminator once the server disconnects.
     */
    public static void main(String[] args) {
        try {
            Log4jInitializer.initialize();

            NettyConnector connector = new NettyConnector("localhost", 6789);
            connector.setVerbose(false);
            connector.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
