package jp.syvevik.adv.common.jmx.utils;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

/**
 * Creates one MBeanServer with the default domain set before the first call, and returns that
 * same server on every later call.
 */
public class XMBeanServerFactory {

	private String defaultDomain;

	private MBeanServer server;

	/**
	 * Takes effect only before the first getMBeanServer; later changes are ignored.
	 */
	public synchronized void setDefaultDomain(String defaultDomain) {
		this.defaultDomain = defaultDomain;
	}

	public synchronized MBeanServer getMBeanServer() {
		if (server == null) {
			// The first call creates the server; a null domain leaves the choice to JMX.
			server = MBeanServerFactory.createMBeanServer(defaultDomain);
		}
		return server;
	}
}
