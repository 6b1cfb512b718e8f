package com.velvora.task.units;

import com.velvora.are.ARE;
import com.velvora.are.io.SystemConsole;
import com.velvora.task.ExecuteUnit;

import javax.swing.JOptionPane;

/**
 * 该工作单元用于根据指定的属性名称（propertyName），输入并设置属性值（输入提示为inputPrompt）。<br>
 * 存在任务窗口时通过对话框输入，否则通过系统命令行输入。<br>
 * <br>
 * propertyScope属性指定了设置属性的范围，范围有五个：
 * SYSTEM，ARE，TASK，TARGET，UNIT，他们的含义如下：<br>
 * <blockquote>
 * <ul>
 * <li>SYSTEM - 设置为Java系统属性
 * <li>ARE - 设置为ARE运行时环境的属性
 * <li>TASK - 设置为当前Task的属性
 * <li>TARGET - 设置为当前Target的属性
 * <li>UNIT - 设置为本Unit的属性
 * </ul>
 * </blockquote>
 * <br>
 * unit.propertyScope属性不区分大小写，默认值是TASK。<br>
 * <br>
 * @see com.velvora.are.ARE#setProperty(String, String)
 **/
public class InputProperty extends ExecuteUnit {
	/**
	 * Only the scope check in setPropertyScope limits propertyScope; inputPrompt and propertyName
	 * are stored as given.
	 */
	private String inputPrompt = "Input property value:";//输入提示
	private String propertyName = null;//输入属性的名称
	private String propertyScope = "TASK";//SYSTEM，ARE，TASK，TARGET，UNIT
	
	/** 返回输入属性名称 */
	public final String getPropertyName() {
		return propertyName;
	}

	/** 设置输入属性名称 */
	public final void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	/** 返回输入提示 */
	public final String getInputPrompt() {
		return inputPrompt;
	}
	/** 设置输入提示 */
	public final void setInputPrompt(String inputPrompt) {
		this.inputPrompt = inputPrompt;
	}

	
	/** 返回属性范围 */
	public final String getPropertyScope() {
		return propertyScope;
	}
	/** 设置属性范围，不在可选范围内的值将被忽略 */
	public final void setPropertyScope(String propertyScope) {
		if (propertyScope == null) return;
		String ps = propertyScope.toUpperCase();
		if (ps.equals("SYSTEM") || ps.equals("ARE") ||ps.equals("TASK") || ps.equals("TARGET") || ps.equals("UNIT")) {
			// The value is kept with its original case; execute compares with equalsIgnoreCase, so
			// "task" and "TASK" act alike. Null or unknown values leave the previous scope
			// unchanged.
			this.propertyScope = propertyScope;
		}
	}
	/**
	 * 执行本工作单元
	 * @see com.velvora.task.ExecuteUnit#execute()
	 */
	public int execute() {
		//处理可能在Unit里定义的属性
		transferUnitProperties();
		//检查属性名的合法性
		if (propertyName == null) {
			logger.error("输入属性名称（unit.propertyName）未设置！");
			// Return codes here: 2 when the name is missing or a TARGET/TASK scope has no Target, 3
			// when input is cancelled or empty, 1 when the property was set.
			return 2;
		}
		String pv = null;
		//有任务窗口时使用对话框输入，否则使用命令行输入
		if (this.getTarget()!=null && this.getTarget().getTask()!=null && this.getTarget().getTask().getTaskWindow() != null) {
			// The dialog is modal to the task window and returns null when the user cancels.
			pv = JOptionPane.showInputDialog(this.getTarget().getTask().getTaskWindow(), inputPrompt);
		} else {
			pv= SystemConsole.readLine(inputPrompt);
		}
		// An empty string is treated the same as a cancelled dialog, so a property is never set to
		// "".
		if (pv == null || pv.length() == 0) {
			logger.warn("输入取消！");
			return 3;
		} else {
			//设置属性值
			if (propertyScope.equalsIgnoreCase("SYSTEM")) {
				System.setProperty(propertyName, pv);
			} else if (propertyScope.equalsIgnoreCase("UNIT")) {
				this.setProperty(propertyName, pv);
			} else if (this.getTarget() == null && !propertyScope.equalsIgnoreCase("ARE")) {
				// TARGET and TASK scopes need the unit's Target; without one the unit fails with 2.
				logger.error("单元没有Target，无法设置" + propertyScope + "范围的属性" + propertyName + "！");
				return 2;
			} else if (propertyScope.equalsIgnoreCase("TARGET")) {
				this.getTarget().setProperty(propertyName, pv);
			} else if (propertyScope.equalsIgnoreCase("ARE")) {
				ARE.setProperty(propertyName, pv);
			} else { //默认TASK
				// Any scope other than the four checked above lands here, which makes TASK the
				// default.
				this.getTarget().getTask().setProperty(propertyName, pv);
			}
			if (logger.isTraceEnabled()) {
				logger.trace(this.propertyScope + "'s property " + this.propertyName + " set to: " + pv);
			}
			return 1;
		}
	}

}
