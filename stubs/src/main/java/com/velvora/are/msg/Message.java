/* Part of the stand-in for the absent com.velvora.are runtime: a message for the Messenger. */
package com.velvora.are.msg;

public class Message {
	public void setSender(String sender) {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public void setRecipients(String recipients) {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public void setSubject(String subject) {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public void setDispatchAdvisor(String advisor) {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public void setBody(String body) {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}
}
