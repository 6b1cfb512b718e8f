/*
 * Base for producers that read ahead: hasNext reads one object and caches it, and next returns it.
 * A null read or any exception, which is logged as a warning, ends the stream.
 */
package com.velvora.task.producer.stream;

import com.velvora.are.A3Exception;
import com.velvora.are.ARE;
import com.velvora.task.TaskPoolProducer;

/**
 * <p>Title: StreamProducer.java</p>
 * <p>Description: 流式产生器</p>
 * 
 */
public abstract class StreamProducer<T> implements TaskPoolProducer {

	private T object = null;
	
	@Override
	public boolean hasNext() throws A3Exception {
		try {
			object = readObject();
		} catch (Exception e) {
			ARE.getLog(getClass()).warn(e);
			object = null;
		}
		return (object != null);
	}

	@Override
	public T next() throws A3Exception {
		return object;
	}
	
	protected abstract T readObject() throws Exception;

}
