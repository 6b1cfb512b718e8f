/*
 * Runs one task many times in parallel, once per item from a producer. start() builds a bounded
 * queue and starts a fixed number of TaskThread workers on an executor, then feeds producer items
 * into the queue from the calling thread. Each worker takes an item, builds a fresh pooled task
 * from the TaskMeta and starts it with the item under startArgName, calling listeners around the
 * thread and each item. A null-payload end element stops the workers, and each worker records its
 * first failure, which start() reads to stop feeding and to report failure. setTaskMeta must be
 * called before start(), because building a worker reads the pool meta.
 */
package com.velvora.task;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.log.Log;
import com.velvora.task.listener.ThreadHanlderListener;
import com.velvora.task.meta.TaskMeta;
import com.velvora.task.meta.TaskPoolMeta;
import com.velvora.task.producer.SequenceProducer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 任务内线程池，多线程的处理任务内的多条数据<br/>
 *
 * @see TaskMeta
 * @see com.velvora.task.listener
 */
public class TaskPool {
	/**
	 * Also used as the end number of the default SequenceProducer when no producer is set.
	 */
	private int taskThreadNumber = 1;// 线程数量
	private int queueSize = 0;// 队列长度，0表示用 线程数量*5+100
	/**
	 * Counted as one-minute waits in start(); a value of 0 or less falls back to 3.
	 */
	private int awaitThreadTermination = 30;// 任务完成最大等待时间（分钟）
	private BlockingQueue<QueueElement> queue = null;// 存储数据的队列
	private TaskPoolProducer producer = null;//数据源生产
	private TaskMeta taskMeta = null;//任务Meta
	private String startArgName = "arg0";//任务启动时的参数名称
	/**
	 * Becomes success only after every item and the end element are queued, and worker errors can
	 * still turn it back to failure.
	 */
	private int exitStatus = Task.EXIT_FAILED_TASK;//退出状态
	/**
	 * When false, a pooled task's non-success status is ignored and the worker goes on to the next
	 * item.
	 */
	private boolean exitOnTaskFailed = false;//是否任务池中的任务Failed后，退出任务池
	private Task owner;

	/**
	 * 根据主任务创建线程
	 */
	public TaskPool(Task owner) {
		this.owner = owner;
		// Registering with the owner lets TaskRunner.runTask find this pool through
		// task.getTaskPool() and call start() instead of the task's own start.
		owner.setTaskPool(this);
	}

