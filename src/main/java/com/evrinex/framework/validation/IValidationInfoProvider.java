package com.evrinex.framework.validation;

import com.evrinex.framework.app.reporting.Messages;

/**
 * This interface defines a method where a validation information holder should implement.
 * Object implementing this interface is expected to provide validation information collected in
 * various stages of processing.
 */

public interface IValidationInfoProvider {

	/**
	 * Returns collected validation messages
	 * Returned messages will never be null
	 * Returned messages can contain 0 or more validation message objects in it
	 */
	Messages collectValidationMessages();
}
