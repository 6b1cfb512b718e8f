/*
 * Hands out the elements of an object array one by one; the array is either set directly or parsed
 * from a configuration string.
 */
package com.velvora.task.producer;

import com.velvora.are.ARE;
import com.velvora.are.lang.StringX;
import com.velvora.are.util.json.JSONDecoder;
import com.velvora.are.util.json.JSONException;
import com.velvora.are.util.json.JSONObject;
import com.velvora.task.TaskPoolProducer;

/**
 * <p>Title: ArrayProducer.java</p>
 * <p>Description: Array元素生产器</p>
 */
public class ArrayProducer implements TaskPoolProducer {
	
	private Object[] source = null;
	/**
	 * Starting at Integer.MAX_VALUE keeps hasNext false until open resets it to 0, and close sets
	 * it back.
	 */
	private int position = Integer.MAX_VALUE;
	
	public ArrayProducer(){
	}
	
	public ArrayProducer(Object[] array){
		source = array;
	}
	
	@Override
	public void open() {
		position = 0;
	}
	
	@Override
	public boolean hasNext() {
		return source != null && source.length >= 0 && position < source.length;
	}
	
	@Override
	public Object next() {
		// Once the array is exhausted this returns null instead of throwing.
		return (hasNext() ? source[position++] : null);
	}
	
	@Override
	public void close() {
		position = Integer.MAX_VALUE;
	}

	public Object[] getArray(){
		return source;
	}
	
	public void setArray(Object[] source){
		this.source = source;
	}
	
	/**
	 * An empty string gives an empty array. If the string is under two characters after trimAll,
	 * or has no bracket pair, the untrimmed string becomes the single element. "[...]" is
	 * JSON-decoded and "{...}" goes to StringX.parseArray. On a JSON error the previous array is
	 * kept.
	 */
	public void setArray(String source){
		if(StringX.isEmpty(source)){
			this.source = new Object[0];
		}else{
			String src = StringX.trimAll(source);
			if(src.length() < 2){
				this.source = new Object[]{source};
			}else if(src.charAt(0) == '[' && src.charAt(src.length()-1) == ']'){
				try{
					JSONObject obj = JSONDecoder.decode(src);
					this.source = obj.toArray();
				}catch(JSONException e){
					ARE.getLog(getClass()).error("Decode Array Error!",e);
				}
			}else if(src.charAt(0) == '{' && src.charAt(src.length() - 1) == '}'){
				this.source = StringX.parseArray(src);
			}else{
				this.source = new Object[]{source};
			}
		}
	}

}
