/* Part of the stand-in for the absent com.velvora.are runtime: dispatches REST requests to the RestService of the resource. */
package com.velvora.are.security.acl.manage;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public abstract class RestServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected abstract RestService getService(String servletPath, HttpServletRequest req);

	protected boolean allowPublicAccess() {
		throw new UnsupportedOperationException("web service: not yet written");
	}
}
