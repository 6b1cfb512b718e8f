/* Part of the stand-in for the absent com.velvora.are runtime: a named value. */
package com.velvora.are.lang;

public interface Element {
	String getName();

	Object getValue();
}
