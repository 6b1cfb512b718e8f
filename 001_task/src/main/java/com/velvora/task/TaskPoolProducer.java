package com.velvora.task;

import com.velvora.are.A3Exception;

/**
 * 任务池数据生成器<br/>
 * <br/>
 * 实现了这个接口的类，可以用来初始化任务池中的多条数据，调用者负责实现:<br/>
 * <ul>
 * 	<li/>open 建立与数据源的连接等
 * 	<li/>hasNext 是否还有新的数据可以获取
 * 	<li/>next 获取下一个数据
 * 	<li/>close 关闭所有什么的
 * </ul>
 * @see SequenceProducer 在任务池中作为Sequence使用
 *
 */
public interface TaskPoolProducer {
	/**
	 * TaskPool.start() calls this before open(); by default it does nothing.
	 */
	public default void init(TaskPool taskPool) {};
	
	public void open() throws A3Exception;
	
	public boolean hasNext() throws A3Exception;
	
	/**
	 * Returning null ends processing as if the data ran out.
	 */
	public Object next() throws A3Exception;
	
	public void close() throws A3Exception;
}
