/*
 * Chain-style message handler: each processor gets the message plus a chain whose proceed call
 * hands it to the next step.
 */
package jp.syvevik.adv.common.net.socket;

import java.io.Serializable;

public interface SocketMessageProcessor {
    public void process(ProcessorChain chain, SocketTransport transport, Serializable message);

    public interface ProcessorChain {
        public void proceed(SocketTransport transport, Serializable message);
    }
}
