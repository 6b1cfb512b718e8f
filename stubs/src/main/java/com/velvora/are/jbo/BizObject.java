/* Part of the stand-in for the absent com.velvora.are runtime: one business object (a table row) with named attributes. */
package com.velvora.are.jbo;

import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.lang.element.ListDataElementSet;

/** Attribute names compare ignoring case. */
public class BizObject {
	private final String bizObjectClass;
	final DataElementSet attributes = new ListDataElementSet(true);

	BizObject(String bizObjectClass, DataElementSet row) {
		this.bizObjectClass = bizObjectClass;
		if (row != null)
			row.elementList().forEach(attributes::putElement);
	}

	public DataElement getAttribute(String name) throws JBOException {
		DataElement e = attributes.getElement(name);
		if (e == null)
			throw new JBOException(bizObjectClass + " has no attribute " + name);
		return e;
	}

	public void setAttributeValue(String name, Object value) throws JBOException {
		attributes.putElement(name, value);
	}

	@Override
	public String toString() {
		return bizObjectClass + attributes;
	}
}
