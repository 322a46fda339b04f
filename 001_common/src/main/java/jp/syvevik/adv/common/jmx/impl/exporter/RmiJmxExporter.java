/*
 * Makes the exporter's MBeanServer reachable remotely over RMI. Start first runs the base start,
 * so the server exists and beans are registered. It then obtains an RMI registry on registryPort,
 * builds a JNDI service URL from host, port and path, and creates and starts a connector server on
 * that URL. Stop shuts the connector down.
 */
package jp.syvevik.adv.common.jmx.impl.exporter;

import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import jp.syvevik.adv.common.net.NetUtils;
import jp.syvevik.adv.common.utils.RmiUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * an RMI exporter for JMX MBeanServer support
 * 
 */
public class RmiJmxExporter extends AbstractJmxExporter {

	private static final Logger LOGGER = LoggerFactory.getLogger(RmiJmxExporter.class);

	private String host;
	private int registryPort;
	private String registryPath;
	
	private JMXServiceURL serviceUrl;
	
	private JMXConnectorServer connectorServer;
	
	/**
	 * ctor
	 */
	public RmiJmxExporter() {
	}
	
	/**
	 * the ctor
	 * 
	 * @param registryPort
	 * @param registryPath
	 */
	public RmiJmxExporter(final int registryPort, final String registryPath) {
		this.registryPort = registryPort;
		this.registryPath = registryPath;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doStart() throws Exception {
		// This must run first: the connector server below is handed getServer(), which the base
		// start may have just created.
		super.doStart();
		
		// start rmi registry
		RmiUtils.getRegistry(registryPort);
		
		// create connector server
		// throws MalformedURLException
		String host = getHost();
		// A null or blank host falls back to the local address reported by NetUtils.
		if (host == null || host.trim().equals("")) {
			host = NetUtils.getLocalAddress().getHostAddress();
		}
		this.serviceUrl = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + this.registryPort + "/" + this.registryPath);
		final Map<String, String> env = new HashMap<String, String>();
		// These JNDI settings point lookups at the RMI registry on the same host and port that the
		// URL names.
		env.put("java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory");
		env.put("java.naming.provider.url", "rmi://" + host + ":" + this.registryPort);
		this.connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(this.serviceUrl, env, getServer());
		
		// start connector server
		// throws IOException
		this.connectorServer.start();
		if (isVerbose() && LOGGER.isInfoEnabled()) {
			LOGGER.info(new StringBuilder("rmi jmx exporter was successfully started, service url: ")
				.append(this.serviceUrl.toString()).toString());
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doStop(final long timeout) throws Exception {
		// Failures are logged, not rethrown. If stop throws, the reference is kept and the base
		// doStop is not reached.
		try {
			this.connectorServer.stop();
			this.connectorServer = null;
			super.doStop(timeout);
		} catch (final Exception e) {
			LOGGER.error("failed to stop rmi jmx exporter", e);
		}
	}

    /**
     * @return the host
     */
    public String getHost() {
        return this.host;
    }

    /**
     * @param host the host to set
     */
    public void setHost(final String host) {
        this.host = host;
    }

    /**
     * @return the registryPort
     */
    public int getRegistryPort() {
        return this.registryPort;
    }

    /**
     * @param port the registryPort to set
     */
    public void setRegistryPort(final int port) {
        this.registryPort = port;
    }

    /**
     * @return the registryPath
     */
    public String getRegistryPath() {
        return this.registryPath;
    }

    /**
     * @param path the registryPath to set
     */
    public void setRegistryPath(final String path) {
        this.registryPath = path;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JMXServiceURL getServiceUrl() {
		// This is null until doStart has built the URL, and a later start replaces it.
		return this.serviceUrl;
	}
}