	@SuppressWarnings("unchecked")
	public int start() {
		// Reset so a pool that is run again does not keep an earlier success.
		exitStatus = Task.EXIT_FAILED_TASK;
		ExecutorService taskService = null;
		TaskThread[] taskThread=null;
		try {
			// A queue size below 1 means derive it from the thread count, e.g. 4 threads give
			// 4*5+100 = 120 slots. The producer waits while the queue is full, so it never gets
			// further ahead of the workers than this.
			int qsize = queueSize;
			if(qsize < 1)
				qsize = taskThreadNumber * 5 + 100;
			queue = new ArrayBlockingQueue<QueueElement>(qsize);
			taskService = Executors.newFixedThreadPool(taskThreadNumber);
			taskThread = new TaskThread[taskThreadNumber];
			for(int i = 0; i < taskThreadNumber; i++) {
				taskThread[i] = new TaskThread(i, this);
				// The executor's own threads call run(), so the "TaskThread-..." name given in the
				// constructor is not the name that Thread.currentThread() returns in run().
				taskService.execute(taskThread[i]);
			}
			
			if(producer == null) {
				SequenceProducer sp = new SequenceProducer();
				sp.setEndNumber(taskThreadNumber);
				producer = sp;
			}
			// init and open run before the first hasNext; close runs in finally even when open
			// throws.
			producer.init(this);			
			producer.open();	
			// Numbers items of this run from 0 and end elements from -1 downward; the counters are
			// static, so they are shared by every pool instance.
			QueueElement.resetSequenceNo();
			while(producer.hasNext()) {
				// A worker that failed stops taking items. Checking before each item, and again
				// while the queue stays full, stops feeding data once any worker has failed, and the
				// error message reports that worker's current item.
				QueueElement element = null;
				do {
					for(TaskThread t : taskThread) {
						Exception exception = t.getException();
						if(exception != null) {
							throw new Exception("taskpool error data="+t.getCurData() , exception);
						}
					}
					// The element is built once and reused while offer keeps timing out, so a
					// retry neither calls next() again nor uses up a sequence number.
					if(element == null) element = QueueElement.element(producer.next());
				} while(!queue.offer(element, 1, TimeUnit.SECONDS));
			}
			//放入end元素，结束线程；队列一直满时，与放入数据一样检查线程是否已出错
			QueueElement end = QueueElement.end();
			while(!queue.offer(end, 1, TimeUnit.SECONDS)) {
				// Same stop as in the feeding loop: a worker that has failed no longer takes
				// items, so the end element could wait forever in a full queue.
				Exception exception = getException(taskThread);
				if(exception != null) throw new Exception("taskpool error", exception);
			}
			exitStatus = Task.EXIT_SUCCESSFUL;
		} catch (Exception ex) {
			ARE.getLog(getClass()).error("taskpool error.", ex);
			exitStatus = Task.EXIT_FAILED_TASK;
			//放入end元素，结束等候数据的线程
			queue.clear();
			queue.offer(QueueElement.end());
		}finally {
			if(producer != null) {
				try {
					producer.close();
				}catch (Exception e2) {
					ARE.getLog(getClass()).warn("Close producer error", e2);
				}
			}
			try {
				if(taskService != null)
					taskService.shutdown();
				// Each pass below waits at most one minute, e.g. 30 allows up to 30 waits before
				// the pool is treated as timed out.
				int minutes = awaitThreadTermination>0?awaitThreadTermination:3;//默认任务完成等待时间为３minutes 
				boolean terminated = false;
				ARE.getLog(getClass()).debug("Await handlers termination, max wait "+minutes+"  minutes...");
				while(true) {				
					ARE.getLog(getClass()).warn("Await handlers termination 1 minutes...");
					terminated = taskService.awaitTermination(1, TimeUnit.MINUTES);
					minutes--;
					if(terminated || minutes <= 0) {
						break;
					}
				}
				
				if (terminated) 
					ARE.getLog(getClass()).trace("All handlers complete,parseMultiThread finished normally!");
				else {
					exitStatus = Task.EXIT_FAILED_TASK;
					ARE.getLog(getClass()).error("Awaiting handlers' termination  is timed out: (" + awaitThreadTermination
							+ "minutes)，current thread stacks ：");
					// Only stacks whose formatted text contains the StackKey4RecordSet property
					// are logged.
					Collection<StackTraceElement[]> cs = Thread.getAllStackTraces().values();
					for (StackTraceElement[] st : cs) {
						String stackInfo = getTrackString(st);
						String stackKey = ARE.getProperty("StackKey4RecordSet", "");
						if(stackInfo.contains(stackKey)) {
							ARE.getLog(getClass()).error("\r\n"+stackInfo);
						}
					}
					ARE.getLog(getClass()).error("Awaiting handlers' termination  is timed out: (" + awaitThreadTermination + "minutes)");
				}
				queue.clear();
			} catch (InterruptedException e) {
				exitStatus = Task.EXIT_FAILED_TASK;
				ARE.getLog(getClass()).warn("Parse Interrupted when waiting handler termination", e);
			}catch(Exception e) {
				exitStatus = Task.EXIT_FAILED_TASK;
				ARE.getLog(getClass()).error("shutdown taskpool error", e);
			}
		}

		//如果任务池中的任务有错误，则任务池状态为失败
		Exception e = getException(taskThread);
		if(e != null) 
			exitStatus = Task.EXIT_FAILED_TASK;
		return exitStatus;
	}
	
	/**
	 * 取当前线程池中是否有异常抛出
	 * @param taskThreads
	 * @return
	 */
	private Exception getException(TaskThread[] taskThreads) {
		// Null when start() failed before the worker array was created.
		if(taskThreads == null)
			return null;
		for(TaskThread t : taskThreads) {
			Exception exception = t.getException();
			if(exception != null) {
				return exception;
			}
		}
		
		return null;
	}

	/**
	 * 取当前线程栈表述
	 * @param st 当前线程栈
	 * @return  当前线程栈表述
	 */
	private String getTrackString(StackTraceElement[] st)
	{
		// Each frame is formatted as "Class.method() line" and frames are joined by " <- " plus a
		// line break, e.g. frames a.B.m at 10 and a.C.n at 20 give "a.B.m() 10 <- " then "a.C.n()
		// 20".
		if(st==null)
		{
			return "";
		}
		StringBuffer sbf = new StringBuffer();
		for(StackTraceElement e : st)
		{
			if(sbf.length()>0)
			{
				sbf.append(" <- ");
				sbf.append(System.getProperty("line.separator"));
			}
			sbf.append(MessageFormat.format("{0}.{1}() {2}",e.getClassName(),e.getMethodName(),e.getLineNumber()));
		}
		return sbf.toString();
	}

