/* Part of the stand-in for the absent com.velvora.are runtime: a message for the Messenger. */
package com.velvora.are.msg;

public class Message {
	private String sender;
	private String recipients;
	private String subject;
	private String dispatchAdvisor;
	private String body;

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setDispatchAdvisor(String advisor) {
		this.dispatchAdvisor = advisor;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public String toString() {
		return "from=" + sender + " to=" + recipients + " advisor=" + dispatchAdvisor + " subject=" + subject + " body=" + body;
	}
}
