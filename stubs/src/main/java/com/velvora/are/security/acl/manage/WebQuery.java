/* Part of the stand-in for the absent com.velvora.are runtime: the query parameters of a REST list request. */
package com.velvora.are.security.acl.manage;

import java.util.LinkedHashMap;

/** Each query parameter's name and its first value, in request order. */
public class WebQuery extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
