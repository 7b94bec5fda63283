package com.evrinex.search.notification.notifier;

/**
 * Interface for notification senders.
 *
 */
public interface INotifier {
    
    /**
     * Sends notification with additional metadata specified by data xml.
     * 
     * @param data notification metadata
     * 
     */
    void send(String data);

}
