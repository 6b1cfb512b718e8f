/*
 * Runs a staged record-processing job. execute walks fixed steps in order: ready check,
 * preprocess, record set creation, provider creation, handler creation, property transfer, then
 * parsing. Each step runs only while lastException is still null, and lastStep records the step
 * reached, so after a failure it names the stage that threw. All configuration comes from unit
 * properties, and the record set structure is taken either from an empty-result SQL query or from
 * registered table metadata. Subclasses hook in through readyToExecute, preprocess and
 * postprocess, and can set the outcome with setReturnStatus.
 */
package com.velvora.task.units.dpx;

import com.velvora.are.ARE;
import com.velvora.task.dpx.recordset.DataProvider;
import com.velvora.task.dpx.recordset.Handler;
import com.velvora.task.dpx.recordset.RecordSet;
import com.velvora.task.dpx.recordset.RecordSetException;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.StringX;
import com.velvora.are.log.Log;
import com.velvora.are.metadata.DataSourceMetaData;
import com.velvora.are.metadata.DefaultTableMetaData;
import com.velvora.are.metadata.TableMetaData;
import com.velvora.are.sql.DataSourceURI;
import com.velvora.are.sql.TabularReader;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.TaskConstants;

import java.io.File;
import java.net.URISyntaxException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DataProvider + RecordSet + Handler 执行单元，按照步骤读取数据源描述的数据，并交给handler处理。
 * 可以设置最多允许记录出错个数。
 **/
public class PRHUnit extends ExecuteUnit {
	
	public static final int STEP_READY_TO_EXECUTE = 10;				//执行之前的条件检查
	public static final int STEP_PREPROCESS = 20;					//前置处理
	public static final int STEP_CREATE_RECORDSET = 30;				//0 创建RecordSet
	public static final int STEP_CREATE_PROVIDER = 40;				//1 创建Provider类实例
	public static final int STEP_CREATE_HANDLERS = 50;				//2 创建handlers类实例,多个以逗号分隔
	public static final int STEP_INIT_PROVIDER_HANDLERS = 60;		//3 初始化Provider和handlers实例
	public static final int STEP_PARSE_RECORDSET = 70;				//4 解析记录集描述数据
	
	public static final String PROPERTY_RECORDSET = "unit.recordSet";
	public static final String PROPERTY_PROVIDER = "unit.provider";
	public static final String PROPERTY_HANDLERS = "unit.handlers";
	public static final String PROPERTY_EXCEPTION_HANDLER = "unit.exceptionHandler";
	public static final String PROPERTY_MAX_EXCEPTION_NUMBER = "unit.maxExceptionNumber";
	public static final String PROPERTY_THREAD_NUMBER = "unit.handlersThreadNumber";
	public static final String PROPERTY_AWAIT_HANDLER_TERMINATION = "unit.awaitHandlerTermination";
	public static final String PROPERTY_RECORD_QUEUE_SIZE = "unit.recordQueueSize";
	public static final String PROPERTY_SHOW_INFO_SECONDS = "unit.showInfoSeconds";
	public static final String PROPERTY_WARN_TOLERATED_EXCEPTION = "unit.warnToleratedException";
	public static final String PROPERTY_READY_CONDITION = "unit.readyCondition";
	
	/**
	 * Private alias of STEP_INIT_PROVIDER_HANDLERS that execute stores in lastStep, so both names
	 * carry the same value, 60.
	 */
	private static final int STEP_INIT_PROVIDER_AND_HANDLERS = STEP_INIT_PROVIDER_HANDLERS;
	
	protected RecordSet recordSet = null;
	protected DataProvider provider = null;
	protected Handler[] handlers = null;
	protected Handler exceptionHandler = null;
	protected String readyCondition = null;
	
	protected Log logger = null;
	
	/**
	 * Result state returned by execute or inspected by subclasses; execute resets returnStatus and
	 * lastException at the start of each run.
	 */
	private int returnStatus = TaskConstants.ES_SUCCESSFUL;
	private int lastStep = STEP_PREPROCESS;
	private Exception lastException = null;
	private String returnMessage = null;
	
