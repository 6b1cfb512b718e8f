/* Part of the stand-in for the absent com.velvora.are runtime: object helpers, bean properties set from elements. */
package com.velvora.are.lang;

import com.velvora.are.AREException;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class ObjectX {
	private ObjectX() {
	}

	/** True for null, an empty string, collection, map or array. */
	public static boolean empty(Object o) {
		if (o == null) return true;
		if (o instanceof String) return ((String) o).isEmpty();
		if (o instanceof Collection) return ((Collection<?>) o).isEmpty();
		if (o instanceof Map) return ((Map<?, ?>) o).isEmpty();
		if (o.getClass().isArray()) return Array.getLength(o) == 0;
		return false;
	}

	public static void setProperty(Object bean, String name, String value) throws Exception {
		set(bean, DataElement.valueOf(name, value));
	}

	/**
	 * Gives each element to the bean's setter of that name, converted to the setter's parameter
	 * type; elements without a setter are passed over.
	 */
	public static void setProperties(Object bean, Element... elements) {
		setProperties(bean, Arrays.asList(elements));
	}

	public static void setProperties(Object bean, List<? extends Element> elements) {
		for (Element e : elements) {
			set(bean, e instanceof DataElement ? (DataElement) e : DataElement.valueOf(e.getName(), e.getValue()));
		}
	}

	public static void setProperties(Object bean, DataElementSet elements) {
		setProperties(bean, elements.elementList());
	}

	/** Creates the class with its public no-argument constructor, then sets the properties. */
	public static Object createObject(String className, Element... elements) throws AREException {
		return createObject(className, Arrays.asList(elements));
	}

	public static Object createObject(String className, List<? extends Element> elements) throws AREException {
		Object o;
		try {
			o = Class.forName(className).getConstructor().newInstance();
		} catch (Exception | LinkageError e) {
			throw new AREException("Create object " + className + " failed", e);
		}
		try {
			setProperties(o, elements);
		} catch (IllegalStateException e) {
			throw new AREException("Set property of " + className + " failed", e.getCause());
		}
		return o;
	}

	public static Object createObject(String className, DataElementSet elements) throws AREException {
		return createObject(className, elements.elementList());
	}

	/** A failing setter is reported as an IllegalStateException around its cause. */
	private static void set(Object bean, DataElement e) {
		String n = e.getName();
		if (n == null || n.isEmpty()) return;
		String setter = "set" + Character.toUpperCase(n.charAt(0)) + n.substring(1);
		Method found = null;
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterCount() == 1) {
				if (found == null || m.getParameterTypes()[0].isInstance(e.getValue())) found = m;
			}
		}
		if (found == null) return;
		Class<?> t = found.getParameterTypes()[0];
		try {
			found.invoke(bean, convert(e, t));
		} catch (InvocationTargetException ex) {
			throw new IllegalStateException(ex.getCause());
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static Object convert(DataElement e, Class<?> t) {
		if (e.isNull()) return t.isPrimitive() ? convert(DataElement.valueOf(e.getName(), "0"), t) : null;
		if (t == String.class) return e.getString();
		if (t == int.class || t == Integer.class) return e.getInt();
		if (t == long.class || t == Long.class) return e.getLong();
		if (t == double.class || t == Double.class) return e.getDouble();
		if (t == float.class || t == Float.class) return (float) e.getDouble();
		if (t == boolean.class || t == Boolean.class) return e.getBoolean();
		if (t == Date.class) return e.getDate();
		return e.getValue();
	}
}
