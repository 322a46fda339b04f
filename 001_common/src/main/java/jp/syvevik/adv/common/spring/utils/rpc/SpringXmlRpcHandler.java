/*
 * Adapts one reflected bean method to the XML-RPC handler interface. execute copies the request's
 * parameters, in order, into an argument array and invokes the method on the target bean,
 * returning its result. Reflection failures become XmlRpcException messages that name the bean and
 * the method.
 */
package jp.syvevik.adv.common.spring.utils.rpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcInvocationException;

public class SpringXmlRpcHandler implements XmlRpcHandler {

	private final String name;

	private final Object target;

	private final Method method;

	public SpringXmlRpcHandler(final String name, final Object target, final Method method) {
		this.name = name;
		this.target = target;
		this.method = method;
	}

	@Override
	public Object execute(final XmlRpcRequest request) throws XmlRpcException {
		// One argument slot per request parameter; a request with no parameters invokes the method
		// with an empty array.
		final Object[] args = new Object[request.getParameterCount()];
		for (int j = 0; j < args.length; ++j) {
			args[j] = request.getParameter(j);
		}

		try {
			return this.method.invoke(this.target, args);
		} catch (final IllegalAccessException e) {
			throw new XmlRpcException("Illegal access, bean: " + this.name + ", method: " + this.method, e);
		} catch (final IllegalArgumentException e) {
			throw new XmlRpcException("Illegal argument, bean: " + this.name + ", method: " + this.method,
					e);
		} catch (final InvocationTargetException e) {
			// An XmlRpcException thrown by the bean method itself is rethrown unchanged. Any other
			// cause is wrapped in XmlRpcInvocationException.
			final Throwable cause = e.getTargetException();
			if (cause instanceof XmlRpcException) {
				throw (XmlRpcException) cause;
			}

			throw new XmlRpcInvocationException("failed to invoke, bean: " + this.name + ", method: "
					+ this.method, cause);
		}
	}

}
