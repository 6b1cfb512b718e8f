/*
 * Reads a text file in the given encoding, utf-8 by default, and hands out one line per item. The
 * null that readLine returns at end of file ends the iteration in StreamProducer.
 */
package com.velvora.task.producer.stream;

import com.velvora.are.A3Exception;
import com.velvora.are.ARE;
import com.velvora.are.AREException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * <p>Title: FileProducer.java</p>
 * <p>Description: 读取文本文件</p>
 *
 */
public class FileProducer extends StreamProducer<String> {
	
	private String filename = null;
	private String encoding = "utf-8";
	
	private BufferedReader reader = null;
	
	@Override
	public void open() throws A3Exception {
		FileInputStream fis = null;
		try{
			// filename must be set beforehand, and open must run before readObject, which uses
			// reader without a check.
			fis = new FileInputStream(filename);
			reader = new BufferedReader(new InputStreamReader(fis,encoding));
		}catch(FileNotFoundException e){
			ARE.getLog(getClass()).warn(e);
			throw new AREException("Open file error!", e);
		}catch(UnsupportedEncodingException e){
			ARE.getLog(getClass()).warn(e);
			// The stream is already open when the encoding turns out to be unsupported, so it is
			// closed here before rethrowing.
			try {
				fis.close();
			} catch (IOException ex) {
				ARE.getLog(getClass()).warn(ex);
			}
			throw new AREException("Open file error!", e);
		}
	}

	@Override
	public String readObject() throws IOException{
		return reader.readLine();
	}
	
	@Override
	public void close() throws A3Exception {
		// Errors while closing are only logged, not rethrown.
		if(reader != null){
			try {
				reader.close();
			} catch (IOException e) {
				ARE.getLog(getClass()).warn(e);
			}
		}
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
