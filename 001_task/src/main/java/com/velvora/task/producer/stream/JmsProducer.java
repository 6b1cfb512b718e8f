/*
 * Consumes messages from a JMS destination and hands each one out as an item. open connects with
 * or without credentials, depending on whether userName is empty, and starts the connection.
 * hasNext blocks on receive and caches the message, which next then returns. A TextMessage whose
 * text is null or matches endMessageText ends the stream. hasNext must be called before each next,
 * because next only returns the cached message.
 */
package com.velvora.task.producer.stream;

import com.velvora.are.A3Exception;
import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.io.jms.JMSFactory;
import com.velvora.are.lang.StringX;
import com.velvora.task.TaskPoolProducer;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * <p>Title: JmsProducer.java</p>
 * <p>Description: Jms生产器</p>
 */
public class JmsProducer implements TaskPoolProducer {

	private String userName = null;
	private String password = null;
	private String destination = "TEST";
	private String endMessageText = "SHUTDOWN";
	
	private ConnectionFactory connectionFactory = null;
	private Connection connection = null;
	private MessageConsumer consumer = null;
	
	private Message message = null;
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String user) {
		this.userName = user;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getEndMessageText() {
		return endMessageText;
	}

	public void setEndMessageText(String endMessageText) {
		this.endMessageText = endMessageText;
	}

	@Override
	public void open() throws A3Exception {
		try{
			// The factory is obtained once and reused on later open calls.
			if(connectionFactory == null){
				connectionFactory = JMSFactory.getConnectionFactory();
			}
			if(StringX.isEmpty(userName)){
				connection = connectionFactory.createConnection();
			}else{
				connection = connectionFactory.createConnection(userName,password);
			}
			// The session is non-transacted with AUTO_ACKNOWLEDGE, so each message counts as
			// acknowledged once receive returns it.
			Session session = connection.createSession(false,
					Session.AUTO_ACKNOWLEDGE);
			Destination dest = JMSFactory.getDestination(destination);
			consumer = session.createConsumer(dest);
			// The consumer receives messages only after the connection is started.
			connection.start();
		}catch(Exception ex){
			ARE.getLog(getClass()).error("Open queue error",ex);
			throw new AREException("Open queue error",ex);
		}
	}
	
	@Override
	public boolean hasNext() throws A3Exception {
		try {
			// receive() waits with no timeout, so hasNext blocks until a message arrives or the
			// consumer is closed. In the latter case receive returns null and iteration ends.
			message = consumer.receive();
			if (isEndMessage(message)) {
				message = null;
			}
		} catch (JMSException e) {
			ARE.getLog(getClass()).error("Reiever connection error", e);
			throw new AREException("Reiever message error",e);
		}
		return message != null;
	}

	@Override
	public Message next() throws A3Exception {
		return message;
	}

	@Override
	public void close() throws A3Exception {
		if (connection != null) {
			try {
				// Closing the connection also closes the session and consumer created on it.
				connection.close();
			} catch (JMSException e) {
				ARE.getLog(getClass()).error("Close connection error", e);
				throw new AREException("Close connection error",e);
			}
		}
	}
	
	private boolean isEndMessage(Message message) throws A3Exception{
		boolean end = false;
		if(message instanceof TextMessage){
			String text;
			try {
				text = ((TextMessage)message).getText();
			} catch (JMSException e) {
				ARE.getLog(getClass()).error("Get end message error",e);
				throw new AREException("Check end  error", e);
			}
			// The comparison ignores case, so with the default end text "shutdown" also ends the
			// stream; messages of other types never end it.
			end = ((text == null) || (text.equalsIgnoreCase(getEndMessageText())));
		}
		return end;
	}
}
