/*
 * Prompts on the system console for one value while a task runs and stores it under propertyName
 * in the chosen scope. execute calls transferUnitProperties, refuses to run without a property
 * name, reads one line, and writes the value to the JVM system properties, this unit, the ARE
 * properties or the running task.
 */
package com.velvora.task.units;

import com.velvora.are.ARE;
import com.velvora.are.io.SystemConsole;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.TaskConstants;

/**
 * <B>属性输入单元</B>
 * <p>在任务运行过程中，提示输入属性，对其赋值。</p>
 * 输入的值保存到propertyScope域内的propertyName属性。
 *
 */
public class InputProperty extends ExecuteUnit {

	private String inputPrompt = "Input property value:";
	private String propertyName = null;
	private String propertyScope = "TASK";

	/**
	 * @return the propertyName
	 */
	public final String getPropertyName() {
		return propertyName;
	}

	/**
	 * @param propertyName
	 *            the propertyName to set
	 */
	public final void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	/**
	 * @return the inputPrompt
	 */
	public final String getInputPrompt() {
		return inputPrompt;
	}

	/**
	 * 属性输入提示
	 * @param prompt
	 */
	public final void setInputPrompt(String prompt) {
		this.inputPrompt = prompt;
	}

	/**
	 * 存放该属性的属性范围:SYSTEM、ARE、TASK、TARGET or UNIT
	 * @return
	 */
	public final String getPropertyScope() {
		return propertyScope;
	}

	/**
	 * 设置属性范围，必须是:SYSTEM、ARE、TASK、TARGET or UNIT，不区分大小写
	 * @param scope
	 */
	public final void setPropertyScope(String scope) {
		if (scope == null) return;
		String s = scope.toUpperCase();
		// Any other scope is ignored and the previous scope stays. The caller's casing is stored,
		// which works because execute compares case-insensitively.
		if (s.equals("SYSTEM") || s.equals("ARE") || s.equals("TASK") || s.equals("TARGET") || s.equals("UNIT"))
			propertyScope = scope;
	}

	/*
	 * @see com.velvora.task.ExecuteUnit#execute()
	 */
	@Override
	public int execute() {
		String pv;

		transferUnitProperties();
		if (propertyName == null) {
			logger.error("输入属性名称（unit.propertyName）未设置！");
			return TaskConstants.ES_FAILED;
		}
		pv = SystemConsole.readLine(inputPrompt);
		// A null or empty line counts as cancelled input: it returns a warning status and stores
		// nothing.
		if (pv == null || pv.length() == 0) {
			logger.warn("输入取消！");
			return TaskConstants.ES_WARNING;
		}
		if (propertyScope.equalsIgnoreCase("SYSTEM")) {
			System.setProperty(propertyName, pv);
		} else if (propertyScope.equalsIgnoreCase("UNIT")) {
			setProperty(propertyName, pv);
		} else if (propertyScope.equalsIgnoreCase("ARE")) {
			ARE.setProperty(propertyName, pv);
		} else {// TASK or TARGET
			getTask().setProperty(propertyName, pv);
		}
		if (logger.isTraceEnabled()) logger.trace(propertyScope + "'s property " + propertyName + " set to: " + pv);
		return TaskConstants.ES_SUCCESSFUL;
	}

}
