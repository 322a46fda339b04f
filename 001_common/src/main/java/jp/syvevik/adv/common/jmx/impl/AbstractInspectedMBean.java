package jp.syvevik.adv.common.jmx.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import jp.syvevik.adv.common.jmx.InspectedMBean;
import jp.syvevik.adv.common.jmx.MBeanRegistrationException;
import jp.syvevik.adv.common.jmx.enums.RegisterationStategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the abstract class of annotated and plain mbeans to implement, realize inter-access to nested sub mbeans and jmx registration
 * 
 */
public abstract class AbstractInspectedMBean implements InspectedMBean, MBeanRegistration {
	private final static Logger LOGGER = LoggerFactory.getLogger(AbstractInspectedMBean.class);

    protected String name;
    protected ObjectName objectName;
    protected MBeanServer mBeanServer;
	/**
	 * Starts empty; AnnotatedMBean and SimpleMBean fill it on the first getDynamicMBean call and
	 * keep that instance afterwards.
	 */
	protected AtomicReference<DynamicMBean> mbean;
    protected RegisterationStategy registerionStrategy;
    
    /**
     * Keyed by the child name as passed to register. Entries are added on successful registration
     * and never removed here, so unregisterAll revisits every name registered so far. This is a
     * plain HashMap, so concurrent register calls need outside locking.
     */
    protected final Map<String, Object> children = new HashMap<String, Object>();
    
