/*
 * Discards every message: it does nothing and never calls proceed, so it silently ends the chain
 * wherever it is placed.
 */
package jp.syvevik.adv.common.net.socket.util.processor;

import java.io.Serializable;

import jp.syvevik.adv.common.net.socket.SocketMessageProcessor;
import jp.syvevik.adv.common.net.socket.SocketTransport;

public class NopMessageProcessor implements SocketMessageProcessor {

	public NopMessageProcessor() {
	}

	@Override
	public void process(ProcessorChain chain, 
			SocketTransport transport, Serializable message) {}
	
}
