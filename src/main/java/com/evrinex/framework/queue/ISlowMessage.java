package com.evrinex.framework.queue;

/**
 * Sets an agent as a dispatcher of slow messages
 * @see Message
 * @see IMessageDispatcher
 *
 */
public interface ISlowMessage {

}
