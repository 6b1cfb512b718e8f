/*
 * Static factories for response objects: the two newJsonObject forms put message and code keys
 * into a JsonObject, adding a data key only in the three-argument form, and the four
 * newHttpResponse forms set a numeric response code plus whichever of message and content they
 * take.
 */
package com.velvora.task.entity;

import com.velvora.are.io.http.HttpResponse;
import com.velvora.are.lang.json.JsonObject;

import java.util.Map;

public class Result {

	/**
	 * 构建返回数据json,使用json传递到前台
	 */
	public static JsonObject newJsonObject(String code, String message, Map<String, ? extends Object> data) {
		JsonObject js = new JsonObject();
		js.put("message", message);
		js.put("code", code);
		js.put("data", data);
		return js;
	}

	/**
	 * Unlike the three-argument form, no data key is put at all, not even a null one.
	 */
	public static JsonObject newJsonObject(String code, String message) {
		JsonObject js = new JsonObject();
		js.put("message", message);
		js.put("code", code);
		return js;
	}


	public static HttpResponse<Object> newHttpResponse(String message,int code,Object content){
		// A raw HttpResponse is built and returned as HttpResponse<Object>, so no type check
		// applies to content.
		HttpResponse rep =new HttpResponse();
		rep.setResponseCode(code);
		rep.setResponseMessage(message);
		rep.setContent(content);
		return rep;
	}

	public static HttpResponse<Object> newHttpResponse(String message,int code){
		HttpResponse rep =new HttpResponse();
		rep.setResponseCode(code);
		rep.setResponseMessage(message);
		return rep;
	}


	public static HttpResponse<Object> newHttpResponse(int code){
		HttpResponse rep =new HttpResponse();
		rep.setResponseCode(code);
		return rep;
	}

	public static HttpResponse<Object> newHttpResponse(int code,Object content){
		HttpResponse rep =new HttpResponse();
		rep.setResponseCode(code);
		rep.setContent(content);
		return rep;
	}
}
