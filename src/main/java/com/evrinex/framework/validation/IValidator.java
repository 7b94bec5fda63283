package com.evrinex.framework.validation;

import com.evrinex.framework.app.reporting.Messages;

/**
 * Implementations add findings to the passed messages. ValidationUtil ignores the return value and
 * treats any added message as failure.
 */
public interface IValidator {

	/**
	 * The method takes in a validationObject, which can be a document or XML file stream or a binary stream,
	 * and returns a Messages object containing Message(s) that provide information about the objectToBeValidated itself and validation details.
	 *
	 * @param objectToBeValidated
	 * 						A document or data stream that needs to be validated
	 * @param messages
	 * 						Assumed messages collector is passed in
	 * @return
	 */
	Messages validate(ValidationObject objectToBeValidated, Messages messages);

}
