/* Part of the stand-in for the absent com.velvora.are runtime: an element set that is also a map from name to value. */
package com.velvora.are.lang;

import java.util.Date;
import java.util.Map;

public interface DataElementSet extends ElementSet<DataElement>, Map<String, Object> {
	/** Puts a new element of that name and value, in place of an element of the same name. */
	DataElement putElement(String name, Object value);

	/** Puts the element itself, in place of an element of the same name. */
	DataElement putElement(DataElement element);

	default String getString(String name) {
		DataElement e = getElement(name);
		return e == null ? null : e.getString();
	}

	default String getString(int index) {
		return getElement(index).getString();
	}

	default int getInt(String name) {
		DataElement e = getElement(name);
		return e == null ? 0 : e.getInt();
	}

	default int getInt(int index) {
		return getElement(index).getInt();
	}

	default Date getDate(String name) {
		DataElement e = getElement(name);
		return e == null ? null : e.getDate();
	}
}
