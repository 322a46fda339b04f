/*
 * Runs a TCP server that turns each accepted connection into a SocketTransport and reports its
 * lifecycle to the base acceptor's callbacks. Starting binds the port with a Netty server
 * bootstrap whose pipeline ends in one shared Handler, and stopping unbinds and closes whatever
 * transports remain. The Handler keeps the inherited transports map in step with channel events,
 * keyed by the Netty channel id. Open creates and stores a transport; connect, message and
 * exception look it up; disconnect removes and closes it. The thread factory feeds both executors
 * and can only be replaced while the acceptor is stopped.
 */
package jp.syvevik.adv.common.net.socket.impl.netty;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.net.socket.SocketMessageListener;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.common.net.socket.impl.AbstractSocketAcceptor;
import jp.syvevik.adv.common.net.socket.impl.netty.util.CodecPipelineFactory;
import jp.syvevik.adv.common.net.socket.util.SocketTransportUtils;
import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;
import jp.syvevik.adv.common.utils.logging.log4j.Log4jInitializer;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyAcceptor extends AbstractSocketAcceptor {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(NettyAcceptor.class);

    /**
     * Rebuilt on every bind; unbind releases its executors but keeps the reference.
     */
    protected ServerBootstrap serverBootstrap;

    protected Channel serverChannel;

    /**
     * Empty until a caller sets a factory or bind installs the default one; both boss and worker
     * executors draw threads from it.
     */
    protected final AtomicReference<ThreadFactory> threadFactory = new AtomicReference<ThreadFactory>();

    public NettyAcceptor() {
        this(0);
    }

    public NettyAcceptor(int port) {
        this.port = port;
        // The default factory builds one NettyTransport per accepted channel with no message
        // listener, so incoming messages are only logged as missed until a listener-bearing
        // factory is set.
        setTransportFactory(new NettyTransport.FactoryImpl());
    }

    @Override
    protected void doStart() throws Exception {
        // The port is bound after the base start and unbound before the base stop, so channel
        // events only arrive while the base class is started.
        super.doStart();
        bind(getPort());
    }

    @Override
    protected void doStop(long timeout) throws Exception {
        unbind();
        super.doStop(timeout);
    }

    public ThreadFactory getThreadFactory() {
        return threadFactory.get();
    }

    public void setThreadFactory(ThreadFactory threadFactory) {
        // bind reads the factory once to build its executors, so changing it while running would
        // have no effect and is rejected.
        assertNotRunning();
        this.threadFactory.set(threadFactory);
    }

    protected void bind(int port) throws Exception {
        // compareAndSet installs the default only when no factory is set, so a caller's factory
        // wins and the default persists across restarts.
        threadFactory.compareAndSet(null, new XThreadFactory(
                "netty-shell-acceptor"));

        // Cached pools grow on demand: the boss executor accepts connections and the worker
        // executor does channel I/O.
        Executor bossExecutor   = Executors.newCachedThreadPool(threadFactory.get());
        Executor workerExecutor = Executors.newCachedThreadPool(threadFactory.get());

        serverBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                bossExecutor, workerExecutor));

        // getChannelHandler is called once per bind, so a single Handler instance serves every
        // accepted channel and finds each transport by channel id.
        serverBootstrap.setPipelineFactory(new CodecPipelineFactory(getChannelHandler()));
        // The "child." prefix applies these options to accepted connections rather than to the
        // listening socket.
        serverBootstrap.setOption("child.tcpNoDelay", true);
        serverBootstrap.setOption("child.keepAlive", true);

        // Netty's bind blocks until the port is bound and throws if it cannot be bound, which
        // makes doStart fail.
        serverChannel = serverBootstrap.bind(new InetSocketAddress(getPort()));
        LOGGER.info("listening on port: " + getPort());
    }

    protected void unbind() {
        // The server channel is closed first; transports still held in the map are then closed one
        // by one, and finally the bootstrap resources stop the boss and worker executors.
        if (serverChannel != null) {
            // Waiting for the close ensures no new connections are accepted while the remaining
            // transports are closed below.
            serverChannel.close().awaitUninterruptibly();
            serverChannel = null;
        }

        for (SocketTransport transport : transports.values()) {
            SocketTransportUtils.closeQuietly(transport);
        }

        serverBootstrap.releaseExternalResources();

        // Any entry not already removed by a disconnect event is dropped here, so a later start
        // begins with an empty map.
        transports.clear();
    }

    /**
     * Override to supply a different handler; it is called once per bind, and the result is shared
     * by all channels.
     */
    protected SimpleChannelHandler getChannelHandler() {
        return new Handler();
    }

    protected class Handler extends SimpleChannelHandler {

        @Override
        public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
            Channel channel = e.getChannel();

            if (isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("channel opened, remote address: {}", channel
                        .getRemoteAddress());
            }

            // Creates a new transport instance.
            SocketTransport transport = getTransportFactory().create(channel);

            // Stores the transport into the transport map.
            SocketTransport existing = transports
                    .putIfAbsent(channel.getId(), transport);

            // On a duplicate id the earlier transport stays in the map and only a warning is
            // logged; the create callback below still receives the newly created transport.
            if (existing != null) {
                LOGGER.warn("duplicate transport, remote address: "
                        + channel.getRemoteAddress());
            }

            // on create callback.
            notifyTransportOnCreate(transport);
        }

        @Override
        public void channelClosed(ChannelHandlerContext ctx,
                ChannelStateEvent e) {
            // Only logged; the map entry is removed in channelDisconnected, which Netty delivers
            // before the close event.
            Channel channel = e.getChannel();

            if (isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("channel closed, remote address: {}", channel
                        .getRemoteAddress());
            }
        }

        @Override
        public void channelConnected(ChannelHandlerContext ctx,
                ChannelStateEvent e) {
            Channel channel = e.getChannel();

            if (isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("channel connected, remote address: {}", channel
                        .getRemoteAddress());
            }

            // Finds the transport.
            SocketTransport transport = transports.get(channel.getId());

            // Without a stored transport, for example after unbind has cleared the map, no connect
            // callback is sent.
            if (transport == null) {
                LOGGER.warn("failed to loockup transport, remote address: "
                        + channel.getRemoteAddress());
            } else {
                // on connect callback.
                notifyTransportOnConnect(transport);
            }
        }

        @Override
        public void channelDisconnected(ChannelHandlerContext ctx,
                ChannelStateEvent e) {
            Channel channel = e.getChannel();

            if (isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("channel disconnected, remote address: {}", channel
                        .getRemoteAddress());
            }

            // Finds and removes the transport.
            SocketTransport transport = transports.remove(channel.getId());

            if (transport == null) {
                LOGGER.warn("failed to loockup transport, remote address: "
                        + channel.getRemoteAddress());
            } else {
                // The entry is already removed from the map, so unbind's close loop will not see
                // it again; listeners are notified only after the transport is closed.
                SocketTransportUtils.closeQuietly(transport);

                // on disconnect callback.
                notifyTransportOnDisconnect(transport);
            }
        }

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
            Channel channel = e.getChannel();

            if (isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info(
                        "received a message: {} from remote address: {}", e
                                .getMessage(), channel.getRemoteAddress());
            }

            // Finds the transport.
            SocketTransport transport = transports.get(channel.getId());

            if (transport == null) {
                LOGGER.warn("failed to loockup transport, remote address: "
                        + channel.getRemoteAddress());
            } else {
                // Only transports that implement SocketMessageListener receive messages. The cast
                // assumes the codec pipeline decodes every message to a Serializable object.
                if(transport instanceof SocketMessageListener){
                    ((SocketMessageListener)transport).onMessage(transport, (Serializable)e.getMessage());
                }
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            Channel channel = e.getChannel();

            // Every exception is logged at error level, even when no transport is found for the
            // callback.
            LOGGER.error("unhandled exception, remote address: "
                    + channel.getRemoteAddress(), e.getCause());

            // Finds the transport.
            SocketTransport transport = transports.get(channel.getId());

            if (transport == null) {
                LOGGER.warn("failed to loockup transport, remote address: "
                        + channel.getRemoteAddress());
            } else {
                // on exception callback.
                notifyTransportOnException(transport, e.getCause());
            }
        }
    }

    /**
     * Demo server on port 6789 that runs until the line "quit" is typed or standard input ends.
     */
    public static void main(String[] args) {
        try {
            Log4jInitializer.initialize();

            NettyAcceptor acceptor = new NettyAcceptor(6789);
            acceptor.start();

            System.out.println("press 'quit' to quit the netty shell acceptor");

            BufferedReader br = new BufferedReader(new InputStreamReader(
                    System.in));
            String line = br.readLine();

            while (line != null) {
                // An exact, case-sensitive match; any other line is ignored.
                if (line.equals("quit")) {
                    break;
                }
                line = br.readLine();
            }

            // Stopping unbinds the port and closes the transports that are still connected.
            acceptor.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
