package com.velvora.task.boot;

import com.velvora.are.security.acl.manage.RestService;
import com.velvora.are.security.acl.manage.RestServlet;
import com.velvora.task.service.TaskService;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

/** 批量查看运行日志
* 
* 
*/
@WebServlet(name = "BatchRestServlet", urlPatterns = { "/batch/*" })
public class BatchRestServlet extends RestServlet {

	private static final long serialVersionUID = 1L;

	protected RestService getService(String servletPath, HttpServletRequest req) {
		
		// For example, "/batch/task.json" gives "task.json", and cutting at the last dot gives
		// "task".
		String resource = servletPath.substring(servletPath.lastIndexOf('/')+1);
		int idx = resource.lastIndexOf('.');
		if(idx >= 0) resource = resource.substring(0,idx);
		RestService rs = null;
		
		switch(resource){
		case "task":
			rs = new TaskService();
			break;
		}
			
		return rs;
	}

	protected boolean allowPublicAccess() {
		return true;
	}
	
}
