/*
 * Contract for a lifecycle-managed server endpoint on one port. It keeps its accepted transports,
 * builds them through a pluggable factory and reports their events to registered listeners.
 */
package jp.syvevik.adv.common.net.socket;

import java.util.List;

import jp.syvevik.adv.common.utils.lifecycle.Lifecycle;

public interface SocketAcceptor extends Lifecycle {
    int getPort();

    List<SocketTransport> getTransports();

    SocketTransport.Factory getTransportFactory();

    void setTransportFactory(SocketTransport.Factory factory);

    List<SocketTransport.Listener> getTransportListeners();

    boolean addTransportListener(SocketTransport.Listener listener);

    boolean removeTransportListener(SocketTransport.Listener listener);
}
