package com.evrinex.framework.pipeline.message;

/**
 * Defines a message as a notification.  A notification is an unmodeled event that will be posted to all processors in the chain to handle at their own discression.  
 * This interface can be used if possible sources of change/event for recipiants is not known beforehand.  Applications listening for notifications should have some understanding of what facts need checking, whether they apply to the application and how to determine this.
 */
public class NotificationMessage extends MessageImpl {

	/**
	 * Both values may be null and can be replaced later through the setters; the first argument
	 * becomes the notifier.
	 */
	public NotificationMessage(String noitifier, String data){
		this.notifier = noitifier;
		this.data = data;
	}
	
	public void setNotifier(String notifier) {
		this.notifier = notifier;
	}
	public String getNotifier() {
		return notifier;
	}
	
	public void setData(String data) {
		this.data = data;
	}
	public String getData() {
		return data;
	}

	private String notifier;
	private String data;
}
