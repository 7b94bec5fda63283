/*
 * Queue message carrying a topic, a text payload, an id, a priority and delivery and expiration
 * times. It can be built from raw text or from a JMS text message. send hands it to the shared
 * sender from QFactory, broadcasting when the subclass carries the IBroadcast marker and otherwise
 * sending it to the topic.
 */
package com.evrinex.framework.queue;

import com.evrinex.framework.Initializer;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * Defines a queue message
 */

public class Message implements IMessage {
	static {
		// Runs once when the class is initialized, before any message is built.
		Initializer.init();
	}
	
	/**
	 * The JMS message must be a TextMessage, otherwise the cast throws ClassCastException; its JMS
	 * expiration replaces the default one.
	 */
	public Message(String topic, javax.jms.Message jmsMessage) throws JMSException {
		this.topic = topic; 
		this.msg = ((TextMessage)jmsMessage).getText();
		expirationTime = jmsMessage.getJMSExpiration();
	}

	public Message(String topic, String msg) {
		this.topic = topic; 
		this.msg = msg;
	}
		
	public void setID(String id) {this.id = id;};
	public String getID() {return id;};
	public void setTopic(String topic) {this.topic = topic;}
	public String getTopic() {return this.topic;}
	public void setDeliveryTime(long deliveryTime) {this.deliveryTime=deliveryTime;}
	public long getDeliveryTime() {return this.deliveryTime;}
	public void setExpirationTime(long expTime) {this.expirationTime=expTime;}
	public long getExpirationTime() {return this.expirationTime;}
	public void setPriority(int priority){this.priority=priority;}
	public int getPriority() {return this.priority;}
	public void setMessage(String msg){this.msg=msg;}
	public String getMessage() {return this.msg;}
	public void setFailureMessage(String msg){this.failureMsg=msg;}
	public String getFailureMessage() {return this.failureMsg;}
	
	/**
	 * The marker is checked on the runtime class, so a subclass that implements IBroadcast always
	 * broadcasts.
	 */
	public void send() throws JMSException {
		if(this instanceof IBroadcast)
			QFactory.getSenderImpl().broadcast(this);
		else
			QFactory.getSenderImpl().send(this);
	}
	
	public void broadcast() throws JMSException {
		QFactory.getSenderImpl().broadcast(this);		
	}
		
	String id;
	String topic;
	/**
	 * Field initializers run in declaration order, so a message created at time t expires by
	 * default at t + 86,400,000 ms.
	 */
	long deliveryTime = System.currentTimeMillis();
	long expirationTime = deliveryTime + QConstants.DEFAULT_MESSAGE_EXPIRATION_INTERVAL;
	int priority;
	String msg;
	String failureMsg;
	
	/**
	 * Demo that sends 100000 numbered messages on one topic and then exits the JVM.
	 */
	public static void main(String [] argv) {
		try {
			for(int i=0;i<100000;i++) {
				Message msg= new Message("foo15", "This 45434543543 %^%^%252-------"+i);
				System.out.println("sending: This is localfile test -" + i);

				msg.send();
			}
		}
		catch(Exception e) {e.printStackTrace();}
		System.exit(0);
	}
}
