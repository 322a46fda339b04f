/*
 * Dispatches each incoming socket message through an ordered list of processors and then a tail
 * processor. onMessage may log the message, then starts a new ProcessorChainImpl. Each processor
 * is handed that chain and passes the message on only by calling proceed, so a processor that
 * doesn't call it stops the message there. The list, the tail and the verbose flag sit in
 * concurrent holders, so they can be changed while other threads dispatch.
 */
package jp.syvevik.adv.common.net.socket.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.net.socket.SocketMessageListener;
import jp.syvevik.adv.common.net.socket.SocketMessageProcessor;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.common.net.socket.util.processor.LoggingMessageProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageProcessorListener 
	implements SocketMessageListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(MessageProcessorListener.class);
	
	protected final AtomicBoolean verbose;
	protected final AtomicReference<SocketMessageProcessor> tail;
	/**
	 * Iterators of this list work on a snapshot, so a processor added or removed during a dispatch
	 * only affects later messages.
	 */
	protected final CopyOnWriteArrayList<SocketMessageProcessor> processors;
	
	/**
	 * Starts with no processors and a tail that only logs, so every message is logged and nothing
	 * more.
	 */
	public MessageProcessorListener() {
		this(new ArrayList<SocketMessageProcessor>());
	}
	
	public MessageProcessorListener(List<SocketMessageProcessor> processors) {
		this(processors, new LoggingMessageProcessor());
	}
	
	public MessageProcessorListener(List<SocketMessageProcessor> processors,
			SocketMessageProcessor tail) {
		this.verbose = new AtomicBoolean(true);
		this.tail = new AtomicReference<SocketMessageProcessor>(tail);
		// The given list is copied, so later changes to it do not reach this listener.
		this.processors = new CopyOnWriteArrayList<SocketMessageProcessor>(processors);
	}
	
	@Override
	public void onMessage(SocketTransport transport, Serializable message) {
		if(isVerbose()) {
			if(LOGGER.isInfoEnabled()) {
				LOGGER.info("start to dispatch message: {}, remote address: {}", 
						message, transport.getRemoteAddress());
			}
		}
		
		// A fresh chain per message gives each dispatch its own iterator position; with processors
		// A and B that both call proceed, the order is A, B, then the tail.
		new ProcessorChainImpl().proceed(transport, message);
	}
	
	public boolean isVerbose() {
		return this.verbose.get();
	}
	
	public void setVerbose(boolean verbose) {
		this.verbose.set(verbose);
	}
	
	public SocketMessageProcessor getTailProcessor() {
		return this.tail.get();
	}
	
	public void setTailProcessor(SocketMessageProcessor processor) {
		this.tail.set(processor);
	}
	
	public List<SocketMessageProcessor> getProcessors() {
		// Returns a copy; changing it does not change the registered processors.
		return new ArrayList<SocketMessageProcessor>(this.processors);
	}
	
	public boolean addProcessor(SocketMessageProcessor processor) {
		return this.processors.add(processor);
	}
	
	public boolean removeProcessor(SocketMessageProcessor processor) {
		return this.processors.remove(processor);
	}
	
	// Walks the registered processors in order, then hands the message to the tail processor
	protected class ProcessorChainImpl implements SocketMessageProcessor.ProcessorChain {
		private final Iterator<SocketMessageProcessor> iterator;
		
		public ProcessorChainImpl() {
			this.iterator = processors.iterator();
		}
		
		@Override
		public void proceed(SocketTransport transport, Serializable message) {
			if(this.iterator.hasNext()) {
				this.iterator.next().process(this, transport, message);
			} else {
				// The tail receives a null chain, so it cannot proceed further; it must be
				// non-null whenever a message gets this far, since it is called directly.
				getTailProcessor().process(null, transport, message);
			}
		}
		
	}// /.end class ProcessorChainImpl
	
}
