package com.evrinex.framework.queue;

/**
 * Provides a standard interface for queue messages.  Supports extraction of properties used by all messages 
 */
public interface IMessage {
	public void setID(String id);
	public String getID();
	public void setTopic(String topic);
	public String getTopic();
	/**
	 * Message sets both from System.currentTimeMillis, so they are epoch milliseconds.
	 */
	public void setDeliveryTime(long time);
	public long getDeliveryTime();
	public void setExpirationTime(long expTime);
	public long getExpirationTime();
	/**
	 * QConstants uses 1 for high and 3 for low.
	 */
	public void setPriority(int priority);
	public int getPriority();
	public void setMessage(String msg);
	public String getMessage();
	public void setFailureMessage(String msg);
	public String getFailureMessage();
}
