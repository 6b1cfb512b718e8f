/*
 * Produces Integers from beginNumber up to but excluding endNumber in increments of step; the
 * defaults give 0 through 9.
 */
package com.velvora.task.producer;

import com.velvora.task.TaskPoolProducer;

/**
 * <p>Title: SequenceProducer.java</p>
 * <p>Description: 生产数字列表</p>
 */
public class SequenceProducer implements TaskPoolProducer {
	private int beginNumber = 0;
	private int endNumber = 10;
	private int step = 1;
	/**
	 * Integer.MAX_VALUE keeps hasNext false before open and again after close.
	 */
	private int current = Integer.MAX_VALUE;
	
	public SequenceProducer(){
	}
	
	@Override
	public void open() {
		current = beginNumber;
	}
	
	@Override
	public boolean hasNext() {
		return current < endNumber;
	}
	
	@Override
	public Object next() {
		Integer value = current;
		// With begin 0, end 10 and step 3 the values are 0, 3, 6, 9. A step of zero or less never
		// reaches endNumber when starting below it.
		current += step;
		return value;
	}
	
	@Override
	public void close() {
		current = Integer.MAX_VALUE;
	}

	public int getBeginNumber() {
		return beginNumber;
	}

	public void setBeginNumber(int beginNumber) {
		this.beginNumber = beginNumber;
	}

	public int getEndNumber() {
		return endNumber;
	}

	public void setEndNumber(int endNumber) {
		this.endNumber = endNumber;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

}
