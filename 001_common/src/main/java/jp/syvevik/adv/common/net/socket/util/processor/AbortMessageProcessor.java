/*
 * Stops processing of every message by throwing a runtime exception without calling proceed, so
 * later processors and the tail never run and the exception propagates out of proceed and
 * onMessage.
 */
package jp.syvevik.adv.common.net.socket.util.processor;

import java.io.Serializable;

import jp.syvevik.adv.common.net.socket.SocketMessageProcessor;
import jp.syvevik.adv.common.net.socket.SocketTransport;

import org.apache.commons.lang.exception.NestableRuntimeException;

public class AbortMessageProcessor implements SocketMessageProcessor {

	public AbortMessageProcessor() {
	}

	@Override
	public void process(ProcessorChain chain, SocketTransport transport,
			Serializable message) {
		throw new NestableRuntimeException("");
	}

}