	/**
	 * Decides from unit.readyCondition whether the job runs. A blank value means ready, and a
	 * "file:" prefix means the path after it must exist. A "datasource:" prefix runs the described
	 * query and is ready only if the first column of the first row is non-zero, with SQL NULL
	 * counted as 0. Any other prefix leaves ready as true, and a not-ready result sets ES_WARNING
	 * with a message.
	 */
	protected boolean readyToExecute() throws RecordSetException {
		readyCondition = getProperty(PROPERTY_READY_CONDITION);
		//没有设置条件，就是可以执行
		if(readyCondition == null || readyCondition.matches("\\s*")) {
			return true;
		}
		
		// Only leading whitespace is stripped so the prefixes match, e.g. "  file:/tmp/ok" checks
		// whether "/tmp/ok" exists.
		readyCondition = readyCondition.replaceAll("^\\s+","");
		
		boolean ready = true;
		if(readyCondition.startsWith("file:")) {
			File f = new File(readyCondition.substring(5));
			ready = f.exists();
		}else if(readyCondition.startsWith("datasource:")) {
			DataSourceURI u;
			try {
				u = new DataSourceURI(readyCondition);
			} catch (URISyntaxException e) {
				logger.debug(e);
				throw new RecordSetException("检查条件不符合数据源格式！" ,e );
			}
			TabularReader t = new TabularReader(u);
			int c = 0;
			try {
				if(t.next()) {
					c = t.getInt(1);
				}
				if(t.wasNull()){
					c = 0;
				}
				
			} catch (SQLException e) {
				logger.debug(e);
				throw new RecordSetException("访问数据源出错！",e);
			}finally {
				t.close();
			}
			ready = c != 0;
		}
		
		if(!ready) {
			setReturnStatus(TaskConstants.ES_WARNING,"根据检查条件，不具备继续执行条件！");
		}
		return ready;
	}
	
	protected void preprocess() throws RecordSetException {}
	protected void postprocess() {}
	
	@Override
	public final int execute(){
		logger = ARE.getLog(this.getClass());
		returnStatus = TaskConstants.ES_SUCCESSFUL;
		lastException = null;
		String errorMessage = null;
		
		logger.info(getDescribe() + "开始...");
		lastStep = STEP_READY_TO_EXECUTE;
		try {
			// A not-ready result returns the ES_WARNING status at once, so preprocess and
			// postprocess are both skipped.
			if(!readyToExecute()) {
				logger.warn(returnMessage);
				return returnStatus;
			}
		} catch (RecordSetException e1) {
			lastException = e1;
			errorMessage = "执行条件检查出错";
		}
		
		if(lastException == null) {
			lastStep = STEP_PREPROCESS;
			try {
				preprocess();
			} catch (RecordSetException rse) {
				lastException = rse;
				errorMessage = "执行preprocess处理出错";
			}
		}
		
		if(lastException == null) {
			lastStep = STEP_CREATE_RECORDSET;
			try {
				createRecordSet();
			} catch (SQLException ex) {
				lastException = ex;
				errorMessage = "创建RecordSet出错";
			}
		}
		
		if(lastException == null) {
			lastStep = STEP_CREATE_PROVIDER;
			try {
				createProvider();
			} catch (Exception e) {
				lastException = e;
				errorMessage = "创建Provider类实例出错";
			}
		}
		
		if(lastException == null) {
			lastStep = STEP_CREATE_HANDLERS;
			try {
				createHandlers();
			} catch (Exception e) {
				lastException = e;
				errorMessage = "创建Handler类实例出错";
			}
		}
			
		if(lastException == null) {
			lastStep = STEP_INIT_PROVIDER_AND_HANDLERS;
			try {
				initProviderAndHandlers();
			} catch (RecordSetException rse) {
				lastException = rse;
				errorMessage = "初始化Provider或者handler出错";
			}
		}
		
		if(lastException == null) {
			lastStep = STEP_PARSE_RECORDSET;
			try {
				// Handlers are registered only here, after initProviderAndHandlers has passed
				// properties to them; when no handler list was configured, the record set gets
				// none.
				if(handlers != null) {
					for(int i = 0; i < handlers.length ; i++) {
						recordSet.addHandler(handlers[i]);
					}
				}
				if(exceptionHandler != null) {
					recordSet.setExceptionHandler(exceptionHandler);
				}
				recordSet.parse(provider);
				// A non-zero record error count after a completed parse becomes ES_WARNING only
				// when unit.warnToleratedException is true; otherwise the status stays as it was.
				if(recordSet.getExceptionNumber() > 0 
						&& getProperty(PROPERTY_WARN_TOLERATED_EXCEPTION,false)) {
					setReturnStatus(TaskConstants.ES_WARNING,"执行过程中有" + recordSet.getExceptionNumber() + "条记录发生错误！");
				}
			} catch (RecordSetException e) {
				lastException = e;
				errorMessage = "解析处理Record过程出错";
			}
		}
		
		// Any step failure replaces the earlier status with ES_FAILED and the failing step's
		// message; postprocess still runs afterwards.
		if(lastException != null) {
			setReturnStatus(TaskConstants.ES_FAILED,errorMessage);
			logException(errorMessage,lastException);
		}
		
		postprocess();
		String returnInfo = "";
		if(returnMessage != null) {
			returnInfo = "返回消息：" + returnMessage;
		}

		if(returnStatus == TaskConstants.ES_FAILED) {
			logger.debug("执行[" +  getDescribe() + "]失败，" + returnInfo);
		}else {
			logger.debug("执行[" + getDescribe() + "]成功，" + returnInfo);
		}
		
		return returnStatus;
	}
	
