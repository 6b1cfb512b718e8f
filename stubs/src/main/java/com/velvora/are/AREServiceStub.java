/* Part of the stand-in for the absent com.velvora.are runtime: how a service is configured and loaded. */
package com.velvora.are;

import com.velvora.are.lang.ObjectX;

import java.util.LinkedHashMap;
import java.util.Map;

public class AREServiceStub {
	private final String serviceId;
	private String serviceClass;
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public AREServiceStub(String serviceId) {
		this.serviceId = serviceId;
	}

	public void setServiceClass(String className) {
		this.serviceClass = className;
	}

	void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/**
	 * Creates the service with its no-argument constructor, gives it the configured properties
	 * through its setters and calls init().
	 */
	public AREService loadService() throws AREException {
		AREService service;
		try {
			service = (AREService) Class.forName(serviceClass).getDeclaredConstructor().newInstance();
			for (Map.Entry<String, String> e : properties.entrySet()) {
				ObjectX.setProperty(service, e.getKey(), e.getValue());
			}
		} catch (Exception e) {
			throw new AREException("Load service " + serviceId + " (" + serviceClass + ") failed", e);
		}
		service.init();
		return service;
	}
}
