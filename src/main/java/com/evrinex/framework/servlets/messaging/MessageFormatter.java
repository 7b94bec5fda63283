/*
 * Turns the request parameter map into the message payload, which Sender stores under the
 * FORMATTED key.
 */
package com.evrinex.framework.servlets.messaging;

import com.evrinex.framework.exception.MessagingException;

import java.util.Map;

public interface MessageFormatter {
   public Object format(Map<String, Object> parameters) throws MessagingException;
}
