/* Part of the stand-in for the absent com.velvora.are runtime: delivers messages to the log, as no mail server is here. */
package com.velvora.are.msg;

import com.velvora.are.ARE;

public class Messenger {
	private static final Messenger MESSENGER = new Messenger();

	public static Messenger getMessenger() {
		return MESSENGER;
	}

	/** Writes the message (sender, recipients, advisor, subject, body) to logger com.velvora.are.msg.Messenger at INFO. */
	public void sendMessage(Message message) {
		ARE.getLog(Messenger.class).info(message);
	}
}
