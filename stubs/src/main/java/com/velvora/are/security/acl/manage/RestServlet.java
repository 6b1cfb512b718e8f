/* Part of the stand-in for the absent com.velvora.are runtime: dispatches REST requests to the RestService of the resource. */
package com.velvora.are.security.acl.manage;

import com.velvora.are.ARE;
import com.velvora.are.io.http.HttpResponse;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.are.lang.json.JsonEncoder;
import com.velvora.are.lang.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET with ?id= calls get, GET without id list, POST post with the JSON body, PUT put with ?id=
 * and the JSON body. The answer's code is the HTTP status; its body is
 * {"code":..,"message":..,"content":..} in UTF-8. The first servlet started initialises ARE from
 * ${CONFDIR}/are.xml. There is no login here, so a servlet without public access answers 403.
 */
public abstract class RestServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static boolean areInitialised;

	protected abstract RestService getService(String servletPath, HttpServletRequest req);

	protected boolean allowPublicAccess() {
		return false;
	}

	@Override
	public void init() {
		synchronized (RestServlet.class) {
			if (!areInitialised) ARE.init();
			areInitialised = true;
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		handle(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		handle(req, resp);
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		handle(req, resp);
	}

	private void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String method = req.getMethod();
		HttpResponse<Object> answer;
		if (!allowPublicAccess()) {
			answer = answer(403, "no public access");
		} else {
			String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
			RestService service = getService(path, req);
			if (service == null) {
				answer = answer(404, path + " not found");
			} else {
				try {
					answer = call(service, method, req);
				} catch (Exception e) {
					ARE.getLog(getClass()).error(method + " " + path + " failed", e);
					answer = answer(500, String.valueOf(e));
				}
			}
		}
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("code", answer.getResponseCode());
		body.put("message", answer.getResponseMessage());
		body.put("content", answer.getContent());
		resp.setStatus(answer.getResponseCode());
		resp.setContentType("application/json;charset=UTF-8");
		resp.getOutputStream().write(JsonEncoder.encode(body).getBytes(StandardCharsets.UTF_8));
	}

	private static HttpResponse<Object> call(RestService service, String method, HttpServletRequest req) throws Exception {
		if ("POST".equals(method)) return service.post(body(req));
		if ("PUT".equals(method)) {
			Json body = body(req);
			return service.put(req.getParameter("id"), body);
		}
		String id = req.getParameter("id");
		if (id != null) return service.get(id);
		WebQuery query = new WebQuery();
		for (Enumeration<String> names = req.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			query.put(name, req.getParameter(name));
		}
		return service.list(query);
	}

	/** The request's JSON object, read before any parameter; an empty body gives an empty object. */
	private static Json body(HttpServletRequest req) throws IOException {
		String text = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return text.isBlank() ? new JsonObject() : (Json) JsonDecoder.decode(text);
	}

	private static HttpResponse<Object> answer(int code, String message) {
		HttpResponse<Object> r = new HttpResponse<Object>();
		r.setResponseCode(code);
		r.setResponseMessage(message);
		return r;
	}
}
