/* Part of the stand-in for the absent com.velvora.are runtime: data elements kept in a list, in the order they were put. */
package com.velvora.are.lang.element;

import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.lang.Element;
import com.velvora.are.lang.ElementSet;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Seen as a map, the keys are the element names and the values their values. Putting an element
 * of a name already held replaces that element in its place.
 */
public class ListDataElementSet extends AbstractMap<String, Object> implements DataElementSet, Cloneable {
	private List<DataElement> elements = new ArrayList<DataElement>();
	private final boolean ignoreCase;

	public ListDataElementSet() {
		this(false);
	}

	/**
	 * @param ignoreCase true to compare names ignoring case
	 */
	public ListDataElementSet(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	private int indexOf(Object name) {
		for (int i = 0; i < elements.size(); i++) {
			String n = elements.get(i).getName();
			if (ignoreCase ? n.equalsIgnoreCase((String) name) : n.equals(name)) return i;
		}
		return -1;
	}

	@Override
	public synchronized DataElement getElement(String name) {
		int i = indexOf(name);
		return i < 0 ? null : elements.get(i);
	}

	@Override
	public synchronized DataElement getElement(int index) {
		return elements.get(index);
	}

	@Override
	public synchronized DataElement putElement(DataElement element) {
		int i = indexOf(element.getName());
		if (i < 0) {
			elements.add(element);
			return null;
		}
		return elements.set(i, element);
	}

	@Override
	public DataElement putElement(String name, Object value) {
		return putElement(DataElement.valueOf(name, value));
	}

	@Override
	public void putElements(Map<String, ?> values) {
		for (Map.Entry<String, ?> e : values.entrySet()) {
			putElement(e.getKey(), e.getValue());
		}
	}

	/** Puts a copy of each element of the other set. */
	public void putElements(ElementSet<?> other) {
		for (Element e : other) {
			putElement(e instanceof DataElement ? ((DataElement) e).clone() : DataElement.valueOf(e.getName(), e.getValue()));
		}
	}

	@Override
	public synchronized DataElement removeElement(String name) {
		int i = indexOf(name);
		return i < 0 ? null : elements.remove(i);
	}

	@Override
	public synchronized List<DataElement> elementList() {
		return new ArrayList<DataElement>(elements);
	}

	@Override
	public Iterator<DataElement> iterator() {
		return elementList().iterator();
	}

	@Override
	public synchronized int size() {
		return elements.size();
	}

	@Override
	public synchronized void clear() {
		elements.clear();
	}

	@Override
	public Object get(Object name) {
		DataElement e = getElement((String) name);
		return e == null ? null : e.getValue();
	}

	@Override
	public boolean containsKey(Object name) {
		return getElement((String) name) != null;
	}

	@Override
	public Object put(String name, Object value) {
		DataElement old = putElement(name, value);
		return old == null ? null : old.getValue();
	}

	@Override
	public Object remove(Object name) {
		DataElement old = removeElement((String) name);
		return old == null ? null : old.getValue();
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		return new AbstractSet<Map.Entry<String, Object>>() {
			@Override
			public Iterator<Map.Entry<String, Object>> iterator() {
				Iterator<DataElement> it = ListDataElementSet.this.iterator();
				return new Iterator<Map.Entry<String, Object>>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Map.Entry<String, Object> next() {
						DataElement e = it.next();
						return new SimpleImmutableEntry<String, Object>(e.getName(), e.getValue());
					}
				};
			}

			@Override
			public int size() {
				return ListDataElementSet.this.size();
			}
		};
	}

	/** A copy holding a clone of each element. */
	@Override
	public synchronized ListDataElementSet clone() {
		try {
			ListDataElementSet copy = (ListDataElementSet) super.clone();
			copy.elements = new ArrayList<DataElement>();
			for (DataElement e : elements) {
				copy.elements.add(e.clone());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
