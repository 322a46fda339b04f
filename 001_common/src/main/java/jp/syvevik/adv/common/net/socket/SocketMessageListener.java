/*
 * Callback invoked with a message and the transport that carried it.
 */
package jp.syvevik.adv.common.net.socket;

import java.io.Serializable;

public interface SocketMessageListener {
    public void onMessage(SocketTransport transport, Serializable message);
}
