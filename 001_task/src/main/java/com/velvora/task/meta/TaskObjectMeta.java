/*
 * Common base of task and unit metas: a name, a description, a trace flag and a set of extra named
 * properties. The typed getProperty overloads read that set and fall back to a default, and
 * setProperty expands ARE tags before storing a value.
 */
package com.velvora.task.meta;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.lang.element.ListDataElementSet;

import java.util.Date;

public abstract class TaskObjectMeta {
	
	private String name = "Unnamed";
	
	private String describe = "No describe";
	
	private boolean traceOn = false;
	
	protected DataElementSet extendProperties = new ListDataElementSet(true);

	public final String getDescribe() {
		return describe;
	}

	public final void setDescribe(String describe) {
		this.describe = describe;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}
			
	public final String getProperty(String property) {
		return extendProperties.getString(property);
	}
	
	public final void setProperty(String name, String value) {
		if(value!=null){
			// Only non-null values go through tag expansion; null is stored as it is.
			extendProperties.putElement(name,ARE.replaceARETags(value));
		}else{
			extendProperties.putElement(name, value);
		}
	}

	public final boolean isTraceOn() {
		return traceOn;
	}

	public final void setTraceOn(boolean traceOn) {
		this.traceOn = traceOn;
	}

	/**
	 * Logs at info when this meta's own trace flag is on and otherwise at trace level; the message
	 * is obj's toString followed by start!.
	 */
	protected final void trace(TaskObjectMeta obj){
		StringBuffer sb = new StringBuffer();
		sb.append(obj).append(" start!");
		if(isTraceOn()){
			ARE.getLog(getClass()).info(sb);
		}else{
			ARE.getLog(getClass()).trace(sb);
		}
	}

	public final int getProperty(String property, int defaultValue) {
		// The default applies only when the property is absent; a present element is always
		// converted by DataElement instead, whatever its value.
		int value = defaultValue;
		DataElement element = extendProperties.getElement(property);
		if(element != null) {
			value = element.getInt();
		}
		return value;
	}

	public final double getProperty(String property, double defaultValue){
		double value = defaultValue;
		DataElement element = extendProperties.getElement(property);
		if(element != null) {
			value = element.getDouble();
		}
		return value;
	}

	public final boolean getProperty(String property, boolean defaultValue){
		boolean value = defaultValue;
		DataElement element = extendProperties.getElement(property);
		if(element != null) {
			value = element.getBoolean();
		}
		return value;
	}

	public final Date getProperty(String property, Date defaultValue){
		Date value = defaultValue;
		DataElement element = extendProperties.getElement(property);
		if(element != null) {
			value = element.getDate();
		}
		return value;
	}

	/**
	 * The format argument is not used; this delegates to the two-argument form.
	 */
	public final Date getProperty(String property, Date defaultValue, String format){
		return getProperty(property, defaultValue);
	}

	public final String getProperty(String property, String defaultValue) {
		String value = defaultValue;
		DataElement element = extendProperties.getElement(property);
		if(element != null) {
			value = element.getString();
		}
		return value;
	}

	public final DataElementSet getProperties() {
		return extendProperties;
	}

	@Override
	public String toString() {
		// For example, name load with the default description gives load_No describe.
		return getName()+"_"+getDescribe();
	}
}
