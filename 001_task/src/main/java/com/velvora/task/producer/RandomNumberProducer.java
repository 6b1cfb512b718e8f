/*
 * Produces count random numbers of a configurable type from a generator seeded with the clock each
 * time open is called.
 */
package com.velvora.task.producer;

import com.velvora.task.TaskPoolProducer;

import java.util.Random;

/**
 * <p>Title: RandomNumberProducer.java</p>
 * <p>Description: 生产随机数</p>
 */
public class RandomNumberProducer implements TaskPoolProducer {

	private String numberType = "int";
	private int count = 10;
	private int index = 0;
	private Random rand = null;

	@Override
	public void open() {
		index = 0;
		// A new generator is created per open, so two opens within the same millisecond get the
		// same sequence.
		rand = new Random(System.currentTimeMillis());
	}

	@Override
	public boolean hasNext() {
		return index < count;
	}

	@Override
	public Object next() {
		Object r = null;
		// The type is matched case-insensitively on every call, and unknown names fall back to
		// int: "Double" yields a Double in [0,1), while "short" yields an int.
		if (numberType.equalsIgnoreCase("int")
				|| numberType.equalsIgnoreCase("integer")) {
			r = Integer.valueOf(rand.nextInt());
		} else if (numberType.equalsIgnoreCase("long")) {
			r = Long.valueOf(rand.nextLong());
		} else if (numberType.equalsIgnoreCase("float")) {
			r = Float.valueOf(rand.nextFloat());
		} else if (numberType.equalsIgnoreCase("double")) {
			r = Double.valueOf(rand.nextDouble());
		} else {
			r = Integer.valueOf(rand.nextInt());
		}
		index++;
		return r;
	}

	@Override
	public void close() {
		// Setting index to Integer.MAX_VALUE keeps hasNext false until open resets it.
		index = Integer.MAX_VALUE;
		rand = null;
	}

	public String getNumberType() {
		return numberType;
	}

	/**
	 * 设置数字类型<br>
	 * int,long,float,double
	 * 
	 * @param numberType
	 */
	public void setNumberType(String numberType) {
		this.numberType = numberType;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

}
