/*
 * Discovers peer services over IP multicast. On start it joins the group, and one daemon thread
 * then loops: it sends each registered service as a serialized datagram once per heartbeat
 * interval, receives peers' datagrams, and drops peers whose heartbeats have stopped. Discovered
 * peers are matched by getId and stamped with the time they were last heard, and joins and
 * departures go out through the base class's listener notifications. Heartbeat interval and miss
 * count are read on every loop, while buffer size and socket timeout are fixed when start runs.
 */
package jp.syvevik.adv.common.net.multicast.discovery.impl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import jp.syvevik.adv.common.net.multicast.discovery.DiscoveryService;
import jp.syvevik.adv.common.utils.serialization.SerializationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multicast服务发现代理。用于服务注册、启动、服务间获取服务信息、及服务发现处理。
 */
public class MulticastDiscoveryAgent extends AbstractDiscoveryAgent {

	private static final Logger LOGGER = LoggerFactory.getLogger(MulticastDiscoveryAgent.class);

	protected static final int DEFAULT_MULTICAST_PORT = 9697;
	protected static final String DEFAULT_MULTICAST_HOST = "231.0.0.1";

	private Advertizer advertizer;
	private MulticastSocket multicastSocket;
	/**
	 * Receive buffer size in bytes, read once when the Advertizer is built, so a change applies
	 * only from the next start; a larger incoming datagram is cut to this size.
	 */
	private final AtomicInteger receiveBufferSize;
	private final AtomicInteger heartBeatInterval;
	private final AtomicInteger heartBeatMissBeforeDeath;
	private final CopyOnWriteArrayList<DiscoveryServiceWrapper> discoveredServices;	

	public MulticastDiscoveryAgent(){
		this(DEFAULT_MULTICAST_HOST, DEFAULT_MULTICAST_PORT);
	}
	public MulticastDiscoveryAgent(String multicastHost, int multicastPort){
		super(multicastHost, multicastPort);
		this.receiveBufferSize = new AtomicInteger(8192);
		this.heartBeatInterval = new AtomicInteger(2000);
		this.heartBeatMissBeforeDeath = new AtomicInteger(5);
		this.discoveredServices = new CopyOnWriteArrayList<DiscoveryServiceWrapper>();
	}
	
	@Override
	protected void doStart() throws Exception {
		discoveredServices.clear();
		InetAddress group = InetAddress.getByName(getDiscoveryURI().getHost());
		multicastSocket = new MulticastSocket(getDiscoveryURI().getPort());
		multicastSocket.joinGroup(group);
		// The timeout equals the heartbeat interval, so receive blocks at most that long before
		// the loop returns to send and cleanUp; a later interval change does not update it.
		multicastSocket.setSoTimeout(getHeartBeatInterval());
		// The argument means disable, so false keeps loopback on and this host's own datagrams can
		// arrive, which receive drops by id; TTL 1 keeps packets within the local network.
		multicastSocket.setLoopbackMode(false);    
		multicastSocket.setTimeToLive(1);
		advertizer = new Advertizer();
		advertizer.setDaemon(true);
		advertizer.start();
	}
	@Override
	protected void doStop() throws Exception {
		if(advertizer != null){
			// The interrupt ends the loop at its next check; closing the socket wakes a blocked
			// receive, which logs the error, and the loop then exits because the socket is closed.
			advertizer.interrupt();
		}
        InetAddress group = InetAddress.getByName(getDiscoveryURI().getHost());
        multicastSocket.leaveGroup(group);
        multicastSocket.close();
        discoveredServices.clear();
	}
	
	@Override
	public List<DiscoveryService> getDiscoveredServices() {			
		// Builds a fresh list of the wrapped services, unlike getRegisteredServices, which returns
		// the live list.
		List<DiscoveryService> r = new ArrayList<DiscoveryService>();
		for(DiscoveryServiceWrapper wrapper: discoveredServices){
			r.add(wrapper.getDelegate());
		}
		return r;
	}
	
	public int getReceiveBufferSize() {
		return receiveBufferSize.get();
	}

	public void setReceiveBufferSize(int size) {
		this.receiveBufferSize.set(size);
	}	
	
	public int getHeartBeatInterval() {
		return heartBeatInterval.get();
	}

	public void setHeartBeatInterval(int interval) {
		this.heartBeatInterval.set(interval);
	}

	public int getHeartBeatMissBeforeDeath() {
		return heartBeatMissBeforeDeath.get();
	}

	public void setHeartBeatMissBeforeDeath(int miss) {
		this.heartBeatMissBeforeDeath.set(miss);
	}

	private class Advertizer extends Thread {
		
		private long lastHeartBeatTime = 0L;
		private final byte[] buffer;
		
		private Advertizer (){
			this.buffer = new byte[getReceiveBufferSize()];
		}
		
