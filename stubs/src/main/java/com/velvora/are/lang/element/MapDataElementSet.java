/* Part of the stand-in for the absent com.velvora.are runtime: a data element set built as a map. */
package com.velvora.are.lang.element;

public class MapDataElementSet extends ListDataElementSet {
}
