package com.velvora.task.security;

import java.util.Properties;

/**
 * 标识一个用户
 */
public interface TaskUser {
	
	/**
	 * 用户ID
	 */
	public String getId();

	/**
	 * 用户名称。
	 */
	public String getName();
	
	/**
	 * 用户属性。按名称返回用户属性。
	 */
	public String getProperty(String name);
	
	/**
	 * 所有用户属性，修改用户属性请使用setProperty()
	 */
	public Properties getProperties();
	
	/**
	 * 设置用户属性
	 * @param name
	 * @param value
	 */
	public void setProperty(String name,String value);
}
