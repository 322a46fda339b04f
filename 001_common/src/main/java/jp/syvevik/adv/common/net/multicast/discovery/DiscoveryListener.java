package jp.syvevik.adv.common.net.multicast.discovery;

/**
 * 服务发现监听器
 */
public interface DiscoveryListener {

	/**
	 * 终端连入
	 */
	void onJoined(DiscoveryAgent agent, DiscoveryService service);
	
	/**
	 * 终端离开
	 */
	void onLeft(DiscoveryAgent agent, DiscoveryService service);
}
