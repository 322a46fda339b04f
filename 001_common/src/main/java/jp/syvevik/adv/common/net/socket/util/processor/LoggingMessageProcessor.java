/*
 * Logs each message and its remote address at info level without calling proceed, so as a
 * registered processor it ends the chain; MessageProcessorListener uses it as its default tail,
 * where the chain is null and unused.
 */
package jp.syvevik.adv.common.net.socket.util.processor;

import java.io.Serializable;

import jp.syvevik.adv.common.net.socket.SocketMessageProcessor;
import jp.syvevik.adv.common.net.socket.SocketTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingMessageProcessor implements SocketMessageProcessor {
	private static final Logger LOGGER = LoggerFactory.getLogger(LoggingMessageProcessor.class);
	
	public LoggingMessageProcessor() {
	}

	@Override
	public void process(ProcessorChain chain, 
			SocketTransport transport, Serializable message) {
		LOGGER.info("processed a message: {}, remote address: {}", 
				message, transport.getRemoteAddress());
	}
	
}