	/**
	 * Logs the exception, then walks its cause chain; for every SQLException cause it also logs
	 * the message of each chained next exception.
	 */
	private void logException(String errorMessage,Exception e) {
		ARE.getLog(this.getClass()).error(errorMessage,e);
		Throwable tmp = e;
		while((tmp = tmp.getCause()) != null) {
			if(tmp instanceof SQLException) {
				SQLException sqle = (SQLException)tmp;
				while((sqle = sqle.getNextException()) != null) {
					ARE.getLog(this.getClass()).error("NextException：" + sqle.getMessage());
				}
			}
		}
	}
	
	/**
	 * Builds recordSet from unit.recordSet and applies the optional tuning properties; a missing
	 * or blank value, a malformed URI, or an unknown database or table each surface as
	 * SQLException.
	 */
	private void createRecordSet() throws SQLException {
		String datasource = getProperty(PROPERTY_RECORDSET);
		if(datasource != null && !datasource.matches("\\s*")) { 
			DataSourceURI uri ;
			TabularReader tr = null;
			try {
				uri = new DataSourceURI(datasource);
				//db类型使用查询sql构建结构关系
				if(uri.getDataSourceType().equalsIgnoreCase("db")) {
					String sql = uri.getQuerySql();			
					//去掉order by
					String group = null;
					// Rewrites the query so it yields structure but no rows, e.g. "select a,b from
					// t where x>1 group by a order by a" loses the order by, keeps " group by a",
					// drops the where clause and becomes "select a,b from t where 1=2  group by
					// a".
					sql = sql.replaceAll("\\s+[oO][rR][dD][eE][rR]\\s+[bB][yY]\\s+.*$","");
					//保留group by部分，拼接到条件之后
					Pattern p = Pattern.compile("\\s+[gG][rR][oO][uU][pP]\\s+[bB][yY]\\s+");
					Matcher m = p.matcher(sql);
					if(m.find()) {
						group = sql.substring(m.start());
						sql = sql.substring(0,m.start());
					}
					//去掉后面的条件，只需要select，from
					sql = sql.replaceAll("\\s+[wW][hH][eE][rR][eE]\\s+.*$","");
					sql += " where 1=2 " + (group == null ? "" : group);
					//sql只是用来构造查询表结构，条件恒假，所以不会返回实际数据
					if(logger.isDebugEnabled()) {
						logger.debug("MetadataSql: " + sql);
					}
					DataSourceURI newUri = new DataSourceURI(uri.getDatabase(),sql);
					tr = new TabularReader(newUri);
					ResultSetMetaData md = tr.getMetaData();
					recordSet = new RecordSet(new DefaultTableMetaData(md));
				} else {
					String database = uri.getDatabase();
					String sql = uri.getQuerySql();
					String[] s = sql.split("\\s");
					// The table name is the last whitespace-separated token of the query, e.g.
					// "select * from CUSTOMER" gives "CUSTOMER".
					String table = s[s.length - 1];						//获取查询语句中的表名
					DataSourceMetaData md = ARE.getMetaData(database);
					if( md == null ){
						throw new SQLException("No this database(" + database+")from metadata!");
					}
					TableMetaData tm = md.getTable(table);
					if(tm == null){
						throw new SQLException("Table " + table + "not exists!");
					}
					recordSet = new RecordSet(tm);
				}
			
			
				
				// Each tuning property is applied only when present and positive, and the handler
				// thread count only when greater than 1, so a value of 1 leaves it unset.
				String threadNumber = getProperty(PROPERTY_THREAD_NUMBER);
				if(!StringX.isEmpty(threadNumber)) {
					int n = Integer.parseInt(threadNumber);
					if(n > 1) {
						recordSet.setHandlersThreadNumber(n);
					}
				}
				String awaitMinutes = getProperty(PROPERTY_AWAIT_HANDLER_TERMINATION);
				if(!StringX.isEmpty(awaitMinutes)) {
					int n = Integer.parseInt(awaitMinutes);
					if(n > 0) {
						recordSet.setAwaitHandlerTermination(n);
					}
				}
				String queueSize = getProperty(PROPERTY_RECORD_QUEUE_SIZE);
				if(!StringX.isEmpty(queueSize)) {
					int n = Integer.parseInt(queueSize);
					if(n > 0) {
						recordSet.setRecordQueueSize(n);
					}
				}
				String infoSeconds = getProperty(PROPERTY_SHOW_INFO_SECONDS);
				if(!StringX.isEmpty(infoSeconds)) {
					int n = Integer.parseInt(infoSeconds);
					if(n > 0) {
						recordSet.setShowInfoSeconds(n);
					}
				}
				String maxExceptions = getProperty(PROPERTY_MAX_EXCEPTION_NUMBER);
				if(!StringX.isEmpty(maxExceptions)) {
					int n = Integer.parseInt(maxExceptions);
					if(n > 0) {
						recordSet.setMaxExceptionNumber(n);
					}
				}
			}catch (URISyntaxException e) {
				throw new SQLException("prh.recordSet syntax error." + e.getMessage());
			} finally {
				if(tr != null) {
					tr.close();
				}
			}
		}else {
			throw new SQLException("unit.recordSet must set!");
		}
	}
	
