/* Part of the stand-in for the absent com.velvora.are runtime: the query parameters of a REST list request. */
package com.velvora.are.security.acl.manage;

public class WebQuery {
}
