/* Part of the stand-in for the absent com.velvora.are runtime: gives the manager of a business-object class. */
package com.velvora.are.jbo;

import com.velvora.are.lang.StringX;

public class JBOFactory {
	/** The class name's last segment is the table: jbo.task.TASK_JOB_GROUP is table TASK_JOB_GROUP. */
	public static BizObjectManager getBizObjectManager(String bizObjectClass) throws JBOException {
		if (StringX.isEmpty(bizObjectClass))
			throw new JBOException("No business-object class given");
		return new BizObjectManager(bizObjectClass);
	}
}
