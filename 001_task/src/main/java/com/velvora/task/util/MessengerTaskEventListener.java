/*
 * Sends notification messages through Messenger when a task or one of its units starts or ends.
 * Each event is gated by its own flag; the task events are on by default and the unit events off.
 * Every message takes its sender, recipients and subject from this listener, and its dispatch
 * advisor from the task or unit advisor field. Its body is a template whose ${task.x} and
 * ${unit.x} placeholders are filled from the task's execute results. The supported properties are
 * name, status, seconds and detail.
 */
package com.velvora.task.util;

import com.velvora.are.lang.StringX;
import com.velvora.are.msg.Message;
import com.velvora.are.msg.Messenger;
import com.velvora.are.util.json.JSONEncoder;
import com.velvora.task.ExecuteResult;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.Task;
import com.velvora.task.listener.TaskEventListener;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessengerTaskEventListener implements TaskEventListener{
	private boolean 	taskStart = true;
	private boolean 	taskExit = true;
	private boolean 	unitStart = false;
	private boolean 	unitExit = false;
	private String 		sender = null;
	private String 		recipients = null;
	private String 		subject = "任务运行通知";
	private String 		taskStartMessage = "[${task.name}]开始运行！";
	private String 		taskExitMessage = "[${task.name}]运行结束，状态:${task.status},用时：${task.seconds}秒";
	private String 		unitStartMessage = "[${task.name}-${unit.name}]开始运行！";
	private String 		unitExitMessage = "[${task.name}-${unit.name}]运行结束，状态:${unit.status},用时：${unit.seconds}秒";
	/**
	 * Passed to setDispatchAdvisor: task events use "all" and unit events use "mail" unless
	 * reconfigured.
	 */
	private String 		taskMessageAdvisor = "all";
	private String 		unitMessageAdvisor = "mail";
	
	public boolean isTaskStart(){
		return taskStart;
	}
	
	public void setTaskStart(boolean taskStart){
		this.taskStart = taskStart;
	}
	
	public boolean isTaskExit(){
		return taskExit;
	}
	
	public void setTaskExit(boolean taskExit){
		this.taskExit = taskExit;
	}
	
	public boolean isUnitStart(){
		return unitStart;
	}
	
	public void setUnitStart(boolean unitStart){
		this.unitStart = unitStart;
	}
	
	public boolean isUnitExit(){
		return unitExit;
	}
	
	public void setUnitExit(boolean unitExit){
		this.unitExit = unitExit;
	}
	
	public String getSender(){
		return sender;
	}
	
	public void setSender(String sender){
		this.sender = sender;
	}
	
	public String getRecipients(){
		return recipients;
	}
	
	public void setRecipients(String recipients){
		this.recipients = recipients;
	}
	
	public String getSubject(){
		return subject;
	}
	
	public void setSubject(String subject){
		this.subject = subject;
	}
	
	public String getTaskStartMessage(){
		return taskStartMessage;
	}
	
	public void setTaskStartMessage(String taskStartMessage){
		this.taskStartMessage = taskStartMessage;
	}
	
	public String getTaskExitMessage(){
		return taskExitMessage;
	}
	
	public void setTaskExitMessage(String taskExitMessage){
		this.taskExitMessage = taskExitMessage;
	}
	
	public String getUnitStartMessage(){
		return unitStartMessage;
	}
	
	public void setUnitStartMessage(String unitStartMessage){
		this.unitStartMessage = unitStartMessage;
	}
	
	public String getUnitExitMessage(){
		return unitExitMessage;
	}
	
	public void setUnitExitMessage(String unitExitMessage){
		this.unitExitMessage = unitExitMessage;
	}
	
	public String getTaskMessageAdvisor(){
		return taskMessageAdvisor;
	}
	
	public void setTaskMessageAdvisor(String taskMessageAdvisor){
		this.taskMessageAdvisor = taskMessageAdvisor;
	}
	
	public String getUnitMessageAdvisor(){
		return unitMessageAdvisor;
	}
	
	public void setUnitMessageAdvisor(String unitMessageAdvisor){
		this.unitMessageAdvisor = unitMessageAdvisor;
	}
	
	public void taskStart(Task t) {
		if(isTaskStart()){
			Message m = createMessage();
			m.setDispatchAdvisor(getTaskMessageAdvisor());
			m.setBody(createBody(getTaskStartMessage(),t));
			Messenger.getMessenger().sendMessage(m);
		}
	}

	public void taskEnd(Task t) {
		if(isTaskExit()){
			Message m = createMessage();
			m.setDispatchAdvisor(getTaskMessageAdvisor());
			m.setBody(createBody(getTaskExitMessage(),t));
			Messenger.getMessenger().sendMessage(m);
		}
	}

	public void unitStart(ExecuteUnit u, int eventType) {
		if(isUnitStart()){
			Message m = createMessage();
			m.setDispatchAdvisor(getUnitMessageAdvisor());
			// The body is rendered against the unit's task, not against u. So ${unit.*} values
			// come from the last entry of the task's child results.
			m.setBody(createBody(getUnitStartMessage(),u.getTask()));
			Messenger.getMessenger().sendMessage(m);
		}
	}

	public void unitEnd(ExecuteUnit u, int eventType) {
		if(isUnitExit()){
			Message m = createMessage();
			m.setDispatchAdvisor(getUnitMessageAdvisor());
			m.setBody(createBody(getUnitExitMessage(),u.getTask()));
			Messenger.getMessenger().sendMessage(m);
		}
	}
	
	/**
	 * A fresh Message is built for each event, so the header fields are read at send time and
	 * later setter changes apply to the next event.
	 */
	private Message createMessage(){
		Message message = new Message();
		message.setSender(getSender());
		message.setRecipients(getRecipients());
		message.setSubject(getSubject());
		return message;
	}
	
	// Replaces ${task.xxx} / ${unit.xxx} placeholders in the template
	private String createBody(String template, Task task){
		// StringBuffer is used because it is the type Matcher.appendReplacement and appendTail
		// accept here.
		StringBuffer sb = new StringBuffer();

		// Matches "${", then a first character that is not a backslash or brace, then any run
		// without a backslash or closing brace, then "}". "${task.name}" matches; "${}" does not
		// and stays literal.
		Pattern p = Pattern.compile("\\$\\{([^\\\\{\\\\}][^\\\\}]*) *\\}");
		Matcher m = p.matcher(template);

		String var;
		while (m.find()) {
			// group() is the whole match including "${" and "}", which getValue strips.
			var = m.group();
			// quoteReplacement keeps any "$" or "\" in a value from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(getValue(var,task)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	private String getValue(String exp, Task task){
		// Strips "${" and "}", applies StringX.trimAll and lowercases, so placeholder names match
		// case-insensitively: "${Task.Name}" becomes "task.name".
		String var = StringX.trimAll(exp.substring(2, exp.length() - 1)).toLowerCase();
		if(StringX.isEmpty(var) || task == null){
			return "";
		}
		// task.* placeholders resolve against the task's own result, unit.* against its child
		// results. Without child results, each unit.* placeholder becomes empty text.
		List<ExecuteResult> er = task.getExecuteResult().getChildren();
		if(var.startsWith("unit.") && (er == null || er.size() < 1)) {
			return "";
		}
		
		String value = null;
		ExecuteResult r = null;
		String prop = null;
		if(var.startsWith("task.")){
			// task.* placeholders read the task's own result.
			r = task.getExecuteResult();
			prop = var.substring("task.".length());
		}else if(var.startsWith("unit.")){
			// The last child result stands for the unit.
			r = er.get(er.size()-1);
			prop = var.substring("unit.".length());
		}else{
			// Placeholders without a task. or unit. prefix become empty text.
			return "";
		}
		
		if(prop.equals("name")){
			value = r.getName();
		}else if(prop.equals("status")){
			value = String.valueOf(r.getStatus());
		}else if(prop.equals("seconds")){
			// Whole seconds by integer division: start 1000 and end 62500 give 61.
			value = String.valueOf((r.getEndTime()-r.getStartTime())/1000);
		}else if(prop.equals("detail")){
			// For both prefixes, detail encodes the whole child result list as JSON, not the
			// single selected result.
			value = JSONEncoder.encode(er);
		}else{
			// Unknown properties, such as ${task.foo}, become empty text.
			value = "";
		}
		
		return value;
	}
}