	/**
	 * All whitespace is removed from the class name before loading; a missing name throws
	 * ClassNotFoundException, so execute records a failure at STEP_CREATE_PROVIDER.
	 */
	private void createProvider() throws Exception {
		String className = getProperty(PROPERTY_PROVIDER);
		if(className != null && !className.matches("\\s*")) { 
			className = className.replaceAll("\\s+","");
			provider = (DataProvider)Class.forName(className).newInstance();
		}else {
			throw new ClassNotFoundException("prh.provider must set!");
		}
	}
	
	/**
	 * Instantiates each comma-separated handler class in order, e.g. "a.H1, a.H2" becomes
	 * "a.H1,a.H2" and yields two handlers. The exception handler is created only when the handler
	 * list is set; without a list, only a warning is logged and the run continues with no
	 * handlers.
	 */
	private void createHandlers() throws Exception {
		String classes = getProperty(PROPERTY_HANDLERS);
		if(classes != null && !classes.matches("\\s*")) { 
			classes = classes.replaceAll("\\s+","");
			String[] cl = classes.split(",");
			if(cl == null || cl.length == 0) {
				logger.warn("Property 'unit.handlers' not defined,but program will continue!");
			}else {
				handlers = new Handler[cl.length];
				for(int i = 0 ; i < cl.length ; i++) {
					handlers[i] = (Handler)Class.forName(cl[i]).newInstance();
				}
			}
			
			String ec = getProperty(PROPERTY_EXCEPTION_HANDLER);
			if(StringX.isEmpty(ec)) {
				logger.debug("Property 'unit.exceptionHandler'  not defined in PRHUnit");
			}else {
				exceptionHandler = (Handler)ObjectX.createObject(ec);
			}
		}else {
			logger.warn("Property 'unit.handlers' not defined,but program will continue!");
		}
	}
	
	/**
	 * Copies the unit properties onto every created provider and handler instance, so they are
	 * configured before recordSet.parse uses them.
	 */
	private void initProviderAndHandlers() throws RecordSetException {
		if(provider != null) {
			transferProperties(provider);
		}
		if(!ObjectX.empty(handlers)) {
			for(int i = 0 ; i < handlers.length ; i++) {
				transferProperties(handlers[i]);
			}
		}
		if(exceptionHandler != null) {
			transferProperties(exceptionHandler);
		}
	}

	/**
	 * Lets subclass hooks set the result; execute returns the last value set, but a step failure
	 * replaces it with ES_FAILED.
	 */
	protected final void setReturnStatus(int returnStatus,String returnMessage) {
		this.returnStatus = returnStatus;
		this.returnMessage = returnMessage;
	}
	
	protected final int getReturnStatus() {
		return returnStatus;
	}
	
	protected final Exception getLastException() {
		return lastException;
	}
	
	/**
	 * Step constant reached in the latest run, which lets postprocess tell which stage stopped a
	 * failed run.
	 */
	protected final int getLastStep() {
		return lastStep;
	}
	
}