	/**
	 * 线程池中的线程数目（不包括producer所在线程），默认为1
	 * @return 线程池中的线程数目（不包括producer所在线程）
	 */
	public int getTaskThreadNumber() {
		return taskThreadNumber;
	}

	/**
	 * 设置线程池中的线程数目（不包括producer所在线程），默认为1
	 *
	 * @param taskThreadNumber 线程池中的线程数目（不包括producer所在线程）
	 */
	public void setTaskThreadNumber(int taskThreadNumber) {
		this.taskThreadNumber = taskThreadNumber;
	}

	/**
	 * 队列长度，0表示自动设置  线程数量*5+100
	 *
	 * @return 队列长度，0表示自动设置  线程数量*5+100
	 */
	public int getQueueSize() {
		return queueSize;
	}

	/**
	 * 设置队列长度，0表示自动设置  线程数量*5+100
	 * @param queueSize 队列长度，0表示自动设置  线程数量*5+100
	 */
	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public int getAwaitThreadTermination() {
		return awaitThreadTermination;
	}

	public void setAwaitThreadTermination(int awaitThreadTermination) {
		this.awaitThreadTermination = awaitThreadTermination;
	}

	/**
	 * 数据生产者
	 * @return TaskPoolProducer
	 */
	public TaskPoolProducer getProducer() {
		return producer;
	}

	/**
	 * 设置数据生产者
	 * @param producer 数据生产者
	 */
	public void setProducer(TaskPoolProducer producer) {
		this.producer = producer;
	}


	public String getStartArgName() {
		return startArgName;
	}

	/**
	 * 设置在任务启动的时候，放入参数时，使用的参数名称，默认为arg0
	 * @param startArgName 任务启动的时候，参数名称，默认为arg0
	 */
	public void setStartArgName(String startArgName) {
		this.startArgName = startArgName;
	}

	/**
	 * 任务线程
	 */
	private static class TaskThread extends Thread {
		/**
		 * Written by the worker and read by the thread running start(); volatile makes the write
		 * visible there.
		 */
		private volatile Exception exception = null;   //异常，由start()所在线程读取
		/**
		 * Read by start() only to build the error message for this worker's current item.
		 */
		private String curData = null;//当前消费的数据，调试用
		private TaskPool taskPool = null; //任务池
		private List<ThreadHanlderListener> threadListeners = new ArrayList<ThreadHanlderListener>();

		public TaskThread(int threadIndex,TaskPool taskPool) {
			super("TaskThread-"+taskPool.getTaskName()+"-"+threadIndex);
			this.taskPool = taskPool;
			// A listener that cannot be created is stored as the worker's exception; run() then
			// stops before taking any item, and start() fails at its next check.
			List<DataElementSet> lmetas = taskPool.getPoolMeta().getThreadHandlerListeners();
			if(lmetas!=null) {
				for(DataElementSet des: lmetas) {
					String className = des.getString("className");
					try {
						ThreadHanlderListener l = (ThreadHanlderListener) ObjectX.createObject(className,des.elementList());
						threadListeners.add(l);
					}catch(Exception e) {
						exception = e;
					}
				}
			}
			ThreadHanlderListener globalPoolListener = TaskManager.getManager().getGlobalPoolListener();
			// The global listener is added after the configured ones, so its hooks run last.
			if(globalPoolListener != null) threadListeners.add(globalPoolListener);
		}

		public Exception getException() {
			return exception;
		}

