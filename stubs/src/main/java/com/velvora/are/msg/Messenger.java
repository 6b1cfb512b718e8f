/* Part of the stand-in for the absent com.velvora.are runtime: delivers messages. */
package com.velvora.are.msg;

public class Messenger {
	public static Messenger getMessenger() {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public void sendMessage(Message message) {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}
}
