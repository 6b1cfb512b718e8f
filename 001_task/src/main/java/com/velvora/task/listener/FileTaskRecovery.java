/*
 * Saves where a root task stopped so the next run of the same task can resume from there. When the
 * task did not exit successfully, taskEnd writes a .rcv file, and when history saving is on it
 * also appends one JSON line to a .his file. When recovery is on, taskStart reads the .rcv file
 * back, primes the route map with it, marks the task as running in recovery and deletes the file.
 * The two calls share nothing but that file, named from the task name. Unit events are ignored.
 */
package com.velvora.task.listener;

import com.velvora.are.ARE;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonArray;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.lang.json.JsonEncoder;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.are.log.Log;
import com.velvora.task.ExecuteResult;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileTaskRecovery implements TaskEventListener{

	protected final Log logger = ARE.getLog(getClass());

	@Override
	public void taskStart(Task task) {
		// Sub-tasks return at once, so only root tasks read or consume a recovery file.
		if(!task.isRoot()){
			return ;
		}
		String content = null;
		File recoveryFile = null;
		boolean recovery = task.getMeta().isRecovery();//总闸门
		if(recovery){
			recoveryFile = getRecoveryFile(task);
			if(recoveryFile.exists()){
				FileInputStream inputStream = null;
				try{
					inputStream = new FileInputStream(recoveryFile);
					FileChannel channel = inputStream.getChannel();
					// The extra bytes leave room after the whole file is read, so read can return
					// -1 at end of file and end the loop rather than return 0 on a full buffer.
					ByteBuffer buffer = ByteBuffer.allocate((int)recoveryFile.length()+10);
					while(channel.read(buffer)>=0);
					channel.close();
					// Only the bytes actually read, up to buffer.position(), are decoded.
					content = new String(buffer.array(), 0, buffer.position(), "UTF-8");
					if(task.isParallel()){//并行任务
						Map<String, Integer> recoveryMap = new HashMap<>();
						// A parallel task's file holds the JSON array written by taskEnd; elements
						// lacking name or status are skipped, and the rest become unit name to
						// status entries.
						JsonArray jsonArray = (JsonArray)JsonDecoder.decode(content);
						for(JsonElement jsonElement : jsonArray.elementList()) {//结果转存_recoveryMap
							Json result = jsonElement.getJson();
							if(result.get("name") != null &&result.get("status") != null) {
								String unit = result.getString("name");
								int status = result.getInt("status");
								recoveryMap.put(unit, status);
							}
							task.getParallelRouteMap().setRecoveryMap(recoveryMap);
						}
					}else{//串行任务
						// A serial task's file holds only the last unit's name; if no unit has
						// that name, such as the fallback text Unknown Unit, the route map keeps
						// its normal start.
						if(task.getMeta().getUnitMeta(content) != null){
							ARE.getLog(getClass()).info("任务["+task.getName()+"]以恢复模式启动，开始单元为["+content+"]！");
							task.getRouteMap().setStart(content);
						}
					}
					// Set once the file was read and parsed without error, even when no start unit
					// matched.
					task.setRunInRecovery(true);
				}catch(Exception e){
					logger.error("任务["+task.getName()+"]获取recovery单元失败！");
				}finally{
					if(inputStream != null){
						try {
							inputStream.close();
						} catch (IOException e) {
							logger.error("Close recovery file error!",e);
						}
					}
					// Runs whether parsing succeeded or failed, so a recovery point is used at
					// most once.
					recoveryFile.delete();//如果不存在，此处也不用报错,delete 作用就是有就删,没有也不报错
				}
			}
		}
	}

    @Override
    public void taskEnd(Task task) {
		if(!task.isRoot()){
			return ;
		}
		// A recovery point is written only for a failed exit; a successful run leaves no file, so
		// the next start runs from the beginning.
		if(!task.isExitSuccessful()){
			File file = getRecoveryFile(task);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				byte[] bytes = null;
				if(task.isParallel()){
					// Parallel tasks store every child result so taskStart can read back each
					// unit's name and status.
					List<ExecuteResult> unitsResult = task.getExecuteResult().getChildren();
					bytes = JsonEncoder.encode(unitsResult).getBytes("UTF-8");
				}else{
					if (task.getLastUnit() != null) {
						bytes = task.getLastUnit().getName().getBytes("UTF-8");
					}else{
						bytes = "Unknown Unit".getBytes("UTF-8");
					}
				}
				out.write(bytes);
				out.flush();
			} catch (Exception e) {
				logger.error("Write recovery file error!", e);
			} finally {
				if(out != null){
					try {
						out.close();
					} catch (IOException e) {
						logger.error("Close recovery file error!", e);
					}
				}
			}
		}
		// Runs whether the task succeeded or not, so each root task end adds one record to the
		// .his file.
		boolean saveHistory = task.getMeta().isSaveHistory();//总闸门
		if(saveHistory){
			File historyFile = getHisFile(task);
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(historyFile,true);
				JsonObject record = Json.createObject();
				record.putElement("threadId", Thread.currentThread().getId());
				record.putElement("taskName", task.getName());
				record.putElement("recordTime", new Date());
				record.putElement("executeResult",task.getExecuteResult());
				// Append mode plus the trailing newline keep one JSON record per line across runs.
				String recordText = JsonEncoder.encode(record)+"\n";
				byte[] bytes = recordText.getBytes("UTF-8");
				os.write(bytes);
				os.flush();
			} catch (Exception e) {
				logger.error("Write history file error!", e);
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						logger.error("Close history file error!", e);
					}
				}
			}
		}
    }

    @Override
	public void unitStart(ExecuteUnit unit, int eventType) {}

	@Override
	public void unitEnd(ExecuteUnit unit, int eventType) {}

	/**
     * 获取recovery文件
     */
	private File getRecoveryFile(Task task){
		// A configured historyFolder holds both the .rcv and the .his file; otherwise
		// ${APP_HOME}/rcv is used with a leading file: prefix removed in any case, e.g.
		// file:/opt/app/rcv becomes /opt/app/rcv.
		String historyFolder = task.getMeta().getHistoryFolder();
		String dir = null;
		if(!StringX.isEmpty(historyFolder)){
			dir = historyFolder;
		}else{
			dir = ARE.replaceARETags("${APP_HOME}/rcv");
			if(dir.toLowerCase().startsWith("file:")){
				dir = dir.substring(5);
			}
		}
		File folder = new File(dir);
		if(!folder.exists()){
			// The folder is created on demand, so callers can open the file without checking.
			folder.mkdirs();
		}
		return new File(folder, asFileName(task.getName())+".rcv");
	}

	 /**
     * 获取恢复执行历史文件
     */
    private File getHisFile(Task task) {
		// Same folder rule as getRecoveryFile, only with the .his suffix.
		String dir = null;
		String historyFolder = task.getMeta().getHistoryFolder();
		if(!StringX.isEmpty(historyFolder)) {
			dir = historyFolder;
		}else {
			dir = ARE.replaceARETags("${APP_HOME}/rcv");
			if(dir.toLowerCase().startsWith("file:")){
				dir = dir.substring(5);
			}
		}
        File folder = new File(dir);
        if(!folder.exists()){
            folder.mkdirs();
        }
        return new File(folder, asFileName(task.getName())+".his");
    }

    /**
     * Turns a task name into a file name: null or . becomes _, .. becomes _., slashes become -,
     * spaces become _, and $ % & * ? { } | ; , become =; e.g. a/b c? gives a-b_c=.
     */
    private String asFileName(String name){
        String fileName = null;
        if(name == null || name.equals(".")){
            fileName = "_";
        }else if(name.equals("..")){
            fileName = "_.";
        }else{
            fileName = name.replaceAll("[/\\\\]", "-").replace(' ', '_').replaceAll("[\\$%&\\*\\?\\{\\}\\|;,]", "=");
        }
        return fileName;
    }

}
