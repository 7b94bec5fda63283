package com.evrinex.framework.validation;

import com.evrinex.framework.app.reporting.Messages;

/**
 * This interface defines a method where a validation infomation collector should implement.
 * Object implementing this interface is expected gather validation information and log them.
 */

public interface IValidationInfoCollector {

	/**
	 * Logs the given validation messages.
	 * 
	 * @param messages a Messages instance
	 */
	void logMessages(Messages messages);
}
