/*
 * Adapts a Netty Channel to the SocketTransport contract. The id and both addresses come straight
 * from the channel, and closing and writing wait on Netty futures within the caller's timeout.
 * Received messages are forwarded to the listener this transport holds. FactoryImpl builds one
 * transport per channel, each with the factory's current listener.
 */
package jp.syvevik.adv.common.net.socket.impl.netty;

import java.io.Serializable;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.syvevik.adv.common.net.socket.SocketMessageListener;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.common.net.socket.impl.AbstractSocketTransport;

import org.apache.commons.lang.exception.NestableException;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyTransport extends AbstractSocketTransport implements SocketMessageListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(NettyTransport.class);

    /**
     * One transport per channel; the id and addresses are read from the channel on every call.
     */
    private final Channel channel;

    public NettyTransport(Channel channel) {
        this(channel, null);
    }

    public NettyTransport(Channel channel, SocketMessageListener listener) {
        super();
        this.channel = channel;
        // A null listener is allowed; messages then reach only the warning in onMessage.
        messageListener.set(listener);
    }

    public final Channel getChannel() {
        return channel;
    }

    @Override
    public Object getId() {
        return channel.getId();
    }

    @Override
    public SocketAddress getLocalAddress() {
        return channel.getLocalAddress();
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return channel.getRemoteAddress();
    }

    /**
     * SocketMessageListener impls
     */
    @Override
    public void onMessage(SocketTransport transport, Serializable message) {
        // With no listener the message is dropped after a warning, so nothing is queued for a
        // listener added later.
        SocketMessageListener listener = getMessageListener();
        if(listener != null) {
            listener.onMessage(transport, message);
        } else {
            LOGGER.warn("missed a message: {}, local address: {}, remote address: {}", new Object[]{
                message, transport.getLocalAddress(), transport.getRemoteAddress()
            });
        }
    }

    @Override
    protected boolean doClose(long timeout, TimeUnit unit) throws Exception {
        ChannelFuture future = channel.close();
        future.await(timeout, unit);
        // Returns false both when the close fails and when it has not finished within the timeout.
        return future.isSuccess();
    }

    @Override
    protected boolean doWrite(Serializable message, long timeout, TimeUnit unit) throws Exception {
        ChannelFuture future = channel.write(message);
        // The wait is limited to the timeout; a timeout exception is thrown below if the write
        // has not finished by then.
        future.await(timeout, unit);

        if (!future.isDone()) {
            throw new TimeoutException("write timeout, local address: "
                    + getLocalAddress() + ", remote address: " + getRemoteAddress());
        }

        // Success returns true; a failed write throws with Netty's cause instead of returning
        // false.
        if (future.isSuccess()) {
            return true;
        } else {
            throw new NestableException(
                    "failed to write message: " + message + " to remote address: "
                            + getRemoteAddress(), future.getCause());
        }
    }

    /**
     * create casts its id argument to a Channel, so callers must pass the Netty channel itself, as
     * both the acceptor and the connector do.
     */
    public static class FactoryImpl implements SocketTransport.Factory {

        private SocketMessageListener messageListener;

        public FactoryImpl() {
            this(null);
        }

        public FactoryImpl(SocketMessageListener messageListener) {
            this.messageListener = messageListener;
        }

        @Override
        public SocketTransport create(Object id) {
            Channel channel = (Channel)id;
            // The listener is read at creation time, so setMessageListener affects only transports
            // created afterwards.
            return new NettyTransport(channel, messageListener);
        }

        public SocketMessageListener getMessageListener() {
            return messageListener;
        }

        public void setMessageListener(SocketMessageListener messageListener) {
            this.messageListener = messageListener;
        }
    }
}
