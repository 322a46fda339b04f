/*
 * Contract for a lifecycle-managed client endpoint aimed at one host and port. It holds a single
 * transport built by a pluggable factory and passes that transport's events to registered
 * listeners.
 */
package jp.syvevik.adv.common.net.socket;

import java.util.List;

import jp.syvevik.adv.common.utils.lifecycle.Lifecycle;

public interface SocketConnector extends Lifecycle {
    public int getPort();

    public String getHost();

    public SocketTransport getTransport();

    public SocketTransport.Factory getTransportFactory();

    public void setTransportFactory(SocketTransport.Factory factory);

    public List<SocketTransport.Listener> getTransportListeners();

    public boolean addTransportListener(SocketTransport.Listener listener);

    public boolean removeTransportListener(SocketTransport.Listener listener);
}
