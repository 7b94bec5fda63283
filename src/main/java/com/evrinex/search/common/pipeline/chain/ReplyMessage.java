package com.evrinex.search.common.pipeline.chain;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.Message;

import org.apache.log4j.Logger;

/**
 *  This processor is responsible for sending a message to the reply queue's name which
 *  is an attribute of the message (must have this attr!).
 */
public class ReplyMessage extends ProcessorChain {

	private static final Logger LOGGER = Logger.getLogger(ReplyMessage.class);

  public ReplyMessage(Processor nextProcessor) {
    super(nextProcessor);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.evrinex.framework.pipeline.Processor#process(com.evrinex.framework.pipeline.message.Message)
   */
  public Message process(Message message) throws ProcessorException {
    try {
      // The id follows the marker with no separator, e.g. text "done" and id "42" give
      // "donePIPELINE_MESSAGE_ID:42".
      com.evrinex.framework.queue.Message msg = new com.evrinex.framework.queue.Message(message.getReplyerName(), message.getMessage() + "PIPELINE_MESSAGE_ID:"
              + message.getMessageId() + "");
      msg.send();
      LOGGER.info("Successfuly processed: reply queue name: '" + message.getReplyerName() + "'  message id: '" + message.getMessageId() + "'.");
    } catch (Exception e) {
      LOGGER.error("Error: reply queue name: '" + message.getReplyerName() + "'  message id: '" + message.getMessageId() + "'.", e);
    }
	//Let this message pass through.
	if (getNextProcessor() != null) {
		return getNextProcessor().process(message);
	}
	return message;
  }
}
