/*
 * Loads a RecordSet's column metadata from a data source URI, creates a DataProvider and zero or
 * more Handlers by class name from unit properties, hands them the remaining extended properties,
 * and parses the provider's data through the handlers. execute() runs these steps in a fixed
 * order, and each step runs only while no earlier step has stored an exception. lastStep,
 * lastException, returnStatus and returnMessage are shared state: the steps set them, the
 * readyToExecute/preprocess/postprocess hooks can read or change them, and execute reports from
 * them. Status 1 means success, 2 means a step failed, and 3 means the ready condition was not
 * met.
 */
package com.velvora.task.units.dpx;

import com.velvora.are.ARE;
import com.velvora.are.dpx.recordset.DataProvider;
import com.velvora.are.dpx.recordset.Handler;
import com.velvora.are.dpx.recordset.RecordSet;
import com.velvora.are.dpx.recordset.RecordSetException;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.log.Log;
import com.velvora.are.metadata.DataSourceMetaData;
import com.velvora.are.metadata.DefaultTableMetaData;
import com.velvora.are.metadata.TableMetaData;
import com.velvora.are.sql.DataSourceURI;
import com.velvora.are.sql.TabularReader;
import com.velvora.task.ExecuteUnit;

import java.io.File;
import java.net.URISyntaxException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 该类用于实现Handler及Provider动态对象的加载和运行处理 <br>
 * <br>
 * 目前的处理步骤与过程如下：<br>
 * <blockquote>
 * <ol>
 * <li>read the ready to execute condition{@link #readyToExecute()},if check failed, return.</li>
 * <li>调用预处理方法{@link #preprocess()}，之后才是RecordSet的创建。</li>
 * <li>create metadata and create recordset(the instance can't null)</li>
 * <li>create dataprovider(the instance can't null)</li>
 * <li>create handler(can be null) use commas to split handlers</li>
 * <li>initialize dataprovider,handlers use extendProperties</li>
 * <li>parse data stream from recordset,dataprovider and handlers</li>
 * <li>调用后处理方法{@link #postprocess()}</li>
 * <li>logging the operation message</li>
 * <li>return the status</li>
 * </ol>
 * </blockquote>
 **/
public class PRHUnit extends ExecuteUnit {
	/**
	 * Step codes rise by 10 in execution order; execute stores the current one in lastStep before
	 * running that step, so after a failure getLastStep names the step that failed.
	 */
	public static final int STEP_READY_TO_EXECUTE=10;
	public static final int STEP_PREPROCESS=20;	
	public static final int STEP_CREATE_RECORDSET=30;
	public static final int STEP_CREATE_PROVIDER=40;
	public static final int STEP_CREATE_HANDLERS=50;
	public static final int STEP_INIT_PROVIDER_HANDLERS=60;
	public static final int STEP_PARSE_RECORDSET=70;

	public static final String PROPERTY_RECORDSET="unit.recordSet";
	public static final String PROPERTY_PROVIDER="unit.provider";
	public static final String PROPERTY_HANDLERS="unit.handlers";
	public static final String PROPERTY_READY_CONDITION="unit.readyCondition";
	/**
	 * The same step as the public STEP_INIT_PROVIDER_HANDLERS (60), so getLastStep reports 60
	 * while provider and handler initialisation runs or after it fails.
	 */
	private static final int STEP_INIT_PROVIDER_AND_HANDLERS=STEP_INIT_PROVIDER_HANDLERS;
	/** 解析使用的RecordSet */
	protected RecordSet recordSet=null;
	/** 只能是一个，且必须存在 */
	protected DataProvider provider=null;
	/** 可以有多个，也可以没有 */
	protected Handler[] handlers=null;
	/**
	 * 检查处理准备工作的执行条件，
	 * 主要是对于文件/目录和数据源的有效操作
	 * 该属性值的格式如下:file:/folder/filename
	 * 或 datasource:...，表明其实是一个数据源的URI
	 */
	protected String readyCondition = null;
	//在execute调用时初始化
	protected Log logger = null;
	/**
	 * Reset to 1 at the start of each execute; setReturnStatus changes it, and execute also sets
	 * it to 2 when any step stored an exception.
	 */
	private int returnStatus = 1;
	private int lastStep =STEP_PREPROCESS;
	private Exception lastException =null;
	private String returnMessage=null;
	/**
	 * 用以检查处理准备工作的执行条件：
	 * file:开头时检查文件是否存在，
	 * datasource:开头时查询数据源，结果第一列不为0时才满足条件
	 */
	protected boolean readyToExecute() throws RecordSetException  {
	    // The field is overwritten from unit.readyCondition on every call, so it always holds the
	    // current property value.
	    this.readyCondition = getProperty(PROPERTY_READY_CONDITION);
	    //为空或是空串，则表示不需要检查
	    if (readyCondition==null || readyCondition.matches("\\s*")) return true;
	    // Leading blanks are removed so the prefix tests work, e.g. "  file:/d/x.txt" becomes
	    // "file:/d/x.txt" and substring(5) checks the path "/d/x.txt".
	    readyCondition = readyCondition.replaceAll("^\\s+", "");
	    
	    // A condition with neither prefix leaves flag true, so it never blocks execution.
	    boolean flag=true;
	    if (readyCondition.startsWith("file:")) {//检查文件
	        flag = (new File(readyCondition.substring(5))).exists();
	    }
	    else if (readyCondition.startsWith("datasource:")) {//检查数据源
	        DataSourceURI u;
	        try {
	            u = new DataSourceURI(readyCondition);
	        }
	        catch (URISyntaxException e) {
	            logger.debug(e);
	            throw new RecordSetException("检查条件不符合数据源格式！", e);
	        }
	        TabularReader t = new TabularReader(u);
	        int c=0;
	        try {
	            // Only the first column of the first row is read; c starts at 0 and a NULL value
	            // resets it to 0, so either case fails the condition.
	            if (t.next()) c = t.getInt(1);
	            if (t.wasNull()) c = 0;
	        }catch (SQLException e) {
	            logger.debug(e);
	            throw new RecordSetException("访问数据源出错！", e);
	        }finally{
	            // The reader is closed in finally whether the query succeeded or threw.
	            t.close();
	        }
	        flag=(c != 0);
	    }
	    if (!flag) {
	        // execute logs this message as a warning and returns 3 at once, so no later step and
	        // not even postprocess runs.
	        setReturnStatus(3, "根据检查条件，不具备继续执行条件！");
	    }
	    return flag;
	}
	/**
	 * Hook for subclasses; throwing RecordSetException stops the remaining steps and ends the run
	 * with status 2.
	 */
	protected void preprocess() throws RecordSetException{
	    //前期处理
	}
	/**
	 * Runs after the steps even when one failed (but not when the ready check returned false); it
	 * can inspect getLastException/getLastStep and call setReturnStatus, and the final log line
	 * and return value reflect that change.
	 */
	protected void postprocess(){
	    //后期处理
	}
	    
	/**
	 * 依次调用各个处理步骤，出错时记录异常并跳过后续步骤
	 */
	public final int execute() {
		// The logger is only assigned here, so readyToExecute and the create methods depend on
		// execute having started.
		logger = ARE.getLog();
		returnStatus = 1;
		lastException =null;
		String errorMessage=null;
		
        logger.info(getDescribe()+"开始...");
		
        lastStep =STEP_READY_TO_EXECUTE;
		try {
			if (!this.readyToExecute()) {
				logger.warn(returnMessage);
				return returnStatus;
			}
		} catch (RecordSetException e1) {
			lastException = e1;
			errorMessage = "执行条件检查出错";
		}
		
		// Every later step is guarded the same way, so the first exception skips all remaining
		// steps and its message becomes errorMessage.
		if (lastException==null) {
			lastStep =STEP_PREPROCESS;
			try {
				preprocess();//这里是准备工作的执行
			} catch (RecordSetException rse) {
				lastException = rse;
				errorMessage = "执行preprocess处理出错";
			}
		}

		if (lastException==null) {
			lastStep =STEP_CREATE_RECORDSET;
			try {
				createRecordSet();
			} catch (SQLException ex) {
				lastException = ex;
				errorMessage = "创建RecordSet出错";
			}
		}
		
		if (lastException==null) {
			lastStep =STEP_CREATE_PROVIDER;
			try {
				createProvider();
			} catch (InstantiationException e) {
				lastException = e;
				errorMessage = "创建Provider类实例出错";
			} catch (IllegalAccessException e) {
				lastException = e;
				errorMessage = "创建Provider访问权限错误";
			} catch (ClassNotFoundException e) {
				lastException = e;
				errorMessage = "创建Provider，未发现的类";
			}
		}
		
		if (lastException==null) {
			lastStep =STEP_CREATE_HANDLERS;
			try {
				createHandlers();
			} catch (InstantiationException e) {
				lastException = e;
				errorMessage = "创建Handler类实例出错";
			} catch (IllegalAccessException e) {
				lastException = e;
				errorMessage = "创建Handler访问权限错误";
			} catch (ClassNotFoundException e) {
				lastException = e;
				errorMessage = "创建Handler，未发现的类";
			}
		}
		
		if (lastException==null) {
			lastStep =STEP_INIT_PROVIDER_AND_HANDLERS;
			try {
				initProviderAndHandlers();
			} catch (RecordSetException rse) {
				lastException = rse;
				errorMessage = "初始化Provider或者handler出错";
			}
		}
		
		if (lastException==null) {
			lastStep =STEP_PARSE_RECORDSET;
			try {
				// Handlers are attached in the order listed in unit.handlers before the provider's
				// data is parsed.
				if (handlers!=null) {
					for (int i = 0; i < handlers.length; i++) {
						recordSet.addHandler(handlers[i]);
					}
				}
				try {
					recordSet.parse(provider);
				} finally {
					// The provider is closed after the parse, whether or not it succeeded.
					provider.close();
				}
			} catch (RecordSetException e) {
				lastException = e;
				errorMessage = "解析处理Record过程出错";
			}
		}
		
		// Any stored exception turns into status 2 with the message of the step that failed,
		// replacing status 1.
		if (lastException!=null) {
		    setReturnStatus(2, errorMessage);
		    logger.debug(lastException);
		}
		
		postprocess();
		
		String sp = "";
		if (returnMessage!=null) sp = "--"+returnMessage;
		// Only status 2 is logged as fatal; 1, or any other status set by postprocess, is logged
		// as completed.
		if (returnStatus==2) {
			logger.fatal(getDescribe()+"失败!"+sp);
		}
		else {
			logger.info(getDescribe()+"完成!"+sp);
		}
		return returnStatus;
	}

	/**
	 * 根据unit.recordSet描述的数据源创建RecordSet
	 * @throws SQLException 
	 */
	private void createRecordSet() throws SQLException {
		// Builds only column metadata, no data; a blank unit.recordSet fails the step with an
		// SQLException.
		String datasource = getProperty(PROPERTY_RECORDSET);
	    if (datasource==null || datasource.matches("\\s*")) {
	    		throw new SQLException(PROPERTY_RECORDSET+" must set!");
	    }
		TabularReader tr = null;
	    try {
	    		DataSourceURI uri = new DataSourceURI(datasource);
	    		// For a db source the query is rewritten so it returns no rows. Example: "select
	    		// a,b from t where x=1 group by a order by b" drops " order by b", moves " group
	    		// by a" aside, drops " where x=1", and becomes "select a,b from t where 1=2  group
	    		// by a".
	    		if (uri.getDataSourceType().equalsIgnoreCase("db")) {
		    		//通过查询结果的JDBC MetaData获取元数据
		    		String sql = uri.getQuerySql();
	
		    		//先干掉order by，他只是一个数据的输出规则，不影响RecordSet
		    		sql = sql.replaceAll("\\s+[oO][rR][dD][eE][rR]\\s+[bB][yY]\\s+.*$", "");
		    		String group=null;
		    		//取出group by
		    		Pattern p = Pattern.compile("\\s+[gG][rR][oO][uU][pP]\\s+[bB][yY]\\s+");
		    		Matcher m = p.matcher(sql);
		    		if (m.find()) {
		    		    group = sql.substring(m.start());
		    		    sql = sql.substring(0, m.start());
		    		}
		    		//干掉where，改为不返回数据的条件
		    		sql = sql.replaceAll("\\s+[wW][hH][eE][rR][eE]\\s+.*$", "");
		    		sql = sql+" where 1=2 "+(group==null?"":group);
		    		if (logger.isDebugEnabled()) {
		    			logger.debug("MetadataSql: "+sql);
		    		}
		    		//创建新的uri
		    		DataSourceURI newUri = new DataSourceURI(uri.getDatabase(), sql);
			    	// The reader is opened only to obtain JDBC ResultSetMetaData and is closed in
			    	// the finally block.
			    	tr = new TabularReader(newUri);
		    		ResultSetMetaData md = tr.getMetaData();
		    		recordSet = new RecordSet(new DefaultTableMetaData(md));
	    		}
	    		else {//非数据库数据源
	    		    // For other sources the table name is the last whitespace-separated token of
	    		    // the query, e.g. "select * from orders" gives "orders", looked up in metadata
	    		    // registered with ARE under the database name.
	    		    String database = uri.getDatabase();
	    		    String sql = uri.getQuerySql();
	    		    String[] s = sql.split("\\s");
	    		    //最后为表名
	    		    String table = s[s.length-1];
	    		    //直接通过名称注册的表元数据来设置元数据
	    		    DataSourceMetaData md = ARE.getMetaData(database);
	    		    if (md == null) {
	    		        throw new SQLException("DataBase "+database+"not exists!");
	    		    }
	    		    TableMetaData tm = md.getTable(table);
	    		    if (tm == null) {
	    		        throw new SQLException("Table "+table+"not exists!");
	    		    }
	    		    recordSet = new RecordSet(tm);
	    		}
	    }catch (URISyntaxException e1) {
            // URI syntax errors are rethrown as SQLException so execute reports them as a
            // RecordSet creation failure.
            throw new SQLException("prh.recordSet syntax error."+e1.getMessage());
        }finally{
			if (tr!=null) tr.close();
		}
	}
	/**
	 * The class name from unit.provider has all whitespace removed and is instantiated with its
	 * no-argument constructor; a blank property is reported as ClassNotFoundException.
	 */
	private void createProvider() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		String className = getProperty(PROPERTY_PROVIDER);
	    if (className==null || className.matches("\\s*")) {
	    	throw new ClassNotFoundException("prh.provider must set!");
	    }
	    className = className.replaceAll("\\s+", "");
	    provider = (DataProvider) Class.forName(className).newInstance();
	}
	/**
	 * unit.handlers is a comma-separated class list; if it is blank, handlers stays as it was and
	 * the run continues.
	 */
	private void createHandlers() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		String classes = getProperty(PROPERTY_HANDLERS);
	    if (classes==null || classes.matches("\\s*")) {
	    		logger.warn("Property 'prh.handlers' not defined,but program will continue!");
	    		return;
	    }
	    classes = classes.replaceAll("\\s+", "");
	    String[] cl = classes.split(",");
	    // A list of only commas, e.g. ",", splits into an empty array and is treated like a
	    // missing property.
	    if (cl==null || cl.length==0) {
	    		logger.warn("Property 'prh.handlers' not defined,but program will continue!");
	    		return;
	    }
	    handlers = new Handler[cl.length];
	    for (int i = 0; i < cl.length; i++) {
	    		// Handlers are created in list order; one failing class aborts the whole step.
	    		handlers[i] = (Handler) Class.forName(cl[i]).newInstance();
	    }
	}
	private void initProviderAndHandlers() throws RecordSetException {
	    // Each extended property not starting with "unit." goes to the provider if setPropertyX
	    // accepts it there, otherwise to the first handler that accepts it; a property no object
	    // accepts is ignored.
	    Enumeration<?> pe = extendProperties.keys();
	    String p,v;
	    while (pe.hasMoreElements()) {
	        p = (String)pe.nextElement();
	        v = extendProperties.getProperty(p);
	        //用以跳过unit定义的属性
	        if (p.startsWith("unit.")) continue;
	        if (provider != null && ObjectX.setPropertyX(provider,p,v,true)) {
	            continue;
	        }
	        if (handlers == null || handlers.length == 0) continue;
	        //设置到第一个接受该属性的handler
	        for (int i = 0; i < handlers.length; i++){
	            if (ObjectX.setPropertyX(handlers[i], p, v,true)) break;
	        }
	    }
	}
	/**
	 * Lets subclass hooks set the status and message that execute logs and returns.
	 */
	protected final void setReturnStatus(int returnStatus,String returnMessage) {
		this.returnStatus = returnStatus;
		this.returnMessage = returnMessage;
	}
	protected final int getReturnStatus(){
	    return returnStatus;
	}
    protected final Exception getLastException() {
        return lastException;
    }
    protected final int getLastStep() {
        return lastStep;
    }
    
}
