/*
 * A Spring bean post-processor that builds the XML-RPC handler table. After each bean initializes,
 * it checks whether the bean's class carries XmlRpcClass with a domain equal to this mapping's
 * domain. If so, each public method marked XmlRpcMethod is registered as a SpringXmlRpcHandler
 * under a handler name. getHandler later looks names up in that shared concurrent map, so handlers
 * exist only for beans this post-processor has processed.
 */
package jp.syvevik.adv.common.spring.utils.rpc;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import jp.syvevik.adv.common.spring.utils.rpc.annotation.XmlRpcClass;
import jp.syvevik.adv.common.spring.utils.rpc.annotation.XmlRpcMethod;
import jp.syvevik.adv.common.utils.ObjectUtils;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class SpringXmlRpcHandlerMapping implements XmlRpcHandlerMapping, BeanPostProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(SpringXmlRpcHandlerMapping.class);

	/**
	 * Only beans whose XmlRpcClass domain equals this value are registered; the default matches
	 * the annotation's empty default.
	 */
	private String domain = "";

	/**
	 * Keyed by handler name. A later registration under the same name replaces the earlier one
	 * through put.
	 */
	private final ConcurrentHashMap<String, SpringXmlRpcHandler> handlers = new ConcurrentHashMap<String, SpringXmlRpcHandler>();

	@Override
	public Object postProcessBeforeInitialization(final Object bean, final String name) throws BeansException {
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(final Object bean, final String name) throws BeansException {
		Class<?> clazz = bean.getClass();
		// XmlRpcClass is not marked Inherited, so it must be declared on the bean's runtime class
		// itself, not only on a superclass.
		if (!clazz.isAnnotationPresent(XmlRpcClass.class)) {
			return bean;
		}

		final XmlRpcClass xrc = clazz.getAnnotation(XmlRpcClass.class);
		if (!ObjectUtils.isEquals(this.domain, xrc.domain())) {
			return bean;
		}

		// getMethods returns public methods only, inherited ones included, so non-public annotated
		// methods are never registered.
		for (final Method method : clazz.getMethods()) {
			if (!method.isAnnotationPresent(XmlRpcMethod.class))
				continue;

			final XmlRpcMethod xrm = method.getAnnotation(XmlRpcMethod.class);
			String handlerName = null;
			if (xrm.handlerName() != null && !xrm.handlerName().equals("")) {
				handlerName = xrm.handlerName();
			} else {
				// For example, a method find on class UserService with no handlerName is
				// registered as "UserService.find".
				handlerName = clazz.getSimpleName() + "." + method.getName();
			}

			this.handlers.put(handlerName, new SpringXmlRpcHandler(name, bean, method));
			LOGGER.info("registered a handler, bean name: {}, bean: {}, method: {}", handlerName, name,
					method.getName());
		}

		return bean;
	}

	@Override
	public XmlRpcHandler getHandler(final String handlerName) throws XmlRpcNoSuchHandlerException,
			XmlRpcException {
		final SpringXmlRpcHandler handler = this.handlers.get(handlerName);
		// An unknown name fails with XmlRpcNoSuchHandlerException instead of returning null.
		if (handler == null) {
			throw new XmlRpcNoSuchHandlerException("no such handler: " + handlerName);
		}

		return handler;
	}

	public String getDomain() {
		return this.domain;
	}

	/**
	 * Filtering happens only at registration time, so the domain must be set before beans are
	 * processed; changing it later leaves existing handlers as they are.
	 */
	public void setDomain(final String domain) {
		this.domain = domain;
	}

}
