/*
 * A command-line client that registers a task. It POSTs a JSON body {"taskName": args[1]} to the
 * URL in args[0], then logs the response code and message.
 */
package com.velvora.task.cmd;

import com.velvora.are.ARE;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 新增任务测试
* 
* 
*/
public class PostTask {
	
	public static void main(String[] args) throws IOException {
		String url = args[0];
		String taskName = args[1];
		
		URL serviceUrl = new URL(url);
		
		HttpURLConnection conn = (HttpURLConnection) serviceUrl.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8"); 
        conn.setConnectTimeout(10000);
        
        String message = "{\"taskName\":\""+taskName+"\"}";
        // Failures while writing the body are logged, not thrown, so the code still asks for a
        // response.
        try (OutputStream out = conn.getOutputStream();) {
			out.write(message.getBytes("utf-8"));
			out.flush();
		}catch (Exception e) {
			ARE.getLog("com.velvora.task.cmd").error(e);
		}
        
        // Reading the response code completes the request after the body has been written.
        ARE.getLog().info("responseCode:       "+conn.getResponseCode());
        ARE.getLog().info("responseMessage:  "+conn.getResponseMessage());
        
        conn.disconnect();
	}
	
}
