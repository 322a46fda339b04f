/*
 * Shared lifecycle and registry base for discovery agents: subclasses supply doStart and doStop,
 * and start and stop wrap them with an atomic started flag so each transition runs once.
 * Registered services and listeners live in copy-on-write lists that callers get back directly.
 * Subclasses report peers through the two notify methods, which pass each event to every listener.
 */
package jp.syvevik.adv.common.net.multicast.discovery.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.net.multicast.discovery.DiscoveryAgent;
import jp.syvevik.adv.common.net.multicast.discovery.DiscoveryListener;
import jp.syvevik.adv.common.net.multicast.discovery.DiscoveryService;
import jp.syvevik.adv.common.net.multicast.discovery.DiscoveryURI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多播发现抽象
 */
public abstract class AbstractDiscoveryAgent implements DiscoveryAgent {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDiscoveryAgent.class);

	protected final AtomicBoolean started;
	protected final DiscoveryURI discoveryURI;
	protected final CopyOnWriteArrayList<DiscoveryListener> listeners;
	protected final CopyOnWriteArrayList<DiscoveryService> registeredServices;
		
	protected abstract void doStart() throws Exception;
	protected abstract void doStop() throws Exception;			
	
	public AbstractDiscoveryAgent(String host, int port){
		this.started = new AtomicBoolean(false);
		this.discoveryURI = new DiscoveryURI(host, port);
		this.listeners = new CopyOnWriteArrayList<DiscoveryListener>();
		this.registeredServices = new CopyOnWriteArrayList<DiscoveryService>();
	}
		
	@Override
	public final boolean isStarted(){
		return started.get();
	}
	
	public final void start() throws Exception{
		// Only the caller that flips the flag from false to true runs doStart; repeated or
		// concurrent calls return at once.
		if(!started.compareAndSet(false, true)){
			return;
		}
		boolean successful = false;
		try {
			doStart();
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("multicast discovery agent started, uri: {}", getDiscoveryURI());
			}
			successful = true;
		} finally{
			// If doStart throws, stop flips the flag back and runs doStop, so a subclass's doStop
			// may run after a partial start; the original exception still propagates.
			if(!successful){
				stop();
			}
		}		
	}

	/**
	 * Does not throw: doStop failures are logged, and the flag is already false, so a later start
	 * can try again.
	 */
	public final void stop(){
		if(!started.compareAndSet(true, false)){
			return;
		}
		try {
			doStop();
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("multicast discovery agent stopped, uri: {}", getDiscoveryURI());
			}
		} catch (Exception e) {
			LOGGER.error("failed to stop discovery agent, uri: {}", getDiscoveryURI(), e);
		}
	}
	
	@Override
	public DiscoveryURI getDiscoveryURI() {
		return discoveryURI;
	}

	@Override
	public List<DiscoveryListener> getDiscoveryListeners() {
		return listeners;
	}
	
	@Override
	public void addDiscoveryListener(DiscoveryListener listener) {
		// The contains check uses equals, so an equal listener is not added twice, and null is
		// ignored.
		if(listener != null && !listeners.contains(listener)){
			listeners.add(listener);
		}
	}

	@Override
	public void removeDiscoveryListener(DiscoveryListener listener) {
		if(listener != null){
			listeners.remove(listener);
		}
	}
	
	@Override
	public List<DiscoveryService> getRegisteredServices(){
		return registeredServices;
	}
	
	@Override
	public boolean register(DiscoveryService service){
		// Returns false for null or for a service already present by equals, and true once the
		// service is appended.
		if(service != null && !registeredServices.contains(service)){
			return registeredServices.add(service);
		}
		return false;
	}
	
	@Override
	public boolean unregister(DiscoveryService service){
		if(service == null){
			return false;
		}
		return registeredServices.remove(service);
	}
	
	/**
	 * 处理终端连入事件
	 */
	protected void notifyDiscoveryServiceJoined(DiscoveryService service){
		// Iteration runs over a snapshot of the copy-on-write list, so a listener may add or
		// remove listeners during its callback; each listener's exception is logged so the rest
		// are still called.
		for(DiscoveryListener listener: listeners){
			try{
				listener.onJoined(this, service);
			}catch(Exception e){
				LOGGER.error("unhandled exception in discovery listener, uri: {}", getDiscoveryURI(), e);
			}
		}
	}

	/**
	 * 处理终端退出事件
	 */
	protected void notifyDiscoveryServiceLeft(DiscoveryService service){
		for(DiscoveryListener listener: listeners){
			try{
				listener.onLeft(this, service);
			}catch(Exception e){
				LOGGER.error("unhandled exception in discovery listener, uri: {}", getDiscoveryURI(), e);
			}
		}
	}
}
