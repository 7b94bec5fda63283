package com.evrinex.framework.queue;

import javax.jms.JMSException;

/**
 * Provides standard interface for a queue message sender
 *
 */
public interface IQSender {	
	/**
	 * Message.send routes IBroadcast messages to broadcast, all others here.
	 */
	void send(Message message)  throws JMSException;
	void broadcast(Message message)  throws JMSException;
}
