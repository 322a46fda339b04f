/*
 * Base for SocketConnector implementations that holds target settings, one transport and listener
 * fan-out, leaving socket work to subclasses. setHost and setPort call assertNotRunning before
 * storing. The connect timeout and factory sit in atomics with no such call, so they can change at
 * any time. The notify methods call listeners in registration order and log, not rethrow, any
 * Exception. doStart and doStop do nothing here.
 */
package jp.syvevik.adv.common.net.socket.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.net.socket.SocketConnector;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSocketConnector extends AbstractLifecycle implements SocketConnector {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSocketConnector.class);

    protected int port;
    protected String host;
    /**
     * Defaults to 5000. Unlike host and port, it can be changed without checking the running
     * state.
     */
    protected final AtomicLong connectTimeout = new AtomicLong(5000);
    protected final List<SocketTransport.Listener> transportListenres;
    protected final AtomicReference<SocketTransport.Factory> transportFactory = new AtomicReference<SocketTransport.Factory>();
    /**
     * Volatile so a transport assigned on one thread is seen by getTransport on others. It stays
     * null until a subclass assigns it.
     */
    protected volatile SocketTransport transport;

    public AbstractSocketConnector() {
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

    public String getHost() {
        return host;
    }

    /**
     * No validation; a null or empty host is stored as given.
     */
    public void setHost(String host) {
        assertNotRunning();

        this.host = host;
    }

    public long getConnectTimeout() {
        return connectTimeout.get();
    }

    public void setConnectTimeout(long timeout) {
        connectTimeout.set(timeout);
    }

    public SocketTransport getTransport() {
        return transport;
    }

    public SocketTransport.Factory getTransportFactory() {
        return transportFactory.get();
    }

    public void setTransportFactory(SocketTransport.Factory factory) {
        transportFactory.set(factory);
    }

    /**
     * A fresh copy, so callers can iterate or change it without affecting later notifications.
     */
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
     * Catches Exception only, so an Error thrown by a listener propagates to the caller and skips
     * the remaining listeners.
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
