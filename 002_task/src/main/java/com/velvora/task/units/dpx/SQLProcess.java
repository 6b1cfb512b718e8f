/*
 * Runs the SQL text held in the script property through BatchProcess, reading it from an in-memory
 * string, sending results to a LogResultDisplay at the configured log level, and passing an
 * error-action code chosen from onErrorAction. execute maps BatchProcess's result onto the unit
 * status: 0 gives 1, negative gives 3, positive or an IOException gives 2, and a blank script
 * returns 2 without running anything.
 */
package com.velvora.task.units.dpx;

import com.velvora.are.sql.proc.BatchProcess;
import com.velvora.are.sql.proc.LogResultDisplay;
import com.velvora.task.ExecuteUnit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * 用于执行script属性中指定的SQL脚本，调用BatchProcess的方式执行。<br>
 **/
public class SQLProcess extends ExecuteUnit{
	private String script = null;	//SQL脚本
	private String onErrorAction = "ROLLBACK_BREAK";
	/**
	 * Matched case-insensitively in getLogLevel; an unrecognised name gives the same level as
	 * info.
	 */
	private String logLevel="info";//TRACE,DEBUG,INFO,WARN,ERROR,FATAL
	
	/**
	 * @return script 要返回的 script。
	 */
	public String getScript() {
		return script;
	}

	/**
	 * @param script 要设置的 script。
	 */
	public void setScript(String script) {
		this.script = script;
	}

	/**
	 * @param logLevel 要设置的 logLevel。
	 */
	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

    /**
     * @param onErrorAction The onErrorAction to set.
     */
    public void setOnErrorAction(String onErrorAction) {
        this.onErrorAction = onErrorAction;
    }
    
    /**
	 * 执行SQL脚本
	 * @see com.velvora.task.ExecuteUnit#execute()
	 */
	public int execute() {
		//处理可能在Unit里定义的属性
		transferUnitProperties();
		BufferedReader scriptReader=this.getScriptReader();
		if (scriptReader==null) {
			logger.error("初始化ScriptReader失败!");
			return 2;
		}
		LogResultDisplay rd = new LogResultDisplay();
		rd.setLogLevel(this.getLogLevel());
		BatchProcess sqlbp = new BatchProcess();
		//设置脚本读取流和输出方式
		sqlbp.setScriptReader(scriptReader);
		sqlbp.setResultDisplay(rd);
		sqlbp.setOnErrorAction(this.getOnErrorAction());
		//开始执行
		int exStatus=0;
		try {
			exStatus = sqlbp.execute();
			//0为成功，负数为取消，其余为失败
			if (exStatus==0) {
				exStatus = 1;
			}
			else if (exStatus<0) {
				exStatus = 3;
			}
			else {
				exStatus = 2;
			}
		} catch (IOException e1) {
			logger.error("读取脚本错误!",e1);
			exStatus = 2;
		}
		// The reader is closed after execution whatever the status; a close failure is only logged
		// at debug level.
		if (scriptReader!=null)	try {
			scriptReader.close();
		} catch (IOException e) {
			logger.debug(e);
		}
		return exStatus;
	}

	/**
	 * 根据script属性创建脚本读取流，脚本为空时返回null
	 * @return ScriptReader
	 */
	private BufferedReader getScriptReader() {
		String s = getScript();
		// A null or whitespace-only script yields null, which execute treats as failure with
		// status 2.
		if (s == null || s.matches("\\s*")) return null;
		return new BufferedReader(new StringReader(s));
	}

	/**
	 * 根据onErrorAction属性设置错误处理方式，默认为ROLLBACK_BREAK
	 * @return onErrorOption
	 */
	private int getOnErrorAction() {
		// Each name maps to a fixed code for BatchProcess; null or an unrecognised name falls back
		// to the ROLLBACK_BREAK code.
		String s = onErrorAction;
		if (s == null) return 32;
		if (s.equalsIgnoreCase("CONTINUE"))
			return 11;
		if (s.equalsIgnoreCase("COMMIT_CONTINUE"))
			return 21;
		if (s.equalsIgnoreCase("ROLLBACK_CONTINUE"))
			return 31;
		if (s.equalsIgnoreCase("BREAK"))
			return 12;
		if (s.equalsIgnoreCase("COMMIT_BREAK"))
			return 22;
		if (s.equalsIgnoreCase("ROLLBACK_BREAK"))
			return 32;
		
		return 32;
	}

	/**
	 * Maps trace through fatal onto 1 to 6 in rising severity; any other name gives 3, the info
	 * level.
	 */
	private int getLogLevel() {
		String s = this.logLevel;
		if (s.equalsIgnoreCase("trace")) return 1;
		if (s.equalsIgnoreCase("debug")) return 2;
		if (s.equalsIgnoreCase("info")) return 3;
		if (s.equalsIgnoreCase("warn")) return 4;
		if (s.equalsIgnoreCase("error")) return 5;
		if (s.equalsIgnoreCase("fatal")) return 6;
		return 3;
	}
}
