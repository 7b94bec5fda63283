package com.evrinex.framework.queue;

/**
 * Defines an agent as a message processor
 */

public interface  IMessageDispatcher {
 /**
  * Return false to have BaseMQ call the listener's onErrorProcessing instead of
  * postMessagePocessing.
  */
 public boolean process(Message message); 
}
