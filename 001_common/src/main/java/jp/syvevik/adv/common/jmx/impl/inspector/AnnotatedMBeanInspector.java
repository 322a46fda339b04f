/*
 * Exposes an object whose class carries @MBean as a DynamicMBean, building its metadata by
 * reflection over annotated constructors, methods and fields. inspect must run before anything
 * else: it records the target, fills the info arrays and the attribute map, and returns this same
 * instance, so one inspector serves one target at a time. getAttribute and setAttribute look names
 * up in that map and call the stored getter or setter on the target. invoke resolves operations by
 * name and signature only at call time. Exceptions raised while calling into the target reach the
 * caller as MBeanException.
 */
package jp.syvevik.adv.common.jmx.impl.inspector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.NotificationBroadcaster;
import javax.management.ReflectionException;

import jp.syvevik.adv.common.jmx.MBeanInspectionException;
import jp.syvevik.adv.common.jmx.MBeanInspector;
import jp.syvevik.adv.common.jmx.annotation.MBean;
import jp.syvevik.adv.common.jmx.annotation.MBeanAttribute;
import jp.syvevik.adv.common.jmx.annotation.MBeanConstructor;
import jp.syvevik.adv.common.jmx.annotation.MBeanOperation;
import jp.syvevik.adv.common.utils.ClassUtils;
import jp.syvevik.adv.common.utils.ReflectionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotatedMBeanInspector 
	implements MBeanInspector, DynamicMBean {
	
	private static final Logger LOGGER = 
		LoggerFactory.getLogger(AnnotatedMBeanInspector.class);
	
	/**
	 * Set by inspect. Every other method dereferences it, so calling them before inspect fails.
	 */
	private Object target;
	
	private String description;
	
	private MBeanAttributeInfo[] attributes;
	
	private MBeanConstructorInfo[] constructors;
	
	private MBeanOperationInfo[] operations;
	
	private MBeanNotificationInfo[] notifications;
	
	/**
	 * Keyed by the capitalized attribute name. inspectAttributes fills it, and getAttribute and
	 * setAttribute read it. It lives on the instance, so a later inspect replaces what an earlier
	 * one exposed.
	 */
	private HashMap<String, AttributeWrapper> wrappers = 
		new HashMap<String, AttributeWrapper>();
	
	@SuppressWarnings("unchecked")
    public MBeanInfo getMBeanInfo() {
		// The MBean class name is the target's runtime class, not the view passed to inspect.
		return new MBeanInfo(target.getClass().getName(), 
				description, attributes, constructors, operations, notifications);
	}
	
	public Object invoke(String name, Object[] args, 
			String[] signatures) throws MBeanException, ReflectionException {
		
		try {
			// Each signature string is loaded through the target's class loader, so parameter
			// types private to that loader still resolve.
			Class[] sigs = new Class[signatures.length];
			for (int i = 0; i < signatures.length; i++) {
				sigs[i] = ClassUtils.loadClass(signatures[i], 
						target.getClass().getClassLoader());
			}
			
			Method method = ReflectionUtils.getPublicMethod(target.getClass(), name, sigs);
			return method.invoke(target, args);
		} catch (Exception e) {
			LOGGER.error("failed to invoke mbean operation: " + name, e);
			throw new MBeanException(e);
		}
	}
	
	public Object getAttribute(String attribute) 
		throws AttributeNotFoundException, MBeanException, ReflectionException {
		AttributeWrapper wrapper = wrappers.get(attribute);
		if (wrapper == null) {
			throw new AttributeNotFoundException(attribute);
		}
		
		try {
			// The lookup above separates an unknown name (AttributeNotFoundException) from a
			// failing read (MBeanException).
			return wrapper.getGetter().invoke(target);
		} catch (Exception e) {
			throw new MBeanException(e);
		}
	}
	
	public AttributeList getAttributes(String[] attributes) {
		AttributeList result = new AttributeList();
		
		for (String attribute : attributes) {
			try {
				// A name that is unknown or whose getter fails is dropped without notice. The
				// result may be shorter than the request, but it keeps the request's order.
				result.add(new Attribute(attribute, getAttribute(attribute)));
			} catch (Exception e) {
				// attributes that cannot be read are left out
			}
		}
		return result;
	}

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
			InvalidAttributeValueException, MBeanException, ReflectionException {
		AttributeWrapper wrapper = wrappers.get(attribute.getName());
		if (wrapper == null) {
			throw new AttributeNotFoundException(attribute.getName());
		}
		
		try {
			wrapper.getSetter().invoke(target, attribute.getValue());
		} catch (Exception e) {
			throw new MBeanException(e);
		}
	}
	
	public AttributeList setAttributes(AttributeList attributes) {
		AttributeList result = new AttributeList();
		int size = attributes.size();
		for (int i = 0; i < size; i++) {
			Attribute attribute = (Attribute) attributes.get(i);
			try {
				setAttribute(attribute);
				// Only attributes whose write succeeded are echoed back, so callers can compare
				// sizes to detect failures.
				result.add(attribute);
			} catch (Exception e) {
				// attributes that cannot be written are left out
			}
		}
		return result;
	}
	
	public DynamicMBean inspect(Object target, Class<?> view) 
		throws MBeanInspectionException {
		if (!target.getClass().isAnnotationPresent(MBean.class)) {
			throw new MBeanInspectionException("not compliant mbean, object: " 
					+ target);
		}
		
		try {
			// Cleared first so that attributes of a previously inspected target do not leak into
			// the new one.
			this.wrappers.clear();
			
			MBean annotation = target.getClass().getAnnotation(MBean.class);
			this.target = target;
			this.description = annotation.description();
			this.constructors = inspectConstructors(target);
			this.attributes = inspectAttributes(target);
			this.operations = inspectOperations(target);
			this.notifications = inspectNotifications(target);
			
			return this;
		} catch (MBeanInspectionException e) {
			// Rethrown as is, so an inspection error raised inside inspectAttributes is not
			// wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new MBeanInspectionException("failed to inspect target: " 
					+ target, e);
		}
	}
	
	private MBeanConstructorInfo[] inspectConstructors(Object obj) {
		List<MBeanConstructorInfo> result = new ArrayList<MBeanConstructorInfo>();
		for (Constructor<?> constructor : obj.getClass().getConstructors()) {
			if (constructor.isAnnotationPresent(MBeanConstructor.class)) {
				MBeanConstructor annotation = 
					(MBeanConstructor) constructor.getAnnotation(MBeanConstructor.class);
				// Only public constructors are considered, and only those annotated with
				// MBeanConstructor.
				result.add(new MBeanConstructorInfo(annotation.description(), constructor));
			}
		}
		return (MBeanConstructorInfo[]) result.toArray(new MBeanConstructorInfo[0]);
	}
	
	private MBeanOperationInfo[] inspectOperations(Object obj) {
		List<MBeanOperationInfo> result = new ArrayList<MBeanOperationInfo>();
		// getMethods includes inherited public methods, so annotated operations declared in
		// superclasses are exported too.
		for (Method method : obj.getClass().getMethods()) {
			if (method.isAnnotationPresent(MBeanOperation.class)) {
				MBeanOperation annotation = 
					(MBeanOperation) method.getAnnotation(MBeanOperation.class);
				result.add(new MBeanOperationInfo(annotation.description(), method));
			}
		}
		return (MBeanOperationInfo[]) result.toArray(new MBeanOperationInfo[0]);
	}
	
	@SuppressWarnings("unchecked")
    private MBeanAttributeInfo[] inspectAttributes(Object obj) throws Exception {
		// First pass: annotated public getters and setters. Each one is merged into a single
		// wrapper per name, so a getX/setX pair becomes one read-write attribute.
		for (Method method : obj.getClass().getMethods()) {
			if (method.isAnnotationPresent(MBeanAttribute.class)) {
				if (!ReflectionUtils.isGetterMethod(method) 
						&& !ReflectionUtils.isSetterMethod(method)) {
					throw new MBeanInspectionException("the method: " + method 
							+ " must be either setter or getter");
				}
				
				String fieldName = convert(ReflectionUtils.getFieldName(method));
				AttributeWrapper wrapper = wrappers.get(fieldName);
				if (wrapper == null) {
					wrapper = new AttributeWrapper(fieldName);
					wrappers.put(fieldName, wrapper);
				}
				
				if (ReflectionUtils.isGetterMethod(method)) {
					wrapper.setGetter(method);
				} else if (ReflectionUtils.isSetterMethod(method)) {
					wrapper.setSetter(method);
				}
			}
		}
		
		// Second pass: annotated fields, walking from the runtime class up to, but excluding,
		// Object. Subclass fields are therefore seen before superclass fields.
		Class clazz = obj.getClass();
		while (!Object.class.equals(clazz)) {
			for (Field field : clazz.getDeclaredFields()) {
				if (field.isAnnotationPresent(MBeanAttribute.class)) {
					MBeanAttribute annotation = 
						(MBeanAttribute) field.getAnnotation(MBeanAttribute.class);
					String fieldName = convert(field.getName());
					
					Method getter = null;
					Method setter = null;
					// The readable and writable flags decide which accessors are looked up, so a
					// field with writable=false gets no setter and is exposed read-only.
					if (annotation.readable()) {
						getter = ReflectionUtils.findGetterMethod(clazz, field);
					}
					if (annotation.writable()) {
						setter = ReflectionUtils.findSetterMethod(clazz, field);
					}
					
					AttributeWrapper wrapper = wrappers.get(fieldName);
					// A wrapper is created only when the name is new. A method annotation or a
					// subclass field already under that name wins, and a wrapper that came from
					// methods keeps a null description.
					if (wrapper == null) {
						wrapper = new AttributeWrapper(fieldName);
						wrapper.setDescription(annotation.description());
						wrapper.setGetter(getter);
						wrapper.setSetter(setter);
						
						wrappers.put(fieldName, wrapper);
					}
				}
			}	
			clazz = clazz.getSuperclass();
		}
		
		// The array order follows HashMap iteration, so attributes have no defined order in
		// MBeanInfo.
		List<AttributeWrapper> list = new ArrayList<AttributeWrapper>(wrappers.values());
		MBeanAttributeInfo[] result = new MBeanAttributeInfo[list.size()];
		for (int i = 0; i < list.size(); i++) {
			AttributeWrapper wrapper = list.get(i);
			result[i] = new MBeanAttributeInfo(wrapper.getName(), wrapper.getDescription(), 
					wrapper.getGetter(), wrapper.getSetter());
		}
		return result;
	}
	
	private MBeanNotificationInfo[] inspectNotifications(Object obj) {
		if (!(obj instanceof NotificationBroadcaster)) {
			return new MBeanNotificationInfo[0];
		}
		
		List<MBeanNotificationInfo> result = new ArrayList<MBeanNotificationInfo>();
		for (MBeanNotificationInfo notification : 
			((NotificationBroadcaster) obj).getNotificationInfo()) {
			// Instances of a subclass are replaced by their clone. Plain MBeanNotificationInfo
			// objects are added exactly as the broadcaster returned them.
			if (notification.getClass() != MBeanNotificationInfo.class) {
				notification = (MBeanNotificationInfo) notification.clone();
			}
			result.add(notification);
		}
		return (MBeanNotificationInfo[]) result.toArray(new MBeanNotificationInfo[0]);
	}
	
	/**
	 * Upper-cases only the first character, for example "count" becomes "Count". Both passes use
	 * it, so a method-derived name and a field name that differ only in that letter share one key.
	 * Null and empty names come back unchanged.
	 */
	private String convert(String name) {
		if (name == null || name.equals("")) {
			return name;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(name.substring(0, 1).toUpperCase());
		sb.append(name.substring(1));
		return sb.toString();
	}
	
	protected static final class AttributeWrapper {
		
		private String name;
		
		private Method getter;
		
		private Method setter;
		
		private String description;
		
		public AttributeWrapper(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		
		public Method getGetter() {
			return getter;
		}
		
		public void setGetter(Method getter) {
			this.getter = getter;
		}
		
		public Method getSetter() {
			return setter;
		}
		
		public void setSetter(Method setter) {
			this.setter = setter;
		}
		
		public String getDescription() {
			return description;
		}
		
		public void setDescription(String description) {
			this.description = description;
		}
		
	}

}
