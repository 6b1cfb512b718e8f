/*
 * A command-line client that asks the server to stop a task. It sends a PUT with the body
 * {"status":"stop"} to the URL in args[0], with args[1] as the id parameter, and logs the response
 * code and message.
 */
package com.velvora.task.cmd;

import com.velvora.are.ARE;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 停止任务接口
* 
* 
*/
public class PutTask {
	
	public static void main(String[] args) throws IOException {
		String url = args[0];
		String taskName = args[1];
		URL serviceUrl = new URL(url+"?id="+taskName);
		
		HttpURLConnection conn = null;
		
		try{
			conn = (HttpURLConnection) serviceUrl.openConnection();
	        conn.setRequestMethod("PUT");
	        conn.setDoOutput(true);
	        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8"); 
	        conn.setConnectTimeout(10000);
	        
	        String message = "{\"status\":\"stop\"}";
	        try (OutputStream out = conn.getOutputStream();) {
				out.write(message.getBytes("utf-8"));
				out.flush();
			}catch (Exception e) {
				ARE.getLog("com.velvora.task.cmd").error(e);
			}
	        
	        ARE.getLog().info("responseCode:        "+conn.getResponseCode());
	        ARE.getLog().info("responseMessage:  "+conn.getResponseMessage());
		}finally{
			if(conn!=null)conn.disconnect();
		}
	}
	
}
