package jp.syvevik.adv.common.net.multicast.discovery;

import java.io.Serializable;

/**
 * The multicast group address and port a discovery agent uses.
 */
public class DiscoveryURI implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String host;
	private final int port;

	/**
	 * Neither value is checked: a null host or an out-of-range port is kept as given.
	 */
	public DiscoveryURI(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public String toString() {
		return "multicast://" + host + ":" + port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
