/*
 * Reads records from a DataProvider into a reusable record built from table metadata, numbers each
 * one in its first field and passes it through the registered Handlers in order. With one thread,
 * the calling thread reads and handles each record. With more threads, the calling thread puts
 * record copies into a bounded queue. Pool workers, each with its own handler copies, take and
 * handle them until an end marker whose first field is -1 arrives. A handler failure either stops
 * the run or, when an exception handler is set, goes to that handler and is counted against
 * maxExceptionNumber. Start, progress and end lines are traced to the log.
 */
package com.velvora.task.dpx.recordset;

import com.velvora.are.ARE;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.log.Log;
import com.velvora.are.metadata.TableMetaData;
import com.velvora.are.sql.SQLConstants;
import com.velvora.task.TaskContext;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 记录集类，表示一个结构化的数据集合。<br>
 * 通过DataProvider读取记录，并交给注册的Handler依次处理。<br>
 * 可以通过设置{@link #setHandlersThreadNumber(int) handlersThreadNumber} 使用多线程处理。<br>
 * 可以通过设置{@link #setExceptionHandler(Handler) exceptionHandler} 来自由处理错误记录。<br>
 * 
 * @see com.velvora.task.dpx.recordset.Handler Handler - 处理器接口
 * @see com.velvora.task.dpx.recordset.ConcurrentHandler Handler - 多线程处理器接口
 */
public class RecordSet{
    //记录集名称
    private String name = null;
    //记录集中的数据结构元数据
	private TableMetaData metaData;   
	/**
	 * Handled in insertion order. In the multi-threaded path the workers run copies made by
	 * createHandlers, and only the provider open and close notifications reach these originals.
	 */
	private List<Handler> handlers;             //以序列存储的记录处理者
	private Record currentRecord = null;  //当前读取的记录
	/**
	 * Every record and every end marker is cloned from this template. It stays null until metadata
	 * is set, so setMetaData must run before createRecord or parse, since both use it.
	 */
	private Record recordTemplet = null;  //创建记录的模板
	private int handlersThreadNumber = 1;               //Handler并行线程数量，默认1
	/**
	 * For example, 120 allows up to 120 one-minute waits in parseMultiThread. Zero or a negative
	 * value falls back to 3 when the wait runs.
	 */
	private int awaitHandlerTermination = 120;        //Handler完成时需要等待其它Handler完成的时间(分钟)，注意必须根据RecordSet中的处理性能适当设定该参数
    /**
     * Example: with 4 threads, a size of 0 (or anything below 4) becomes 4*5+100 = 120 slots,
     * while 10 is used as given.
     */
    private int recordQueueSize = 0;    //读取记录队列大小，仅多线程处理时使用，小于Handler的并发数时使用默认大小
	/**
	 * Created by each multi-threaded parse. It stays null in single-threaded runs, where trace
	 * reports queueSize 0.
	 */
	private BlockingQueue<Record> recordQueue = null;
	/**
	 * Stored in field 0 of each record before it is handled. parse never resets it, so a second
	 * parse on the same instance continues from the previous total.
	 */
	private int recordNumber = 0;          //读取记录计数器
    private int showInfoSeconds = 0;  //Show Info Seconds 进度信息输出时间
    
	
	
	//处理指定错误记录
	private Handler exceptionHandler = null;
	/**
	 * The check is strictly greater-than, so the default 100 tolerates 100 counted errors and
	 * stops at the 101st.
	 */
	private int maxExceptionNumber = 100; //最大异常次数，超过该异常次数退出
    /*=============================================================================*/
    //默认log类
    private Log logger = ARE.getLog("com.velvora.task.dpx.recordset");
    //记录集解析开始时间和结束时间
    private long parseBeginTime, parseEndTime;
    /**
     * Raised by 1 per failure, or by the batch size when a RecordSetException carries more than
     * one batch entry. Workers change it only inside synchronized(recordSet).
     */
    private int exceptionNumber=0;
	/**
     * 创建记录集，元数据需另行设置
     */
	public RecordSet(){
		handlers = new ArrayList<Handler>();
	}
    
	/**
     * 以指定元数据创建记录集
     */
	public RecordSet(TableMetaData tableMetaData) {
		handlers = new ArrayList<Handler>();
        setMetaData(tableMetaData);
    }

	public void setMetaData(TableMetaData tableMetaData) {
		metaData = tableMetaData;
		name = metaData.getName();
        // A missing or empty metadata name becomes "NO_NAME".
        if (name == null || name.equals("")) {
            name = "NO_NAME";
        }
        
        // Records created after a metadata change use the new columns. The type cache used by
        // trace is rebuilt only by the level-0 START trace, which parse writes first.
        recordTemplet = new Record(tableMetaData.getColumns());
	}
	
	/**
	 * 根据记录集元数据，创建一条记录
	 * @return ;
	 */
	public Record createRecord() {
		Record r = null;
		try {
			// Cloning keeps each record's field layout equal to the metadata columns.
			r = (Record) recordTemplet.clone();
		}
		catch (CloneNotSupportedException e) {
			// A clone failure is logged and null is returned instead of an exception.
			ARE.getLog(getClass()).error(e);
		}
		return r;
	}

	/**
	 * 添加记录处理者
	 * 
	 * @param handler ;
	 */
	public void addHandler(Handler handler) {
		handlers.add(handler);
	}

	/**
	 * 删除一个记录处理者
	 * 
	 * @param handler ;
	 */
	public void removeHandler(Handler handler) {
		handlers.remove(handler);
	}

	/**
	 * 删除所有处理者
	 */
	public void removeAllHandler() {
		handlers.clear();
	}

    /**
     * 获得所有记录处理者
     * 
     * @return 返回记录处理者数组
     */
    public Handler[] getHandlers() {
        // A fresh array is returned, so changing it does not alter the registered list.
        return handlers.toArray(new Handler[0]);
    }
    
    /*=============================================================================*/
	/**
	 * 解析数据集
	 */
	public void parse(DataProvider provider) throws RecordSetException {
	    // parseBeginTime and parseEndTime feed the elapsed time in the END trace line.
	    parseBeginTime = System.currentTimeMillis();
		try {
		    //标识主表处理开始
            trace(0, null, "R");
            //在读取数据前触发ConcurrentHandler
            fireBeforeProviderOpen();
            //打开数据提供者
			provider.open(this);
			// setHandlersThreadNumber clamps values below 1 up to 1, so the default and any
			// non-positive setting take the current-thread path.
			if (handlersThreadNumber <= 1) {
				parseThisThread(this, provider);
			}
			else {
				parseMultiThread(this, provider);
			}
		}
		catch (RecordSetException e) {
			// Only a RecordSetException gets wrapped with the record count reached. Unchecked
			// exceptions pass through unchanged, and the finally block still closes the provider
			// and fires the close notification.
			throw new RecordSetException("[RecordSet] Process record error. Record Number:  "+recordNumber, e);
		}
		finally {
			if (provider != null) {
				provider.close();
			}
            //在读取数据后触发ConcurrentHandler
	        fireAfterProviderClose();
	        // Set after the provider is closed, so the elapsed time includes closing.
	        parseEndTime = System.currentTimeMillis();
	        //标识主表处理完毕
		    trace(2, null, "R");
		}
	}
	
	/**
	 * 使用当前线程解析数据
	 * @throws RecordSetException
	 */
	private void parseThisThread(RecordSet rs,DataProvider provider) throws RecordSetException {
	    // Marks a failure in the record loop, so an error thrown by an end call later does not
	    // replace the record error.
	    boolean handleRecordError = false;
		try {
			//处理开始
			for (Handler h : handlers) {
				// Every handler is started, then the exception handler, before the first read.
				h.start(rs);
			}
			if (exceptionHandler != null) {
				exceptionHandler.start(rs);
			}

			// A single record instance is filled by every read and cleared after handling, so its
			// values do not outlive one handleRecord round.
			currentRecord = createRecord();//生成一个空记录作为记录集的存储空间
            //进度显示时间
            long showIntervalMillis = showInfoSeconds * 1000;
            //显示时间计数器
            long lastShow = System.currentTimeMillis();
            //读取、处理记录
			while (provider.readRecord(currentRecord)) {
                //记录计数器加1
				currentRecord.internalData()[0].setValue(++recordNumber);
				long now = System.currentTimeMillis();
                // Example: with showInfoSeconds 5 the interval is 5000 ms. The first record read
                // at least 5000 ms after the last progress line is logged at info level, and the
                // others reach only the trace log.
                if (showInfoSeconds>0 && now - lastShow >= showIntervalMillis) {
                    trace(8, currentRecord);
                    lastShow = now;
                }
                else {
                    //输出当前读取到的记录
                    trace(1, currentRecord);
                }
                //跟踪Handler日志
                trace(1, currentRecord,"H0");
				//处理当前记录
				try {
    				// A throwing handler skips the remaining handlers for this record.
    				for (Handler h : handlers) {
    					h.handleRecord(this, currentRecord);
    				}
				}
				catch (Exception ex) {
					// Without an exception handler the first failure ends the loop. The outer
					// catch marks the record error, and the finally block still ends every
					// handler.
					if (exceptionHandler == null) {
						logException("handleRecord exception", ex);
                        //没有指定错误处理器，直接抛出异常 退出系统
						throw (ex instanceof RecordSetException) ? (RecordSetException) ex :new RecordSetException(ex);
					}
					else {
						//允许自定义处理错误数据
					    Map<Record, Exception> batchExceptions=null;
					    if(ex instanceof RecordSetException) {
					        batchExceptions=((RecordSetException)ex).getBatchExceptions();
					    }
					    // Example: a RecordSetException with 3 batch entries adds 3. One entry or
					    // none adds 1.
					    if(batchExceptions !=null && batchExceptions.size()>1) {
                            exceptionNumber+=batchExceptions.size();
					    }
					    else {
		                    exceptionNumber++;
					    }	                    
		                logException("Exception processed by exception handler, process continue!", ex);
		                
					    // Batch entries are reported one by one with their own exceptions.
					    // Otherwise the current record is reported with the caught exception.
					    if(batchExceptions !=null && batchExceptions.size()>0) {
	                        for(Record record:batchExceptions.keySet()) {
	                            exceptionHandler.handleException(this, record, batchExceptions.get(record));
	                        }
					    }
					    else {
	                        exceptionHandler.handleException(this, currentRecord, ex);
					    }
						//同步错误数量判断并进行对应处理
						if (exceptionNumber > maxExceptionNumber) {
							String msg = "Too many exceptin occurs, exceed max exception number("+exceptionNumber+">"+maxExceptionNumber+"), break process!";
		                    // This throw leaves the catch and reaches the outer catch, which marks
		                    // a record error before the handlers are ended.
		                    throw new RecordSetException(msg);
						}
					}
				}
                // Clearing prepares the shared instance for the next readRecord call.
                currentRecord.clear();
			}
		}
		catch (Exception ex) {
		    //发生异常则标记
            handleRecordError = true;
            //抛出异常,由本方法调用者处理
			throw (ex instanceof RecordSetException) ? (RecordSetException) ex :new RecordSetException(ex);
		}
		finally{
		    //处理结束，handleRecordError 处理数据异常 ， e 处理收尾异常。
		    // The first end error to throw is kept and thrown once every handler and the exception
		    // handler have had end called.
		    RecordSetException endException = null;
			// Each end call has its own try, so every handler is ended even when an earlier one
			// fails.
			for(Handler h:this.handlers){
	            try{
					h.end(this);
				}
				catch (Exception e) {
					if (exceptionHandler == null) {
						logException("No exception handler define, break process!", e);
	                    //没有指定错误处理器，其它end调用之后抛出异常 退出系统
						if(!handleRecordError && endException == null){//Handler处理数据异常，优先抛出业务异常
							// Only the first end error is kept, and only when the record loop
							// succeeded, so a record failure takes precedence.
							endException = (e instanceof RecordSetException) ? (RecordSetException) e :new RecordSetException(e);
						}
					}
					else {
						//允许自定义处理错误数据
	                    Map<Record, Exception> batchExceptions=null;
	                    if(e instanceof RecordSetException) {
	                        batchExceptions=((RecordSetException)e).getBatchExceptions();
	                    }
	                    // Counted by the same batch-size rule as the record loop.
	                    if(batchExceptions !=null && batchExceptions.size()>1) {
	                        exceptionNumber+=batchExceptions.size();
	                    }
	                    else {
	                        exceptionNumber++;
	                    }	                    
	                    logException("Exception processed by exception handler, process continue!", e);
	                    
	                    // Here only batch entries reach the exception handler. A single end error
	                    // is only counted and logged.
	                    if(batchExceptions !=null && batchExceptions.size()>0) {
	                        for(Record record:batchExceptions.keySet()) {
	                            exceptionHandler.handleException(this, record, batchExceptions.get(record));
	                        }
	                    }
						//同步错误数量判断并进行对应处理
						if (exceptionNumber > maxExceptionNumber) {
							String msg = "Too many exceptin occurs, exceed max exception number("+exceptionNumber+">"+maxExceptionNumber+"), break process!";
							// Over the limit, the error is kept only when no record error or
							// earlier end error is pending.
							if(!handleRecordError && endException == null){//Handler处理数据异常，优先抛出业务异常
		                    	endException = new RecordSetException(msg);
							}
						}
					}
				}
			}
			
			// Runs after all handler end calls. A failure here is logged, not thrown.
			if (exceptionHandler != null) {
				try {
					exceptionHandler.end(rs);
				}
				catch (Exception eh) {
					// After this, getExceptionHandler returns null on this RecordSet.
					exceptionHandler = null;
					logException("End exception handler error!", eh);
				}
			}			
			// Thrown only after the exception handler's end call, so every end call has run first.
			if (endException != null) {
				throw endException;
			}
		}
	}
	
	/**
	 * 使用多线程解析数据<br>
	 * <br>
	 * <p>
	 * <b>主要注意点：</b>
	 * </p>
	 * 1、所有Handler必须可克隆(Cloneable)或者是并发处理者(ConcurrentHandler)，异常处理器必须是并发处理者<br>
	 * 2、没有指定错误处理器时，发生异常立即退出<br>
	 * 
	 * @throws RecordSetException
	 */
	private void parseMultiThread(RecordSet recordSet, DataProvider provider) throws RecordSetException {
        //没有处理者，直接返回
		if (ObjectX.empty(handlers)) {
			// With no handlers no worker starts and nothing is read, although parse still opens
			// and closes the provider.
			return;
		}
        //创建内部队列，缓冲长度要比handlersThreadNumber还大，且至少大100以上，避免出现饿死情况
		int qsize = recordQueueSize < handlersThreadNumber ? handlersThreadNumber * 5 + 100 : recordQueueSize;
		// Fixed capacity: put blocks while the queue is full, so reading cannot run ahead of the
		// workers by more than qsize records.
		recordQueue = new ArrayBlockingQueue<Record>(qsize);
        //创建处理线程池
		ExecutorService handlerService = Executors.newFixedThreadPool(handlersThreadNumber);
		HandlerThread[]	handlerThread = new HandlerThread[handlersThreadNumber];
		try {
			//运行处理器进行数据处理
			for (int i = 0; i < handlersThreadNumber; i++) {
				//为每个处理线程拷贝handlers
				Handler exceptionHandler = copyExceptionHandler();
				// Each worker gets its own handler copies, so no handler instance is shared
				// between threads.
				handlerThread[i] = new HandlerThread(i, recordSet, createHandlers(), exceptionHandler);
				handlerService.execute(handlerThread[i]);
			}
			//准备读取数据
			currentRecord = createRecord(); //生成一个记录集存储空间
            //进度显示时间
            long showIntervalMillis = showInfoSeconds * 1000;
            //显示时间计数器
            long lastShow = System.currentTimeMillis();
			//开始读取信息并放入队列
			while (provider.readRecord(currentRecord)) {
                //检查工作线程是否有异常
				RecordSetException exception = getException(handlerThread);
                // With an exception handler the shared count is checked first, under the same
                // RecordSet monitor the workers lock while updating it. A per-thread exception stops
                // the reading in both cases: with a handler it is an error outside the count, after
                // which the workers have stopped and nobody takes the queue.
                if (this.exceptionHandler != null){
                    //允许错误处理，则需要同步判断误处理次数
                    synchronized (this) {
                        //如果错误次数大于指定的错误则退出
                        if (exceptionNumber > maxExceptionNumber) {
                            throw new RecordSetException(
                                    "Handler exception  occurred more than maxExceptionNumber("
                                            + maxExceptionNumber + ")");
                        }
                    }
                }
                //处理线程出错退出，则立即退出
                if (exception != null){
                    // Thrown before numbering, so the record just read is neither counted nor
                    // queued.
                    throw exception;
                }
                //序号加1
				currentRecord.internalData()[0].setValue(++recordNumber);
                long now = System.currentTimeMillis();
                if (showInfoSeconds>0 && now - lastShow >= showIntervalMillis) {
                    trace(8, currentRecord);
                    lastShow = now;
                }
                else {
                    //输出当前读取到的记录
                    trace(1, currentRecord);
                }
				try {
					// A clone is queued because currentRecord is cleared and refilled by the next
					// read.
					recordQueue.put((Record) currentRecord.clone());
					currentRecord.clear();//清空记录，准备读下一条
				}
				catch (Exception e) {
					// Also covers an InterruptedException from a blocked put.
					logger.error("Read record error.", e);
					throw new RecordSetException(e);
				}
			} // end while

		} // end try
		catch (Exception e) {
            //发生异常时读取直接退出，清空队列，让处理线程尽快读到结束标记
            recordQueue.clear();
			// Rethrown as caught. The finally block still signals the end and waits for the
			// workers, and any exception it throws replaces this one.
			throw e;
		}
		finally {
			//通知处理线程队列已经发送完毕
			setEof();
			//等待数据处理完毕
			handlerService.shutdown();
			try {
                //1.设置最大等待时间
				int minutes = awaitHandlerTermination > 0 ? awaitHandlerTermination : 3;//awaitHandlerTermination不大于0时默认等待3分钟
                boolean terminated = false;
                logger.trace("Await handlers termination, max wait "+minutes+"  minutes...");
                // The do-while waits at least once, even when minutes is 1.
                do {
                    logger.warn("Await handlers termination 1 minutes...");
                    terminated=handlerService.awaitTermination(1, TimeUnit.MINUTES);
                    minutes--;
                }
                while (terminated == false && minutes>0);
                if(!terminated){
                    logger.error("Awaiting handlers' termination  is timed out: ("+awaitHandlerTermination+"minutes)，current thread stacks ：");
                    // On timeout every live thread's stack is formatted, and only stacks
                    // containing the StackKey4RecordSet property text are logged.
                    for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
                        String stackInfo = getTrackString(st);
                        String stackKey = ARE.getProperty("StackKey4RecordSet", "");
                        if (stackInfo.contains(stackKey)) {
                            logger.error("\r\n" + stackInfo);
                        }
                    }
                    // The pool was only shut down, not interrupted, so workers may still be
                    // running when this is thrown.
                    throw new RecordSetException("Awaiting handlers' termination  is timed out: ("+awaitHandlerTermination+"minutes)");
                }
				logger.trace("All handlers complete,parseMultiThread finished normally!");
			}
			catch (InterruptedException e) {
				// The interruption is logged and swallowed, and the error checks below still run.
				logger.warn("Parse Interrupted when waiting handler termination", e);
			}
			
	        //等待退出后清空队列，并重新放入结束标记
	        recordQueue.clear();
            setEof();
            
			//检查有没有异常抛出
            String error = "RecordSet多线程处理数据时发生了一个或多个报错，报错信息请查看之前的日志";
            // Without an exception handler any stored worker exception fails the run with a
            // generic message. The details were already logged by the worker.
            if(this.exceptionHandler==null){
            	RecordSetException exception = getException(handlerThread);
                if(exception != null){
    				throw new RecordSetException(error);
    			}
            }
            else{
            	//比如已经超出错误次数，已经清空队列，需要后面又加1，需要大于，而不是大于等于
				if (exceptionNumber > maxExceptionNumber) {
					throw new RecordSetException(error);
				}
				// Within tolerance the count is only logged at debug level, and the run succeeds.
				if (exceptionNumber > 0) {
					ARE.getLog(getClass()).debug("虽然PRH报错(exceptionNumber="+exceptionNumber+")，但错误数在容忍范围内(maxExceptionNumber="+maxExceptionNumber+")");
				}
            }
		}
	}
    /**
     * Frames are joined by " <- " plus a line separator, each written as class.method() followed
     * by the line number.
     */
    private String getTrackString(StackTraceElement[] st) {
        if (st == null) {
            return "";
        }
        StringBuffer sbf = new StringBuffer();
        for (StackTraceElement e : st) {
            if (sbf.length() > 0) {
                sbf.append(" <- ");
                sbf.append(System.getProperty("line.separator"));
            }
            sbf.append(MessageFormat.format("{0}.{1}() {2}", e.getClassName(), e.getMethodName(), e.getLineNumber()));
        }

        return sbf.toString();
    }
    
    /**
     * Serializes logException between the reading thread and the workers, so the lines for one
     * exception are written together.
     */
    private Object logLock = new Object();
    private void logException(String errorMessage,Exception e) {
        synchronized(logLock) {
            ARE.getLog(getClass()).error(errorMessage,e);
            
            // Walks the whole cause chain, so batch details and SQL chained exceptions wrapped in
            // other exceptions are still logged.
            for (Throwable tmp = e; tmp != null; tmp = tmp.getCause()) {
                if (tmp instanceof RecordSetException) {
                    RecordSetException rse = (RecordSetException) tmp;
                    // Each batch entry is logged with its record's non-null fields and its
                    // exception message.
                    if (rse.getBatchExceptions() != null) {
                        String error;
                        for (Map.Entry<Record, Exception> en : rse.getBatchExceptions().entrySet()) {
                            error = "报错数据: " + getRecordInfo(en.getKey());
                            if (en.getValue() != null) {
                                error += " --> 异常= " + en.getValue().getMessage();
                            }
                            ARE.getLog(getClass()).error(error);
                        }
                    }
                } else if (tmp instanceof SQLException) {
                    SQLException sqle = (SQLException) tmp;
                    //nextException不为空则打印nextException信息
                    while ((sqle = sqle.getNextException())!= null) {
                        String nextMsg = sqle.getMessage();
                        ARE.getLog(getClass()).error("NextException："+ nextMsg);
                        //如果是死锁，打印DeadLockCause：
                        if (nextMsg != null && nextMsg.startsWith("ORA-00060")) {
                            Throwable deadLockCause = sqle.getCause();
                            if (deadLockCause != null) {
                                ARE.getLog(getClass()).error("DeadLockCause："+deadLockCause.toString());
                            }
                        }
                    }
                }
            }
        }
    }
	
	/**
	 * Returns the first stored exception in worker index order. Null slots, left when worker
	 * creation stopped early, are skipped.
	 */
	private RecordSetException getException(HandlerThread[] threads) {
		RecordSetException exception = null;
		for (HandlerThread t : threads) {
			if (t != null) {
				exception = t.getException();
				if (exception != null) {
					return exception;
				}
			}
		}
		return exception;
	}
	
	/**
	 * 根据handlers, 生成多线程处理的handler数组<br>
	 * 生成的拷贝必须是Cloneable，或者是ConcurrentHandler
	 */
	@SuppressWarnings("unchecked")
	private Handler[] createHandlers() throws RecordSetException {
		// Copies keep the same index and order as the registered handlers.
		Handler[] th = new Handler[handlers.size()];
		for (int i=0;i<handlers.size();i++) {
			Handler h = handlers.get(i);
			Handler nh=null;
			Class clz =h.getClass();
	        // ConcurrentHandler is checked first, so a handler that is both kinds is copied by
	        // newHandler.
	        if (h instanceof ConcurrentHandler) {
	        	nh = ((ConcurrentHandler)h).newHandler();
	        	logger.trace("Clone handler "+clz.getName()+" for multi-hread ok!");
	        }
	        else if (h instanceof Cloneable) {
	            try {
	            	// getMethod finds only a public clone. A missing clone or a failing clone is
	            	// wrapped in a RecordSetException, which stops parseMultiThread.
	            	Method m = clz.getMethod("clone");
	                nh = (Handler)m.invoke(h);
	                logger.trace("Clone handler "+clz.getName()+" for multi-hread ok!");
	            }
	            catch (Exception e) {
	            	logger.error("Clone handler error. "+clz.getName(), e);
	                throw new RecordSetException("Copy handler for multi thread error", e);
	            }
	        }
	        else {
	            throw new RecordSetException("Handler "+clz.getName()+" can not  create concurrent handler!");  
	        }
	        th[i] = nh;
		}
		return th;
	}

	/**
	 * Returns null when no exception handler is set, so workers run without one. Otherwise a
	 * ConcurrentHandler is required, and a null newHandler result is rejected.
	 */
	private Handler copyExceptionHandler() throws RecordSetException {
		if (exceptionHandler == null) {
			return null;
		}
		if (exceptionHandler instanceof ConcurrentHandler) {
			Handler eh = ((ConcurrentHandler)exceptionHandler).newHandler();
			if (eh == null) {
				throw new RecordSetException(exceptionHandler.getClass()+".newHandler() return null");
			}
			return eh;
		}
		else {
			throw new RecordSetException("exceptionHandler must implements ConcurrentHandler");
		}
	}

	/*=============================================================================*/
	
	/**
	 * get RecordSet Name
	 * @return String ;
	 */
	public String getName() {
		return name;
	}
	/**
	 * 获得记录集的元数据
	 * @return TableMetaData ;
	 */
	public TableMetaData getMetaData() {
		return metaData;
	}
    /**
     * 获得创建记录所使用的模板记录
     * @return Record ;
     */
    public Record getRecordTemplet() {
        return recordTemplet;
    }

	/**
	 * 获得本次解析的记录数量
	 * @return int ;
	 */
	public int getRecordNumber() {
		return recordNumber;
	}

    /**
     * 获得本次解析发生的错误数量
     * @return int ;
     */
    public int getExceptionNumber() {
        return exceptionNumber;
    }

	/**
	 * 获得handlers线程数
	 * @return
	 */
	public int getHandlersThreadNumber() {
		return handlersThreadNumber;
	}
	/**
	 * 设置Handler的并发处理线程数
	 * @param handlersThreadNumber; Handler的并发处理线程数，最小为1
	 */
	public void setHandlersThreadNumber(int handlersThreadNumber) {
		// Example: 0 or -5 becomes 1.
		this.handlersThreadNumber = handlersThreadNumber<1?1:handlersThreadNumber;
	}

	/**
	 * 获得内部读取队列的大小
	 * @return ;
	 */
	public int getRecordQueueSize() {
		return recordQueueSize;
	}

	/**
	 * 设置内部读取队列的大小（仅在设置了多线程处理时生效，小于线程数时使用默认大小）
	 * @param recordQueueSize ;
	 */
	public void setRecordQueueSize(int recordQueueSize) {
		// Not validated here. parseMultiThread replaces any value smaller than the thread count.
		this.recordQueueSize = recordQueueSize;
	}

	/**
	 * @return the awaitHandlerTermination
	 */
	public int getAwaitHandlerTermination() {
		return awaitHandlerTermination;
	}

	/**
	 * @param awaitHandlerTermination 等待Handler处理线程完成的最长时间(分钟)
	 */
	public void setAwaitHandlerTermination(int awaitHandlerTermination) {
		// Non-positive values are read as 3 minutes when the wait runs.
		this.awaitHandlerTermination = awaitHandlerTermination;
	}

	/**
	 * 获取进度显示时间间隔
	 * @return
	 */
    public int getShowInfoSeconds() {
        return showInfoSeconds;
    }

    /**
     * 设置进度显示时间间隔
     * @param showInfoSeconds 进度显示时间间隔
     */
    public void setShowInfoSeconds(int showInfoSeconds) {
        // Zero or less disables progress lines, so every read record goes only to the trace log.
        this.showInfoSeconds = showInfoSeconds;
    }
    
    /**
     * 返回当前处理的记录
     * @return 记录信息 ;
     */
    public Record getCurrentRecord() {
        // In the multi-threaded path this is the reading buffer, not the record a worker is
        // handling.
        return currentRecord;
    }

    /**
     * @return the exceptionHandler
     */
    public Handler getExceptionHandler() {
        return exceptionHandler;
    }

    /**
     * 发生异常时的异常记录处理器，如果没有设置，则发生异常时立即退出。<br>
     * 如果设置了异常记录处理器，则可以自行处理这些发生异常的数据。
     * @param exceptionHandler 错误处理者
     */
    public void setExceptionHandler(Handler exceptionHandler) {
        // For multi-threaded parsing it must implement ConcurrentHandler, because each worker gets
        // its own copy from newHandler.
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * @return the max exception number which allow
     */
    public int getMaxExceptionNumber() {
        return maxExceptionNumber;
    }

    /**
     * 可以设置允许发生的最大异常数量，默认100，超过该值则退出处理。
     * @param maxException 异常记录数
     */
    public void setMaxExceptionNumber(int maxException) {
        // Compared with strict greater-than against the shared error count.
        this.maxExceptionNumber = maxException;
    }
    /*=============================================================================*/
		
    private int[] flsType = null;
    /**
     * Trace记录信息到日志文件
     * level 0-开始、1-明细跟踪、2-结束、8-进度跟踪
     * */
    private void trace(int level,Record record){
        // P0 marks lines written by the reading thread.
        trace(level, record,"P0");
    }
    
    /**
     * Trace记录信息到日志文件
     * level 0-开始、1-明细跟踪、2-结束、8-进度跟踪
     * */
    private void trace(int level,Record record,String threadFlag){
        // Field type codes are cached from the template on first use and then reused for every
        // traced record.
        if (flsType==null) {
            Field[] flds = recordTemplet.internalData();
            flsType = new int[flds.length];
            for (int i = 0; i < flds.length; i++) {
                flsType[i] = flds[i].getType();
            }
        }
        
        StringBuffer sb = new StringBuffer("[PRH-"+threadFlag+"]");
        // The START line also rebuilds the type cache, so a template changed before parse is
        // picked up.
        if(level==0){
            sb.append("{recordNumber=START}{beginTime=").append(parseBeginTime).append("}{");
            //打印列名+数据类型
            Field[] flds = recordTemplet.internalData();
            flsType = new int[flds.length];
            for (int i = 0; i < flds.length; i++) {
                sb.append(flds[i].getName()).append(" ").append(SQLConstants.getBaseDataTypeName(flds[i].getType())).append("|");
                flsType[i] = flds[i].getType();
            }
            sb.append("}");
            logger.info(sb);
        }
        else if(level==2) {
            // Elapsed time is in seconds, for example 1500 ms gives 1.5.
            sb.append("{recordNumber=END}{")
            .append("beginTime=").append(parseBeginTime)
            .append(",endTime=").append(parseEndTime)
            .append(",elapsedTime=").append((parseEndTime-parseBeginTime)/1000.0)
            .append("}")
            .append("{totalCount=").append(recordNumber)
            .append("}");

            logger.info(sb);
        }
        else if (level == 8) {
            // Progress lines go to info level whatever the trace setting is. queueSize stays 0 in
            // the single-threaded path.
            sb.append("{recordNumber=").append(recordNumber);
            sb.append("}{currentTime=").append(System.currentTimeMillis());
            sb.append(",queueSize=").append(recordQueue == null ? 0 : recordQueue.size());
            sb.append("}{");
            appendRecord(sb,record);
            sb.append("}");
            logger.info(sb);
        }
        else if (logger.isTraceEnabled()){
            sb.append("{recordNumber=").append(recordNumber);
            sb.append("}{currentTime=").append(System.currentTimeMillis());
            sb.append(",queueSize=").append(recordQueue == null ? 0 : recordQueue.size());
            sb.append("}{");
            appendRecord(sb,record);
            sb.append("}");
            logger.trace(sb);
        }
    }
    
    private StringBuffer appendRecord(StringBuffer sb,Record record) {
        if (flsType==null) {
            Field[] flds = recordTemplet.internalData();
            flsType = new int[flds.length];
            for (int i = 0; i < flds.length; i++) {
                flsType[i] = flds[i].getType();
            }
        }        
        Field[] flds = record.internalData();
        for (int i = 0; i < flds.length; i++) {
            if (flds[i].isNull()) {
                sb.append("NULL");
            }
            else {
                // The cached type code chooses the typed getter, and any other code falls back to
                // getString. Null fields print NULL, and fields are separated by "|".
                switch(flsType[i]) {
                case 0  : sb.append(flds[i].getString()); break;
                case 1  : sb.append(flds[i].getInt()); break;
                case 2  : sb.append(flds[i].getLong()); break;
                case 4  : sb.append(flds[i].getDouble()); break;
                case 8  : sb.append(flds[i].getBoolean()); break;
                case 16 : sb.append(flds[i].getDate()); break;
                default:sb.append(flds[i].getString());
                }
            }
            if (i!=flds.length-1) {
                sb.append("|");
            }
        }
        
        return sb;
    }
    
    /**
     * Non-null fields are written as name=value, each followed by ",  ". A null record or null
     * field list gives an empty result.
     */
    private static String getRecordInfo(Record currentRecord) {
        // 记录报错的数据
        String data = "";
        if(currentRecord!=null && currentRecord.getFields()!=null){
            for (Field f : currentRecord.getFields()) {
                if (f.isNull() == false) {
                    data += f.getName() + "=" + f.getValue() + ",  ";
                }
            }
        }
        return data ;
    }
    
	/* ==================================================================================================================== */
	/**
	 * 多线程处理线程
	 */
	private static class HandlerThread implements Runnable {
		/**
		 * Used in the H<index> flag on this worker's trace lines.
		 */
		private int index=0;
		private RecordSet recordSet =null;
		private Handler[] handlers=null;
		/**
		 * Set by the worker and read by the reading thread through getException.
		 */
		private RecordSetException exception =null; //多线程异常信息
		private Handler exceptionHandler=null;
		//通过构造函数传入线程序号、记录集、本线程使用的处理者和异常处理器
		public HandlerThread(int threadIndex, RecordSet recordSet, Handler[] handlers, Handler exceptionHandler) {
			this.index = threadIndex;
			this.recordSet = recordSet;
			this.handlers = handlers;
			this.exceptionHandler = exceptionHandler;
		}
		
		/**
		 * 获得线程中的异常信息
		 * @return
		 */
		public RecordSetException getException(){
	        return exception;
		}
		
		public void run() {
			// An empty copy array makes the worker return at once without taking from the queue.
			if (ObjectX.empty(handlers)) {
				return;
			}

			Record currentRecord = null; //每一个线程维护一个当前记录
			try {
				// Paired with clearTaskAttributesInMdc in the finally block, so the pooled thread
				// does not keep the attributes.
				TaskContext.setTaskAttributesToMdc();
				for (Handler h : handlers) {
			        // Written once per handler, so each worker logs one START line per handler.
			        recordSet.trace(0, null,"H"+index);
					h.start(recordSet);
				}
				if (exceptionHandler != null) {
					exceptionHandler.start(recordSet);
				}
				//循环读取Record
				while (exception==null) {
					// Blocks until a record or an end marker arrives. Each queued record is a
					// clone handled by one worker only.
					currentRecord = recordSet.recordQueue.take(); //从队列中取出一个
					if (eof(currentRecord)) {
	                    // 读到结束标记后放回队列，让其他线程也能感知到退出
						recordSet.recordQueue.put(currentRecord);//放回去，以便其它线程都收到退出消息
						break;
					}
					else {
				        recordSet.trace(1, currentRecord,"H"+index);
	                    //处理当前记录
						try {
		    				for (Handler h : handlers) {
		    				    h.handleRecord(recordSet, currentRecord);
		    				}
						}
						catch (Exception e) {
							//配置了exceptionHandler时，跳过报错的记录继续处理，错误次数超过maxExceptionNumber时结束
			                if (exceptionHandler != null){
			                	Map<Record, Exception> batchExceptions=null;
			                	if(e instanceof RecordSetException) {
			                		batchExceptions=((RecordSetException)e).getBatchExceptions();
			                    }
			                    synchronized(recordSet){//然后同步错误数量判断并进行对应处理
			                    	if(batchExceptions != null && batchExceptions.size()>1){
			                    		recordSet.exceptionNumber+=batchExceptions.size();
				                    }
				                    else{
				                    	recordSet.exceptionNumber++;
				                    }	                    
				                    //如果错误次数大于指定的错误则退出
				                    if (recordSet.exceptionNumber > recordSet.maxExceptionNumber) {
				        					recordSet.recordQueue.clear();
				        					setEof();
				                    }
			                    }
			                    // Record data is added unless there are several batch entries,
			                    // which keeps the message short.
			                    String msg="Exception occurred (exceptionNumber="+recordSet.exceptionNumber+",maxExceptionNumber="+recordSet.maxExceptionNumber+",error="+e.getMessage()+(batchExceptions!= null && batchExceptions.size()>1?"":",data="+getRecordInfo(currentRecord))+"), using ExceptionHandler:"+exceptionHandler.getClass();
			                    recordSet.logException(msg, e);
			                    if(batchExceptions !=null && batchExceptions.size()>0) {
			                        for(Record record:batchExceptions.keySet()) {
			                            exceptionHandler.handleException(recordSet, record, batchExceptions.get(record));
			                        }
			                    }
			                    else {
			                        // An exception from handleException is not caught here. It
			                        // reaches the outer catch and stops this worker.
			                        exceptionHandler.handleException(recordSet, currentRecord, e);
			                    }
			                }
			                else{//没有配置处理异常处理类，直接退出，执行Handler.end(recordSet)处理
			                	// Rethrown to the outer catch, which stores it, empties the queue
			                	// and adds an end marker.
			                	throw e;
			                }
						}
					}
				}
			}
			catch (InterruptedException e) {
				ARE.getLog(getClass()).error("Handler thread interrupted!",e);
				// Interruption of take or put is stored as this worker's exception, like any other
				// failure.
				exception = new RecordSetException(e);
				//清空队列并放入结束标记，让其他处理线程尽快退出
	            recordSet.recordQueue.clear();
				setEof();
			}
			catch (Exception e) {
				String msg="RecordSetException record error";
				if(e instanceof RecordSetException) {
					RecordSetException rse = ((RecordSetException)e);
					if(rse.getBatchExceptions()==null || rse.getBatchExceptions().size()==0) {
			            // Record data is added only when there are no batch entries.
			            String data = getRecordInfo(currentRecord);//只有没有批量异常时才加上data，否则太大
			            msg=msg+"[data="+data+"].";
					}
				}
	            recordSet.logException(msg, e);
	            // Stored for the reading thread, which polls it on each read and again after the
	            // wait.
	            exception = (e instanceof RecordSetException) ? (RecordSetException)e :new RecordSetException(e);
				//清空队列并放入结束标记，让其他处理线程尽快退出
	            recordSet.recordQueue.clear();
				setEof();
			}
			finally {
				// Runs however the loop ended, and each end call has its own try.
				for (Handler h : handlers) {
					try {
						h.end(recordSet);
						// Gives each worker's END line its own end time. parse later overwrites
						// the shared field.
						recordSet.parseEndTime = System.currentTimeMillis();
				        recordSet.trace(2, null,"H"+index);
					}
	                catch (Exception e) {
	                    recordSet.logException("handler end error", e);
						// Only RecordSetException end errors are counted and passed to the
						// exception handler. Others are stored wrapped.
						if(e instanceof RecordSetException){
							RecordSetException rse = (RecordSetException)e;
							exception = rse;//保存异常，供主线程检查
		                    if (exceptionHandler != null){
			                	Map<Record, Exception> batchExceptions = rse.getBatchExceptions();
			                    synchronized(recordSet){//然后同步错误数量判断并进行对应处理
			                    	if(batchExceptions != null && batchExceptions.size()>1){
			                    		recordSet.exceptionNumber+=batchExceptions.size();
				                    }
				                    else{
				                    	recordSet.exceptionNumber++;
				                    }	                    
				                    //如果错误次数大于指定的错误则退出
				                    if (recordSet.exceptionNumber > recordSet.maxExceptionNumber) {
				        				recordSet.recordQueue.clear();//清空队列，让其他处理线程尽快退出
				        				setEof();
				                    }
			                    }
			                    if(batchExceptions != null && batchExceptions.size()>0) {
			                        for(Record r:batchExceptions.keySet()) {
		                                // Failures of handleException here are logged and not
		                                // rethrown.
		                                try{
		                                	exceptionHandler.handleException(recordSet, r, batchExceptions.get(r));
		                                }catch(RecordSetException e1){
				                            recordSet.logException("exceptionHandler.handleRecord error", e1);
		                                }
			                        }
			                    }
		                    }
		                }
		                else{
		                	exception =new RecordSetException(e);
		                }
					}
				}
				if (exceptionHandler != null) {
					try {
						// The worker's own exception handler copy is ended last. A failure
						// replaces any stored exception.
						exceptionHandler.end(recordSet);
					}
	                catch (Exception e) {
	                    recordSet.logException("exceptionHandler end error", e);
		                exception = (e instanceof RecordSetException) ? (RecordSetException)e :new RecordSetException(e);
					}
				}
				TaskContext.clearTaskAttributesInMdc();
			}
		}
	    
	    private boolean eof(Record r) {
	        // Real records carry numbers from 1 upward, so only a -1 first field or a null record
	        // counts as the end.
	        return r == null || (r.internalData()[0].isNull() ? false : r.internalData()[0].getInt() == -1);
	    }
	    
		private void setEof() {
			try {
	        	// Built from the outer template, so the marker has the same layout as data
	        	// records. put blocks while the queue is full.
	        	Record end = (Record)recordSet.recordTemplet.clone();
				end.internalData()[0].setValue(-1);
				recordSet.recordQueue.put(end);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	/* ==================================================================================================================== */
	/* ==================================================================================================================== */
	private void setEof() {
		try {
        	// Called at the start of the finally block in parseMultiThread and again after the
        	// final clear.
        	Record end = (Record)recordTemplet.clone();
			end.internalData()[0].setValue(-1);
			recordQueue.put(end);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Called before provider.open, on the registered originals. Only ConcurrentHandler instances
	 * are notified.
	 */
	private void fireBeforeProviderOpen() throws RecordSetException {
        for(Handler h:handlers){
            if(h instanceof ConcurrentHandler){
                ((ConcurrentHandler)h).beforeProviderOpen();
            }
        }
	}
	
    /**
     * Runs in parse's finally block after the provider is closed, including after a failure.
     */
    private void fireAfterProviderClose() throws RecordSetException {
        for(Handler h:handlers){
            if(h instanceof ConcurrentHandler){
                ((ConcurrentHandler)h).afterProviderClose();
            }
        }
	}
}
