/* Part of the stand-in for the absent com.velvora.are runtime: the <property name=".." value=".."/> children of an XML element. */
package com.velvora.are.util.conf;

import com.velvora.are.lang.element.ListDataElementSet;

public class Properties extends ListDataElementSet {
}
