package com.evrinex.framework.queue;

/**
 * Sets an agent as a dispatcher of broadcast messages
 * @see Message
 * @see IMessageDispatcher
 *
 */
public interface  IBroadcastDispatcher extends IMessageDispatcher,IBroadcast  {

}
