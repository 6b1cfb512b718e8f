/* Part of the stand-in for the absent com.velvora.are runtime: the attributes of an XML element. */
package com.velvora.are.util.conf;

import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.element.ListDataElementSet;

import java.util.List;

public class Attributes extends ListDataElementSet {
	/** The attribute of that name, or null. */
	public DataElement getAttribute(String name) {
		return getElement(name);
	}

	/** The attribute of that name, else an element holding the default. */
	public DataElement getAttribute(String name, String defaultValue) {
		DataElement e = getElement(name);
		return e == null ? DataElement.valueOf(name, defaultValue) : e;
	}

	/** Adds the attribute, or replaces the one of that name. */
	public void addAttribute(String name, String value) {
		putElement(name, value);
	}

	public List<DataElement> getAttributes() {
		return elementList();
	}
}
