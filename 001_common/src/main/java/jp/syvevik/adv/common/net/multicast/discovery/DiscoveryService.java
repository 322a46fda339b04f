package jp.syvevik.adv.common.net.multicast.discovery;

import java.io.Serializable;

/**
 * 服务发现
 */
public interface DiscoveryService extends Serializable {

	/**
	 * 业务标识
	 * @return
	 */
	Object getId();
}
