/* Part of the stand-in for the absent com.velvora.are runtime: the business objects a query returned. */
package com.velvora.are.jbo;

import java.util.ArrayList;

public class QueryResult extends ArrayList<BizObject> {
	private static final long serialVersionUID = 1L;
}
