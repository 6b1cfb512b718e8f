package com.velvora.task;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.lang.element.ListDataElementSet;
import com.velvora.are.log.Log;
import com.velvora.task.meta.TaskObjectMeta;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 任务对象，有任务属性和附加信息
 *
 */
public abstract class TaskObject implements Cloneable {
	/*
	 * 任务名称
	 */
	private String name;
	
	/*
	 * 任务描述
	 */
	private String describe;
	
	/*
	 * 跟踪设置
	 *  null  使用缺省定义（即Meta中的traceOn）
	 *  true  跟踪 
	 *  false 不跟踪 
	 */	
	private Boolean traceOn = null;
	
	/**
	 * 任务属性
	 */
	protected DataElementSet extendProperties = new ListDataElementSet(true);

	/**
	 * Created lazily by the first setter or by getAttributes(). It is a plain HashMap.
	 */
	protected Map<String, Object> attributes = null;
	
	public abstract TaskObjectMeta getMeta();

	/**
	 * Logs under the runtime subclass, not TaskObject.
	 */
	protected final Log logger = ARE.getLog(getClass());

	/**
	 * 
	 * @return  返回任务描述信息
	 */
	public final String getDescribe(){
		// An explicitly set describe wins. Otherwise the meta's value is used, and the result is
		// null if there is no meta.
		if(describe==null&&getMeta()!=null)
			return getMeta().getDescribe();
		return describe;
	}

	/**
	 * 获得TaskObject名称
	 * @return  Task对象的名称
	 */
	public final String getName(){
		if(name==null&&getMeta()!=null)
			return getMeta().getName();
		return name;
	}
	
	/**
	 * 获得TaskObject的属性值
	 * @param property  索引的属性名称
	 * @return  属性值，字符串类型
	 */
	public final String getProperty(String property){
		return  extendProperties.getString(property);
	}

	/**
	 * 设置TaskObject的属性值
	 * @param name    属性名称
	 * @param value   属性值
	 */
	public final void setProperty(String name,String value){
		extendProperties.putElement(name,value);
	}
	/**
	 * String values get ARE tags replaced before storing, and other values are stored unchanged.
	 * setProperty stores its value without replacement.
	 */
	public final void setProperties(DataElementSet props){
		for(Map.Entry<String,Object> e:props.entrySet()){
			String name = e.getKey();
			Object value = e.getValue();
			if(value instanceof String){
				extendProperties.putElement(name, ARE.replaceARETags((String)value));//字符串属性替换ARE标签
			}else
				extendProperties.putElement(name,value);
		}
	}
	
	/**
	 * 
	 * @return  返回Task的跟踪详细日志开关
	 */
	public final boolean isTraceOn(){
		// A value set on this object overrides the meta. With neither set, tracing is off.
		if(traceOn!=null){
			return traceOn;
		}else{
			if(getMeta()!=null)
				return getMeta().isTraceOn();
			else
				return false;
		}		
	}
	/**
	 * The same "<obj> start!" message goes to info when tracing is on and to trace level
	 * otherwise. obj is formatted with toString().
	 */
	protected final void trace(TaskObject obj){
		StringBuffer sb = new StringBuffer();
		sb.append(obj).append(" start!");
		if(isTraceOn()){
			logger.info(sb);
		}else{
			logger.trace(sb);
		}
	}
	
	/**
	 * 获得TaskObject的属性值
	 * @param property 索引的属性名称
	 * @param defaultValue 缺省值
	 * @return   属性值，整型
	 */
	public final int getProperty(String property, int defaultValue){
		int value = defaultValue;
		// The default is used only when the property is absent. A present value is converted by
		// DataElement.
		DataElement p = extendProperties.getElement(property);
		if(p!=null)
			value = p.getInt();
		return value;
	}

	/**
	 * 获得TaskObject的属性值
	 * @param property  索引的属性名称
	 * @param defaultValue  缺省值
	 * @return 属性值，双精度浮点型
	 */
	public final double getProperty(String property,double defaultValue){
		double value = defaultValue;
		DataElement p = extendProperties.getElement(property);
		if(p!=null)
			value = p.getDouble();
		return value;
	}
	
	/**
	 * 获得TaskObject的属性值
	 * @param property  索引的属性名称
	 * @param defaultValue  缺省值
	 * @return 属性值，布尔型
	 */
	public final boolean getProperty(String property,boolean defaultValue){
		boolean value = defaultValue;
		DataElement p = extendProperties.getElement(property);
		if(p!=null)
			value = p.getBoolean();
		return value;
	}

	/**
	 * 获得TaskObject的属性值
	 * @param property  索引的属性名称
	 * @param defaultValue  缺省值
	 * @return 属性值，日期型
	 */
	public final Date getProperty(String property,Date defaultValue){
		Date value = defaultValue;
		DataElement p = extendProperties.getElement(property);
		if(p!=null)
			value = p.getDate();
		return value;
	}
	/**
	 * 获得TaskObject的属性值，日期型，format参数不参与转换
	 * @param property  索引的属性名称
	 * @param defaultValue  缺省值
	 * @param format  Date转换String的格式
	 * @return
	 */
	public final Date getProperty(String property,Date defaultValue,String format){
		// format is ignored, so this behaves like the two-argument Date overload.
		return getProperty(property, defaultValue);
	}

	/**
	 * 获得TaskObject的属性值
	 * @param property 索引的属性名称
	 * @param defaultValue 缺省值
	 * @return   属性值
	 */
	public final String getProperty(String property, String defaultValue){
		String value = defaultValue;
		DataElement p = extendProperties.getElement(property);
		if(p!=null)
			value = p.getString();
		return value;
	}

	/**
	 * 添加一个任务附加信息
	 * @param name 附加信息的名字
	 * @param object 附加信息的object对象
	 */
	public void setAttribute(String name, Object object) {
		if (attributes == null) {
			attributes = new HashMap<String, Object>();
		}
		attributes.put(name, object);
	}
	/**
	 * 获取一个任务附加信息
	 * @param name 附加信息的名字
	 * @return
	 */
	public Object getAttribute(String name) {
		return attributes == null ? null : attributes.get(name);
	}
	/**
	 * 添加几个任务附加信息
	 * @param attributes 附加信息
	 */
	public void setAttributes(Map<String, Object> attributes) {
		if (this.attributes == null) {
			this.attributes = new HashMap<String, Object>();
		}
		this.attributes.putAll(attributes);
	}


	/**
	 * 获取所有的任务附加信息
	 * @return
	 */
	public Map<String, Object> getAttributes() {
		// Returns the live map, so entries a caller puts into it become attributes of this object.
		if (attributes == null) {
			attributes = new HashMap<String, Object>();
		}
		return attributes;
	}
	
	/**
	 * 获得 属性set
	 * @return 
	 */
	public DataElementSet getProperties(){
		return this.extendProperties;
	}
	
	/*
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		// For example, a task named "load" with no describe prints "load[No describe]".
		return (getName()!=null?getName():"Unnamed")
		+"["+(getDescribe()!=null?getDescribe():"No describe")+"]";
	}
	
	/*
	 * 设置TaskObject的名称
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/*
	 * 设置TaskObject的描述信息
	 */	
	public void setDescribe(String describe) {
		this.describe = describe;
	}
	
	/**
	 * 设置TaskObject的跟踪日志模式
	 * @param traceOn
	 */
	public void setTraceOn(boolean traceOn) {
		// Once called, the meta's traceOn is no longer consulted, and no method restores the
		// inherited state.
		this.traceOn = traceOn;
	}
}
