package jp.syvevik.adv.common.net.multicast.discovery;

import java.util.List;

/**
 * 多播发现代理。注册多播服务、启动、服务间获取服务信息、及服务发现处理。
 * <p>service1 <--> agent1 <--> medium <--> agent2 <--> service2
 */
public interface DiscoveryAgent {
	
	/**
	 * 是否已启动
	 * @return
	 */
	boolean isStarted();
	
	/**
	 * 启动
	 * @throws Exception
	 */
	void start() throws Exception;
	
	/**
	 * 停止
	 * @throws Exception
	 */
	void stop() throws Exception;

	/**
	 * 获取多播URI
	 * @return
	 */
	DiscoveryURI getDiscoveryURI();
	
	/**
	 * 已发现的服务列表
	 * @return
	 */
	List<DiscoveryService> getDiscoveredServices();
	
	/**
	 * 注册的服务列表
	 * @return
	 */
	List<DiscoveryService> getRegisteredServices();
	
	/**
	 * 注册服务
	 * @param service
	 * @return
	 */
	boolean register(DiscoveryService service);
	
	/**
	 * 注销服务
	 * @param service
	 * @return
	 */
	boolean unregister(DiscoveryService service);
	
	/**
	 * 发现监听器列表
	 * @return
	 */
	List<DiscoveryListener> getDiscoveryListeners();
	
	/**
	 * 添加发现监听器
	 */
	void addDiscoveryListener(DiscoveryListener listener);
	
	/**
	 * 删除发现监听器
	 */
	void removeDiscoveryListener(DiscoveryListener listener);
}
