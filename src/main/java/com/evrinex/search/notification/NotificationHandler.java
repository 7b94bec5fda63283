/*
 * Runs the notification consumer on the BaseMQ queue framework. main builds a handler, and its
 * dispatcher map binds the "notify" topic to NotificationDispatcher. Command handling stays as the
 * base class sets it up.
 */
package com.evrinex.search.notification;

import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.search.notification.dispatchers.NotificationDispatcher;

import org.apache.log4j.Logger;

public class NotificationHandler extends BaseMQ {
	
    private static final Logger LOGGER = Logger.getLogger(NotificationHandler.class);

    public void init(String[] args) {
    	super.init();

    }

	@Override
	public void initDispatcherMap() {
		super.initDispatcherMap();
		registerDispatcher(NotificationDispatcher.TOPIC_NOTIFICATION, new NotificationDispatcher());
		
	}
	
	@Override
	public void initCommandMap() {
		super.initCommandMap();
		
	}
    
	
    public static final void main(String[] args) throws Exception {
    	try {
    		NotificationHandler handler = new NotificationHandler();

        	handler.init(args); 		
    	} catch(Exception e) {
    		// Start-up failures are logged with their message only, without the stack trace, and
    		// main then returns without rethrowing.
    		LOGGER.error("Error initializing notification dispatcher: " + e.getMessage());
    	}
    }

}
