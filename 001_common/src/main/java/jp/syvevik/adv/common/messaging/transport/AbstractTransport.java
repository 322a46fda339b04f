package jp.syvevik.adv.common.messaging.transport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.messaging.Destination;
import jp.syvevik.adv.common.messaging.MessagingException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The abstract class for {@link Transport}. 
 * 
 * @param <T> The type of message.
 */
public abstract class AbstractTransport<T> implements Transport<T> {
    // logger for this class
    private final static Logger LOGGER = LoggerFactory.getLogger(AbstractTransport.class);

    /**
     * Shared across threads; connect and disconnect flip these flags with compare-and-set instead
     * of locks.
     */
    protected final AtomicBoolean verbose;
    protected final AtomicBoolean connected;
    protected final Destination destiantion;
    /**
     * Copy-on-write so the notify loops iterate a snapshot; a listener may add or remove listeners
     * while being notified without a concurrent modification error.
     */
    protected final CopyOnWriteArrayList<TransportListener<T>> listeners;

    /**
     * Connects to the message destination.
     * 
     * @throws Exception Failed to connect to the destination.
     */
    protected abstract void doConnect() throws Exception;

    /**
     * Disconnects from the destination.
     * 
     * @throws Exception Failed to disconnect.
     */
    protected abstract void doDisconnect() throws Exception;

    /**
     * Constructs the transport with the specified destination.
     * 
     * @param destiantion The specified destination.
     */
    public AbstractTransport(Destination destiantion) {
        this.destiantion = destiantion;
        this.verbose = new AtomicBoolean(false);
        this.connected = new AtomicBoolean(false);
        this.listeners = new CopyOnWriteArrayList<TransportListener<T>>();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("destination", getDestination())
                .append("connected", connected.get())
                .toString();
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.transport.Transport#isConnected()
     */
    @Override
    public final boolean isConnected() {
        return connected.get();
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.transport.Transport#connect()
     */
    @Override
    public final void connect() throws MessagingException {
        // check the state
        if (!connected.compareAndSet(false, true)) {
            // A second connect is only logged, not thrown, so callers can call connect repeatedly
            // without checking isConnected first.
            LOGGER.warn("the transport has already been connected, destination: " + getDestination());
            return;
        }

        // connect
        boolean successful = false; // successful to connect
        // Stays null on success; listeners read null as a successful connect.
        MessagingException me = null; // the exception for listener
        try {
            // check the domain
            Destination.Domain domain = getDestination().getDomain();
            // Only queue and topic domains are accepted; any other domain fails before doConnect
            // is called.
            if (domain != Destination.Domain.queue && domain != Destination.Domain.topic) {
                // the domain is not supported
                throw new MessagingException("invalid domain", getDestination());
            }
            
            // connect
            doConnect();
            // Set only after doConnect returns normally, so the finally block can tell success
            // from failure.
            successful = true;
        } catch (MessagingException e) {
            // Already the right type, so it is passed on unwrapped to both the listeners and the
            // caller.
            me = e;
            throw me;
        } catch (Exception e) {
            // to wrap the exception
            me = new MessagingException("failed to connect", e, getDestination());
            // Other exceptions are wrapped so callers only ever see MessagingException, with the
            // destination attached.
            throw me;
        } finally {
            // notify
            notifyTransportConnected(me);

            // check the result
            if (!successful) {
                // The flag was set to true before connecting, so a failed connect must reset it;
                // disconnect also runs doDisconnect and sends a second, disconnected, notice to
                // listeners after the failed connected notice.
                disconnect();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.transport.Transport#disconnect()
     */
    @Override
    public final void disconnect() throws MessagingException {
        // check the state
        if (!connected.compareAndSet(true, false)) {
            // Also reached when disconnect is called on a transport that was never connected, so
            // only a warning is logged.
            LOGGER.warn("the transport has already been disconnected, destination: " + getDestination());
            return;
        }

        // disconnect
        MessagingException me = null; // the exception for listener
        // A failed doDisconnect is logged and passed to listeners but never thrown; the flag is
        // already false, so the transport counts as disconnected either way.
        try {
            // disconnect
            doDisconnect();
        } catch (MessagingException e) {
            me = e;
            LOGGER.error("failed to disconnect, destination: " + getDestination(), me);
        } catch (Exception e) {
            // to wrap the exception
            me = new MessagingException("failed to connect", e, getDestination());
            LOGGER.error("failed to disconnect, destination: " + getDestination(), me);
        } finally {
            // notify
            notifyTransportDisconnected(me);
        }
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.transport.Transport#isVerbose()
     */
    @Override
    public boolean isVerbose() {
        return verbose.get();
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.transport.Transport#setVerbose(boolean)
     */
    @Override
    public void setVerbose(boolean verbose) {
        this.verbose.set(verbose);
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.transport.Transport#getDestination()
     */
    @Override
    public Destination getDestination() {
        return destiantion;
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.transport.Transport#getTransportListeners()
     */
    @Override
    public List<TransportListener<T>> getTransportListeners() {
        // Returns the live list, not a copy, so changes made through it affect who is notified.
        return listeners;
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.transport.Transport#addTransportListener(jp.syvevik.adv.common.messaging.transport.TransportListener)
     */
    @Override
    public boolean addTransportListener(TransportListener<T> listener) {
        // check
        if (listener == null || listeners.contains(listener)) {
            // Null and duplicate listeners are refused, so each listener is notified at most once
            // per event.
            return false;
        }

        // add
        return listeners.add(listener);
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.transport.Transport#removeTransportListener(jp.syvevik.adv.common.messaging.transport.TransportListener)
     */
    @Override
    public boolean removeTransportListener(TransportListener<T> listener) {
        // check
        if (listener == null) {
            // Null is rejected up front and returns false rather than reaching the list.
            return false;
        }

        // remove
        return listeners.remove(listener);
    }

    /**
     * Asserts the transport is connected.
     *
     * @throws MessagingException The transport is not connected. 
     */
    protected final void assertConnected() throws MessagingException {
        if (!isConnected()) {
            throw new MessagingException("the transport is not connected", getDestination());
        }
    }

    /**
     * Asserts the transport is not connected.
     *
     * @throws MessagingException The transport should not be connected. 
     */
    protected final void assertNotConnected() throws MessagingException {
        if (isConnected()) {
            throw new MessagingException("the transport should not be connected", getDestination());
        }
    }

    /**
     * Notifies the transport listeners <em>connected</em>.
     * 
     * @param me The connection exception if exists.
     */
    protected final void notifyTransportConnected(MessagingException me) {
        // check
        if (listeners == null) {
            return;
        } else {
            // notify
            for (TransportListener<T> listener : listeners) {
                try {
                    // Each listener runs in its own try block, so one failing listener neither
                    // stops the rest nor changes the connect or disconnect result.
                    listener.onConnected(this, me);
                } catch (Exception e) {
                    LOGGER.error("failed to notify transport listener, transport: " + this, e);
                }
            }
        }
    }

    /**
     * Notifies the transport listeners <em>disconnected</em>.
     * 
     * @param me The connection exception if exists.
     */
    protected final void notifyTransportDisconnected(MessagingException me) {
        // check
        if (listeners == null) {
            return;
        } else {
            // notify
            for (TransportListener<T> listener : listeners) {
                try {
                    listener.onDisconnected(this, me);
                } catch (Exception e) {
                    LOGGER.error("failed to notify transport listener, transport: " + this, e);
                }
            }
        }
    }
}
