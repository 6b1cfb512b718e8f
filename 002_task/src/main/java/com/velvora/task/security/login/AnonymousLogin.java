/*
 * Logs in without prompting: the user's id and name are the user.name system property, or
 * "anonymous" if it is unset.
 */
package com.velvora.task.security.login;

import com.velvora.task.Task;
import com.velvora.task.security.DefaultUser;
import com.velvora.task.security.LoginModule;
import com.velvora.task.security.TaskUser;

import java.util.Enumeration;

public class AnonymousLogin implements LoginModule {

	public TaskUser login(Task task) {
		DefaultUser du=new DefaultUser();
		du.setId(System.getProperty("user.name", "anonymous"));
		du.setName(du.getId());
		
		//设置用户的更多属性。
		Enumeration e = System.getProperties().keys();
		while(e.hasMoreElements()){
			String pn=(String)e.nextElement();
			// Every user.* system property is copied with its key upper-cased, e.g. user.home
			// becomes USER.HOME.
			if(pn.startsWith("user.")){
				du.setProperty(pn.toUpperCase(), System.getProperty(pn));
			}
		}
		return du;
	}

}
