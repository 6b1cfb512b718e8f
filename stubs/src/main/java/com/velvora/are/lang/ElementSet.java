/* Part of the stand-in for the absent com.velvora.are runtime: an ordered set of named elements. */
package com.velvora.are.lang;

import com.velvora.are.lang.element.ListDataElementSet;

import java.util.List;
import java.util.Map;

public interface ElementSet<E extends Element> extends Iterable<E> {
	/**
	 * An empty set of data elements; with ignoreCase true, names are compared ignoring case.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static ElementSet<Element> createSimpleMapSet(boolean ignoreCase) {
		return (ElementSet) new ListDataElementSet(ignoreCase);
	}

	/** The element of that name, or null. */
	E getElement(String name);

	/** The element at that 0-based position, in the order the elements were put. */
	E getElement(int index);

	/** Puts one element for each entry, in the map's order. */
	void putElements(Map<String, ?> values);

	E removeElement(String name);

	List<E> elementList();

	int size();

	void clear();
}
