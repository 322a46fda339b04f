/*
 * Base for SocketAcceptor implementations that supplies shared state and listener fan-out, leaving
 * socket work to subclasses. Transports sit in a concurrent map keyed by transport id, the factory
 * in an atomic reference, and listeners in a copy-on-write list, so getters can hand out copies
 * while other threads change them. Nothing here adds to the map; subclasses fill it. doStart and
 * doStop do nothing. setPort calls assertNotRunning before storing the port.
 */
package jp.syvevik.adv.common.net.socket.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.net.socket.SocketAcceptor;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSocketAcceptor extends AbstractLifecycle implements SocketAcceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSocketAcceptor.class);

    protected int port;
    /**
     * Copy-on-write, so each notify loop walks a snapshot. A listener added or removed during a
     * notification takes effect from the next one.
     */
    protected final List<SocketTransport.Listener> transportListenres;
    /**
     * Keyed by transport id, so a second transport with an equal id would replace the first under
     * put.
     */
    protected final ConcurrentHashMap<Object, SocketTransport> transports = new ConcurrentHashMap<Object, SocketTransport>();
    protected final AtomicReference<SocketTransport.Factory> transportFactory = new AtomicReference<SocketTransport.Factory>();

    public AbstractSocketAcceptor() {
        transportListenres = new CopyOnWriteArrayList<SocketTransport.Listener>();
    }

    @Override
    protected void doStart() throws Exception {
    }

    @Override
    protected void doStop(long timeout) throws Exception {
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        assertNotRunning();

        this.port = port;
    }

    /**
     * A fresh copy in map iteration order, which is not fixed. Changing it does not touch the
     * acceptor.
     */
    public List<SocketTransport> getTransports() {
        return new ArrayList<SocketTransport>(transports.values());
    }

    public SocketTransport.Factory getTransportFactory() {
        return transportFactory.get();
    }

    /**
     * No null check; a null factory is stored as given.
     */
    public void setTransportFactory(SocketTransport.Factory factory) {
        transportFactory.set(factory);
    }

    public List<SocketTransport.Listener> getTransportListeners() {
        return new ArrayList<SocketTransport.Listener>(transportListenres);
    }

    /**
     * Duplicates are allowed: the same listener added twice is notified twice, and remove drops
     * only its first occurrence.
     */
    public boolean addTransportListener(SocketTransport.Listener listener) {
        return transportListenres.add(listener);
    }

    public boolean removeTransportListener(SocketTransport.Listener listener) {
        return transportListenres.remove(listener);
    }

    /**
     * Listeners run in registration order. Any Exception one throws is logged and the loop goes
     * on, so one failing listener does not silence the rest. An Error is not caught and skips the
     * remaining listeners.
     */
    protected void notifyTransportOnCreate(SocketTransport transport) {
        for (SocketTransport.Listener listener : transportListenres) {
            try {
                listener.onCreate(transport);
            } catch (Exception e) {
                LOGGER.error("failed to notify listener: " + listener, e);
            }
        }
    }

    protected void notifyTransportOnConnect(SocketTransport transport) {
        for (SocketTransport.Listener listener : transportListenres) {
            try {
                listener.onConnect(transport);
            } catch (Exception e) {
                LOGGER.error("failed to notify listener: " + listener, e);
            }
        }
    }

    protected void notifyTransportOnDisconnect(SocketTransport transport) {
        for (SocketTransport.Listener listener : transportListenres) {
            try {
                listener.onDisconnect(transport);
            } catch (Exception e) {
                LOGGER.error("failed to notify listener: " + listener, e);
            }
        }
    }

    protected void notifyTransportOnException(SocketTransport transport, Throwable cause) {
        for (SocketTransport.Listener listener : transportListenres) {
            try {
                listener.onException(transport, cause);
            } catch (Exception e) {
                LOGGER.error("failed to notify listener: " + listener, e);
            }
        }
    }
}
