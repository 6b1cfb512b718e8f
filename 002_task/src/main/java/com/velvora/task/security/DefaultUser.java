/*
 * Holds a task user's id, name and string properties. The properties live in one Properties object
 * made with the user, and getProperties returns that same object, so changes made through it show
 * in getProperty.
 */
package com.velvora.task.security;

import java.util.Properties;

/**
 * 默认用户：ID、名称和用户属性。
 */
public class DefaultUser implements TaskUser {
	private String id;
	private String name;
	private Properties properties = new Properties();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}
}
