package com.evrinex.framework.queue;

/**
 * Provides standard interface for a queue message listener
 *
 */
public interface   IQListener {
	/**
	 * BaseMQ calls this once per registerDispatcher, right after storing the listener.
	 */
	void createInstance(BaseMQ q, String topic, IMessageDispatcher dispatcher);
	void shutdown();
	void postMessagePocessing(Message message);
	void onErrorProcessing(Message message);
}
