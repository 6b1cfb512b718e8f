/*
 * A command-line client that asks for one task's run details. It appends args[1] as the id
 * parameter to the URL in args[0] and sends a GET. It logs the response code and, on 200, reads
 * the whole body as UTF-8 and logs it.
 */
package com.velvora.task.cmd;

import com.velvora.are.ARE;

import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/** 查询每个单元的执行情况
* 
* 
*/
public class GetTask {

	public static void main(String[] args) throws Exception {
		String url = args[0];
		String taskName = args[1];
		
		URL serviceUrl = new URL(url+"?id="+taskName);
		HttpURLConnection conn = (HttpURLConnection) serviceUrl.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8"); 
        conn.setConnectTimeout(10000);
        conn.connect();
        ARE.getLog().info("responseCode:        "+conn.getResponseCode());
        if(conn.getResponseCode()==200){
			// Any other status code logs only the code. Read errors are logged, not thrown.
			try(InputStream in = conn.getInputStream();){
				CharArrayWriter bw = new CharArrayWriter();
				char[] buff = new char[1024];
		        int c = -1;
		        try(Reader ir = new InputStreamReader(in, "utf-8");){
			        // Copies up to 1024 chars per read into the writer until read returns -1 at
			        // end of stream.
			        while ((c = ir.read(buff)) >= 0) {
			        	bw.write(buff, 0, c);
			        }
		        }
		        ARE.getLog().info("返回报文:\r\n"+bw.toString());
			}catch (Exception e) {
				ARE.getLog("com.velvora.task.cmd").error(e);
			}
        }
	}
	
}