		@SuppressWarnings("unchecked")
		public void run() {
			Log log = ARE.getLog(getClass());
			boolean trace = log.isTraceEnabled();
			try {
				// If a start hook throws, later hooks are skipped and the loop below exits at
				// once.
				for(ThreadHanlderListener l:threadListeners) 
					l.poolThreadHandlerStart(taskPool);
			}catch(Exception e) {
				exception = e;
			}
			while(true) {
				// The first stored failure ends this worker; other workers keep taking items until
				// start() stops feeding.
				if(exception != null)
					break;
				
				try {
					QueueElement qe = taskPool.queue.take();//从队列中取出一个元素
					curData = "[index="+qe.getSequenceNo()+"] [data="+qe.getObject()+"]";
					if(trace)
						log.trace(Thread.currentThread().getName()+": "+qe.getSequenceNo());
					if(!qe.isEnd()) {
						// Each item gets its own one-entry argument map and a new task instance,
						// so no task state is shared between items.
						Map args = new HashMap();
						args.put(taskPool.getStartArgName(), qe.getObject());
						Task task = taskPool.newPooledTask();						
						try {
							for(ThreadHanlderListener l : threadListeners) {
								l.poolDataStart(task);
							}
							int taskStat = task.start(args);
							if(taskPool.exitOnTaskFailed) {
								if(taskStat != Task.EXIT_SUCCESSFUL) 
									throw new Exception("任务池中任务报错，任务参数="+args);
							}
						}catch(Exception e) {
							// A failed item ends this worker at the next pass of the loop.
							exception = e;
						}finally {
							try {
								// End hooks run even when the item failed; the first exception is
								// kept and later ones are only logged.
								for(ThreadHanlderListener l : threadListeners) {
									l.poolDataEnd(task);
								}
							}catch(Exception e) {
								if(exception==null) {
									exception = e;
								}else {
									ARE.getLog(getClass()).error("poolThreadHandlerEnd", e);
								}
							}
						}
					}else {
						//将遇到的末尾元素放回队列，为下一次遍历使用
						taskPool.queue.put(QueueElement.end());
						break;
					}
				}catch(Exception e) {
					exception = e;
					break;
				}
			}//while
			try {
				// Runs on every exit path of the loop; the first exception is kept here as well.
				for(ThreadHanlderListener l : threadListeners) {
					l.poolThreadHandlerEnd(taskPool);
				}
			}catch(Exception e) {
				if(exception==null) {
					exception = e;
				}else {
					ARE.getLog(getClass()).error("poolThreadHandlerEnd", e);
				}
			}
		}
		public String getCurData() {
			return curData;
		}
		
	}

	/**
	 * 队列元素，包括序号
	 */
	private static class QueueElement {
		/**
		 * Stays -1 until element() or end() assigns a number from the shared counters.
		 */
		private long sequenceNo = -1;//用于查找出现错误的数据
		private Object object = null;

		private QueueElement(Object obj){
			this.object = obj;
		}
		public boolean isEnd() {
			// A producer item of null is therefore taken as an end element, and the worker that
			// takes it stops.
			return object == null;
		}
		public Object getObject() {
			return object;
		}
		public long getSequenceNo() {
			return sequenceNo;
		}	
		public static QueueElement end() {
			QueueElement q = new QueueElement(null);
			q.sequenceNo = endNextNo.get();
			return q;
		}
		public static QueueElement element(Object object) {
			QueueElement q =  new QueueElement(object);
			q.sequenceNo = nextNo.get();
			return q;
		}

		public static void resetSequenceNo() {
			nextNo.set(0L);
			endNextNo.set(-1L);
		}
		// 用于遍历数据，从0开始，陆续增加
		private static final ThreadLocal<Long> nextNo = new ThreadLocal<Long>(){
			private AtomicLong no = new AtomicLong(0);
			public Long get() { return no.getAndIncrement(); }
			public void set(Long initValue)
			{
				no.set(initValue);
			}
		};
		// 用于遍历数据，在回放数据时，作为end，从-1开始
		private static final ThreadLocal<Long> endNextNo = new ThreadLocal<Long>(){
			private AtomicLong no = new AtomicLong(-1);
			public Long get() { return no.getAndDecrement(); }
			public void set(Long initValue)
			{
				no.set(initValue);
			}
		};
	}

	/**
	 * 当前TaskPool的任务名称
	 * @return 当前TaskPool的任务名称
	 */
	public String getTaskName() {
		return getTaskMeta().getName();
	}

	/**
	 * 返回任务池的Meta
	 * @return 任务池的Meta
	 */
	public TaskPoolMeta getPoolMeta() {
		return this.taskMeta.getTaskPoolMeta();
	}

	public void setTaskMeta(TaskMeta meta) {
		this.taskMeta = meta;
	}

	/**
	 * 任务池运行状态，在运行时使用
	 * @see Task
	 * @return 任务运行状态
	 */
	public int getExitStatus() {
		return exitStatus;
	}

	/**
	 * 当前线程池中任务的Meta
	 * @return 任务的Meta
	 */
	public TaskMeta getTaskMeta() {
		return this.taskMeta;
	}

	/**
	 * 创建一个线程池中的任务
	 * @return 新的任务
	 */
	public Task newPooledTask() {
		// Builds a new task for each call; workers call it once per item.
		return this.taskMeta.newPooledTask(this);
	}

	/**
	 * 线程池所属的主任务
	 * @return 线程池所属的主任务
	 */
	public Task getOwner(){
		return owner;
	}

	public boolean isExitOnTaskFailed() {
		return exitOnTaskFailed;
	}

	public void setExitOnTaskFailed(boolean exitOnTaskFailed) {
		this.exitOnTaskFailed = exitOnTaskFailed;
	}
}
