/*
 * Registers named MBeans in an MBeanServer as part of a start/stop lifecycle. On start, doStart
 * uses the server factory to obtain a server if none was injected, passing it the default domain
 * first. It then registers every entry of the configured beans map through registerMBean.
 * registerMBean resolves the name with getObjectName, which prefixes the default domain when the
 * name has none, and applies the registration strategy to names already present. Settings are held
 * in AtomicReferences so setters and getters can be called from different threads; subclasses
 * extend doStart and doStop.
 */
package jp.syvevik.adv.common.jmx.impl.exporter;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jp.syvevik.adv.common.jmx.JmxExporter;
import jp.syvevik.adv.common.jmx.MBeanRegistrationException;
import jp.syvevik.adv.common.jmx.enums.RegisterationStategy;
import jp.syvevik.adv.common.jmx.utils.XMBeanServerFactory;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * an abstract class of jmx mbean exporter
 * <br>
 * 
 */
public abstract class AbstractJmxExporter extends AbstractLifecycle implements JmxExporter {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractJmxExporter.class);
	
	/**
	 * Re-registering an existing name unregisters the old MBean unless another strategy is set.
	 */
	protected static final RegisterationStategy DEFAULT_REGISTERATION_STRATEGY = RegisterationStategy.replace;
	
	/**
	 * Keys are object name strings with an optional domain, and values are the MBeans. When it is
	 * null, doStart registers nothing.
	 */
	protected Map<String, Object> beans;
	
	protected final AtomicReference<MBeanServer> server = new AtomicReference<MBeanServer>();
	protected final AtomicReference<String> defaultDomain = new AtomicReference<String>();
	/**
	 * Starts with a fresh factory, so doStart can build a server when none was injected, unless
	 * the factory is set to null.
	 */
	protected final AtomicReference<XMBeanServerFactory> serverFactory = new AtomicReference<XMBeanServerFactory>(new XMBeanServerFactory());
	protected final AtomicReference<RegisterationStategy> registerationStrategy = new AtomicReference<RegisterationStategy>(DEFAULT_REGISTERATION_STRATEGY);
	
	/**
	 * ctor
	 */
	public AbstractJmxExporter() {
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doStart() throws Exception {
		// An injected server takes precedence over the factory. The factory only receives the
		// default domain right before it is asked for a server, so a domain set after start has no
		// effect on that server.
		if (getServer() == null && getServerFactory() != null) {
			getServerFactory().setDefaultDomain(getDefaultDomain());
			server.set(getServerFactory().getMBeanServer());
		}
		
		// Entries use the current strategy. An exception stops the loop and propagates out of
		// doStart, leaving earlier entries registered.
		if (this.beans != null) {
			for (final Map.Entry<String, Object> entry : this.beans.entrySet()) {
				registerMBean(entry.getKey(), entry.getValue());
			}	// end of for
		}	// end of if
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doStop(final long timeout) throws Exception {
	}
	
    /**
     * @return the server
     */
    public final MBeanServer getServer() {
        return this.server.get();
    }

    /**
     * @param server the server to set
     */
    public final void setServer(final MBeanServer server) {
        this.server.set(server);
    }

    /**
     * @return the defaultDomain
     */
    public final String getDefaultDomain() {
    	return this.defaultDomain.get();
    }

    /**
     * @param domain the defaultDomain to set
     */
    public final void setDefaultDomain(final String domain) {
        this.defaultDomain.set(domain);
    }
    
    /**
     * @return the serverFactory
     */
    public final XMBeanServerFactory getServerFactory() {
    	return this.serverFactory.get();
    }
    
    /**
     * @param factory the server factory to set
     */
    public final void setServerFactory(final XMBeanServerFactory factory) {
    	this.serverFactory.set(factory);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final RegisterationStategy getRegisterationStategy() {
		return this.registerationStrategy.get();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setRegisterationStategy(final RegisterationStategy strategy) {
		this.registerationStrategy.set(strategy);
	}
    
    /**
     * @param beans the mbeans to set (when bean configuration is used)
     */
    @Override
    public void setBeans(final Map<String, Object> beans) {
        this.beans = beans;
    }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerMBean(final String name, final Object mbean) throws Exception {
		registerMBean(name, mbean, getRegisterationStategy());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerMBean(final String name, final Object mbean, final RegisterationStategy rs) throws Exception {
		if (name == null) {
			throw new IllegalArgumentException("parameter name can not be null");
		}
		
		if (mbean == null) {
			throw new IllegalArgumentException("parameter mbean can not be null");
		}
		
		if (rs == null) {
			throw new IllegalArgumentException("parameter rs can not be null");
		}
		
		// This is outside the try, so a malformed name propagates as thrown instead of being
		// wrapped in MBeanRegistrationException.
		final ObjectName on = getObjectName(name);
		try {
			boolean register = true;
			// skip keeps the existing MBean and registers nothing. fail throws. replace
			// unregisters the old MBean and then registers the new one under the same name.
			if (getServer().isRegistered(on)) {
				if (rs == RegisterationStategy.skip) {
					register = false;
				} else if (rs == RegisterationStategy.fail) {
					throw new MBeanRegistrationException(
							new StringBuilder("can not resiter mbean with name: ")
							.append(on.toString()).append(", detail: the mbean already exists").toString());
				} else if (rs == RegisterationStategy.replace) {
					getServer().unregisterMBean(on);
					if (isVerbose() && LOGGER.isInfoEnabled()) {
						LOGGER.info(new StringBuilder("replaced a mbean, object name: ").append(on.toString()).toString());
					}
				}
			}

			if (register) {
				getServer().registerMBean(mbean, on);
				if (isVerbose() && LOGGER.isInfoEnabled()) {
					LOGGER.info(new StringBuilder("registered a mbean, object name: ").append(on.toString()).toString());
				}
			}
		} catch(final MBeanRegistrationException e) {
			// The strategy's own failure is rethrown as is. Any other server error, such as a
			// non-compliant MBean, is wrapped below.
			throw e;
		} catch(final Exception e) {
			throw new MBeanRegistrationException(e);
		}	// end of try-catch
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unregisterMBean(final String name) throws Exception {
		// Names not currently registered are ignored, so unregistering twice is harmless.
		final ObjectName on = getObjectName(name);
		if (getServer().isRegistered(on)) {
			getServer().unregisterMBean(on);
		}
	}
	
	/**
	 * the new created ObjectName based on default domain and given naming string
	 * 
	 * @param name
	 * @return
	 * @throws Exception
	 */
	protected ObjectName getObjectName(final String name) throws Exception {
		final StringBuilder sb = new StringBuilder();
		// For example, with default domain "app", the name "type=Cache" becomes "app:type=Cache".
		// "other:type=Cache" is used unchanged because it already contains a colon.
		if (name.indexOf(":") < 0) {
			sb.append(getDefaultDomain()).append(":");
		}
		
		sb.append(name);
		return ObjectName.getInstance(sb.toString());
	}
}
