package com.velvora.task.units.dpx;

import com.velvora.are.sql.proc.BatchProcess;
import com.velvora.are.sql.proc.LogResultDisplay;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.TaskConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Runs a SQL script as a batch process, logging the results.
 * @see			<u>ExecuteUnit</u>
 */
public class SQLProcess extends ExecuteUnit {
    
    /**
     * SQL script text
     */
    private String script = null;
    
    /**
     * Action taken when a statement fails
     */
    private String onErrorAction = "ROLLBACK_BREAK";
    
    /**
     * Log level of the result display
     */
    private String logLevel = "info";

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
    
    /**
     * Sets the log level: trace(1), debug(2), info(3), warn(4), error(5), fatal(6)
     * 
     * @param logLevel log level name
     */
    public void setLogLevel(String logLevel){
    	this.logLevel = logLevel; 
    }
    
    /**
     * Sets the action taken on error, e.g. CONTINUE, COMMIT_BREAK, ROLLBACK_BREAK
     * 
     * @param onErrorAction action name
     */
    public void setOnErrorAction(String onErrorAction){
    	this.onErrorAction = onErrorAction; 
    }
    
    /**
     * Returns 2 for a blank script or a read error. Otherwise it returns the batch status mapped
     * as in step 4.
     */
    public int execute() {
        transferUnitProperties();
        
        //1. build the script reader
        BufferedReader scriptReader = getScriptReader();
        if(scriptReader == null){
            logger.error("初始化ScriptReader失败!");
            return TaskConstants.ES_FAILED;
        }
        
        //2. result display
        LogResultDisplay rd=new LogResultDisplay();
        rd.setLogLevel(getLogLevel());
        
        //3. set up the batch process
        BatchProcess sqlbp = new BatchProcess();
        sqlbp.setScriptReader(scriptReader);
        sqlbp.setResultDisplay(rd);
        sqlbp.setOnErrorAction(getOnErrorAction());
        
        //4. run it and map its status: 0 -> 1 (succeeded), negative -> 3 (terminated), otherwise 2 (failed)
        int exStatus = 0;
        try {
            exStatus = sqlbp.execute();
            if(exStatus == 0){
                exStatus = TaskConstants.ES_SUCCESSFUL;
            }else if(exStatus < 0){
                exStatus = TaskConstants.ES_WARNING;
            }else{
                exStatus = TaskConstants.ES_FAILED;
            }
        } catch (IOException e) {
            logger.error("读取脚本错误!",e);
            exStatus = TaskConstants.ES_FAILED;
        }
        
        if (scriptReader != null) {
            try {
                // A failure while closing is only logged at debug level and leaves the returned
                // status unchanged.
                scriptReader.close();
            } catch (IOException e) {
                logger.debug(e);
            }
        }
        return exStatus;
    }
    
    /**
     * Returns a reader over the script, or null if the script is blank.
     */
    private BufferedReader getScriptReader(){
        String s = getScript();
        // A script counts as blank when it is null or only whitespace, for example "  \n". In that
        // case execute logs an error and returns 2.
        if(s == null || s.matches("\\s*"))
            return null;
        
        return new BufferedReader(new StringReader(s));
    }
    
    /**
     * Case-insensitive mapping from action name to code. The tens digit is 1 for none, 2 for
     * commit and 3 for rollback; the units digit is 1 for continue and 2 for break (COMMIT_BREAK
     * is 22). Null or unknown names fall back to 32, the ROLLBACK_BREAK default.
     */
    private int getOnErrorAction(){
    	String s = onErrorAction;
    	if(s == null)
    		return 32;
    	if(s.equalsIgnoreCase("CONTINUE"))
    		return 11;
    	if(s.equalsIgnoreCase("COMMIT_CONTINUE"))
    		return 21;
    	if(s.equalsIgnoreCase("ROLLBACK_CONTINUE"))
    		return 31;
    	if(s.equalsIgnoreCase("BREAK"))
    		return 12;
    	if(s.equalsIgnoreCase("COMMIT_BREAK"))
    		return 22;
    	if(s.equalsIgnoreCase("ROLLBACK_BREAK"))
    		return 32;
    	return 32;
    }
    
    /**
     * Expects a non-null name. Matching ignores case, and any unrecognised name maps to 3 (info).
     */
    private int getLogLevel(){
    	String s = logLevel;
    	if(s.equalsIgnoreCase("trace"))
    		return 1;
    	if(s.equalsIgnoreCase("debug"))
    		return 2;
    	if(s.equalsIgnoreCase("info"))
    		return 3;
    	if(s.equalsIgnoreCase("warn"))
    		return 4;
    	if(s.equalsIgnoreCase("error"))
    		return 5;
    	if(s.equalsIgnoreCase("fatal"))
    		return 6;
    	return 3;
    }
}