		public void run() {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("advertizer started, uri: {}", discoveryURI);
			}
			while (!Thread.currentThread().isInterrupted() && !multicastSocket.isClosed()) {
				try {
					send();
				} catch (IOException e) {
					LOGGER.error("failed to send in advertizer", e);
				}
				try {
					receive();
				} catch (IOException e) {
					LOGGER.error("failed to receive in advertizer", e);
				}
				cleanUp();
			}
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("advertizer stopped, uri: {}", discoveryURI);
			}
		}

		private void send() throws IOException{
			long now = System.currentTimeMillis();
			// 未到发送间隔放弃
			if(lastHeartBeatTime + getHeartBeatInterval() >= now){
				return;
			}
			byte[] data = null;
			for(DiscoveryService service: getRegisteredServices()){
				// 序列化
				data = null;
				try{
					data = SerializationUtils.serialize(service);
				}catch(Exception e){
					LOGGER.error("failed to serialzie service: {}", service);
					continue;
				}
				// 发送
				if(data != null && data.length > 0){
		            DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(discoveryURI.getHost()), discoveryURI.getPort());
					multicastSocket.send(packet);
				}
			}
			// Stamped even when nothing was registered, so the interval is counted from this
			// attempt.
			lastHeartBeatTime = now;
		}
		private void receive() throws IOException{
			DatagramPacket packet = null;
			try{
				// 清空缓冲区
				for(int i = 0; i< buffer.length; i++){
					buffer[i] = 0;
				}
				packet = new DatagramPacket(buffer, 0, buffer.length);
				multicastSocket.receive(packet);				
			}catch(SocketTimeoutException ste){
				return;
			}
			// 反序列化
			try{
				DiscoveryService service = (DiscoveryService)SerializationUtils.deserialize(packet.getData(), packet.getOffset(), packet.getLength());
				if(service == null){
					return;
				}
				else{
					for(DiscoveryService ds: getRegisteredServices()){
						// Drops datagrams that carry the id of any service registered on this
						// agent, so the agent never lists itself as a peer.
						if(ds.getId().equals(service.getId())){
							// 自我发现
							return;
						}
					}
				}
				boolean exist = false;
				long now = System.currentTimeMillis();
				// The loop does not stop at the first match, so every wrapper with this id gets
				// its time refreshed; a new wrapper, with a join notification, is added only when
				// none matched.
				for(DiscoveryServiceWrapper wrapper: discoveredServices){
					// 已存在时只更新心跳时间
					if(wrapper.getDelegate().getId().equals(service.getId())){
						wrapper.setLastHeartBeatTime(now);
						exist = true;
					}
				}
				// 新接入
				if(!exist){
					DiscoveryServiceWrapper wrapper = new DiscoveryServiceWrapper(service, now);
					if(discoveredServices.add(wrapper)){
						notifyDiscoveryServiceJoined(wrapper.getDelegate());
					}
				}
			}catch(Exception e){
				// 丢弃该服务
				LOGGER.error("failed to process packet", e);
			}
		}
		
		private void cleanUp(){
			// 一定周期无反应主机直接删除
			long now = System.currentTimeMillis();
			// With the defaults of 2000 ms and 5 misses, a peer not heard from for more than 10000
			// ms is removed.
			long maxInactive = getHeartBeatInterval() * getHeartBeatMissBeforeDeath();
			// Expired wrappers are collected first and removed afterwards; a leave is reported
			// only when remove succeeds, so each wrapper is reported once.
			List<DiscoveryServiceWrapper> lefted = new LinkedList<DiscoveryServiceWrapper>();
			for(DiscoveryServiceWrapper wrapper: discoveredServices){
				if(wrapper.getLastHeartBeatTime() + maxInactive < now){
					lefted.add(wrapper);
				}
			}
			for(DiscoveryServiceWrapper wrapper: lefted){
				if(discoveredServices.remove(wrapper)){
					notifyDiscoveryServiceLeft(wrapper.getDelegate());
				}
			}		
		}
	}
	
	/*
	 * 服务包装类
	 */
	private final static class DiscoveryServiceWrapper {

		/**
		 * Read and written only on the Advertizer thread, by receive and cleanUp.
		 */
		private long lastHeartBeatTime;
		private final DiscoveryService delegate;

		public DiscoveryServiceWrapper(DiscoveryService delegate, long lastHeartBeatTime) {
			this.delegate = delegate;			
			this.lastHeartBeatTime = lastHeartBeatTime;
		}
		
		DiscoveryService getDelegate() {
			return delegate;
		}

		long getLastHeartBeatTime() {
			return lastHeartBeatTime;
		}

		void setLastHeartBeatTime(long lastHeartBeatTime) {
			this.lastHeartBeatTime = lastHeartBeatTime;
		}
	}
}
