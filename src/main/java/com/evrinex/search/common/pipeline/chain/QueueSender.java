package com.evrinex.search.common.pipeline.chain;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.pipeline.message.StringMessage;

import javax.jms.JMSException;

/**
 * This processor is responsible for sending a message 
 * to a queue that will handle the message
 * The queue name is represented by the topic name.
 */
public class QueueSender extends ProcessorChain {

	/**
	 * This name is used as the destination queue.
	 */
	private final String topicName;

  public QueueSender(Processor nextProcessor, String topicName) {
    super(nextProcessor);
    this.topicName = topicName;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.evrinex.framework.pipeline.Processor#process(com.evrinex.framework.pipeline.message.Message)
   */
  public Message process(Message message) throws ProcessorException {
	  // Only StringMessage text is sent. Other messages pass through untouched.
	  if (message instanceof StringMessage) {
		  com.evrinex.framework.queue.Message msg = new com.evrinex.framework.queue.Message(topicName,((StringMessage)message).getMessage());
		  try {
			  // A JMS failure stops the chain here, and the next processor is not called.
			  msg.send();
		  } catch (JMSException jmsException) {
			  throw new ProcessorException(jmsException);  
		  }  
	  }
	  if (getNextProcessor() != null) {
		  return getNextProcessor().process(message);
	  } 
	  return message;
  }
}