    /**
     * empty ctor
     */
    public AbstractInspectedMBean() {
    	this.mbean = new AtomicReference<DynamicMBean>(null);
    	// With replace, registering under a name that is already in use takes over that name
    	// instead of failing.
    	this.registerionStrategy = RegisterationStategy.replace;
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @return the objectName
     */
    public final ObjectName getObjectName() {
        return objectName;
    }

    /**
     * @return the mBeanServer
     */
    public final MBeanServer getMBeanServer() {
        return this.mBeanServer;
    }
    
    /**
     * @return the registerionStrategy
     */
    public RegisterationStategy getRegisterionStrategy() {
        return registerionStrategy;
    }

    /**
     * @param rs the registerionStrategy to set
     */
    public void setRegisterionStrategy(RegisterationStategy rs) {
        this.registerionStrategy = rs;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MBeanInfo getMBeanInfo() {
		// Every DynamicMBean call delegates to the lazily built view, so the target is inspected
		// on the first JMX access, not at construction.
		return getDynamicMBean().getMBeanInfo();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object invoke(String method, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		return getDynamicMBean().invoke(method, params, signature);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		return getDynamicMBean().getAttribute(attribute);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		getDynamicMBean().setAttribute(attribute);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttributeList getAttributes(String[] attributes) {
		return getDynamicMBean().getAttributes(attributes);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		return getDynamicMBean().setAttributes(attributes);
	}
	
    /**
     * Allows the mbean to perform any operations it needs before being registered in the MBean server. If the name of the MBean is not specified, the MBean can provide a name for its registration.
     * If any exception is raised, the MBean will not be registered in the MBean server.
     *
     * 
     * {@inheritDoc}
     */
    public ObjectName preRegister(MBeanServer server, ObjectName objectName) throws Exception {
        // Children are named under this object name, so register and unregister work only after
        // the server has called this. Before that, getObjectNameForChild fails on the null object
        // name.
        this.mBeanServer = server;
        this.objectName  = objectName;
        // The given name is returned unchanged, so this mbean never picks its own name.
        return objectName;
    }

    /**
     * Allows the mbean to perform any operations needed after having been registered in the MBean server or after the registration has failed.
     * 
     * {@inheritDoc}
     */
    public void postRegister(Boolean registrationDone) {
    }

    /**
     * Allows the mbean to perform any operations it needs before being de-registered by the MBean server.
     * 
     * {@inheritDoc}
     */
    public void preDeregister() throws Exception {
    }

    /**
     * Allows the MBean to perform any operations needed after having been de-registered in the MBean server.
     * 
     * {@inheritDoc}
     */
    public void postDeregister() {
    	try {
			// Children go with their parent. postDeregister cannot throw checked exceptions, so a
			// failure is rethrown wrapped in MBeanRegistrationException.
			unregisterAll();
		} catch (final Exception e) {
			throw new MBeanRegistrationException("failed to unregister mbeans", e);
		}
    }
	
	/**
	 * register a sub mbean with given name and default registered strategy
	 * 
	 * @param name
	 * @param mbean
	 * @throws Exception
	 */
	protected void register(final String name, final Object mbean) throws Exception {
		register(name, mbean, getRegisterionStrategy());
	}
	
	/**
	 * register a sub mbean with given name and registered strategy
	 * 
	 * @param name
	 * @param mbean
	 * @param rs
	 * @throws MBeanRegistrationException
	 */
	protected void register(final String name, final Object mbean, final RegisterationStategy rs) throws MBeanRegistrationException {
		if (name == null) {
			throw new IllegalArgumentException("parameter name can not be null");
		}
		
		if (mbean == null) {
			throw new IllegalArgumentException("parameter mbean can not be null");
		}
		
		if (rs == null) {
			throw new IllegalArgumentException("parameter rs can not be null");
		}
		
		try {
			// An invalid child name fails here and is wrapped by the catch below.
			final ObjectName on = getObjectNameForChild(name);
			
			boolean register = true;
			if (getMBeanServer().isRegistered(on)) {
				if (rs == RegisterationStategy.skip) {
					register = false;
				} else if (rs == RegisterationStategy.fail) {
					throw new MBeanRegistrationException(
							new StringBuilder("can not resiter mbean with name: ")
							.append(on.toString()).append(", detail: the mbean already exists").toString());
				} else if (rs == RegisterationStategy.replace) {
					// With replace, the old mbean is unregistered before the new one is
					// registered, so the name is briefly unbound in between.
					getMBeanServer().unregisterMBean(on);
				}
			}

			if (register) {
				getMBeanServer().registerMBean(mbean, on);
				// Recorded only after the server accepted the mbean. A skipped mbean is not added,
				// and an existing entry with the same name is overwritten.
				this.children.put(name, mbean);
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(new StringBuilder("registered a mbean, object name: ").append(on.toString()).toString());
				}
			}
		} catch(final MBeanRegistrationException e) {
			// Rethrown as is, so the "already exists" error from fail is not wrapped a second
			// time.
			throw e;
		} catch(final Exception e) {
			throw new MBeanRegistrationException(e);
		}	// end of try-catch
	}
	
	/**
	 * unregister some nested mbeans
	 * 
	 * @param name
	 * @throws MBeanRegistrationException
	 */
	protected void unregister(final String name) throws MBeanRegistrationException {
		if (name == null) {
			throw new IllegalArgumentException("parameter name can not be null");
		}
		
		try {
			final ObjectName on = getObjectNameForChild(name);
			// Names that are not registered are ignored, but the info line is still logged.
			if (getMBeanServer().isRegistered(on)) {
				getMBeanServer().unregisterMBean(on);
			}
			
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(new StringBuilder("unregistered a mbean, object name: ").append(on.toString()).toString());
			}
		} catch(final Exception e) {
			throw new MBeanRegistrationException(e);
		}
	}
	
	/**
	 * unregister all nested sub mbeans if exists
	 * 
	 * @throws Exception
	 */
	protected void unregisterAll() throws Exception {
		// unregister never changes the map, so iterating the key set while unregistering is
		// allowed. The first failure stops the loop and leaves the remaining children registered.
		for (final Iterator<String> iter = this.children.keySet().iterator(); iter.hasNext();) {
			unregister(iter.next());
		}
	}
	
	/**
	 * the new created ObjectName based on self naming space
	 * 
	 * @param name
	 * @return
	 * @throws Exception
	 */
	protected ObjectName getObjectNameForChild(final String name) throws Exception {
		final StringBuilder sb = new StringBuilder();
		sb.append(getObjectName().toString());
		// Example: object name "app:type=Server" with name "name=cache", or with ",name=cache",
		// gives "app:type=Server,name=cache". The name must be a valid key=value property list.
		if (!name.startsWith(",")) {
			sb.append(",");
		}
		sb.append(name);
		final ObjectName on = ObjectName.getInstance(sb.toString());
		
		return on;
	}
}
