package com.evrinex.framework.validation;

import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;

import java.util.List;

public final class ValidationUtil {

	/**
	 * This method accepts an object to be validated and a validation information collector,
	 * goes through the list of applicable validators, invokes each one by one and logs the
	 * messages to the provided validation information collector.
	 *
	 * It return a boolean flag indicating whether validation was success or not.
	 *
	 * @param objectToBeValidated
	 * 						an object which is processor specific and can be validated
	 * @param validationInfoCollector
	 * 						a validation information collector instance; the messages produced by
	 * 						each validator are logged to it if it is not null
	 * @return
	 *
	 * @throws IllegalArgumentException
	 *
	 * @see IValidationInfoCollector
	 */
	public static boolean validate(ValidationObject objectToBeValidated, IValidationInfoCollector validationInfoCollector) throws IllegalArgumentException {

		// returns when there is no applicable validator(s) available to validate the object
		int i=0;
		List<IValidator> validators = null;
		validators = ValidatorFactory.getValidators(objectToBeValidated);
		// An empty list means no validator applies. The loop is then skipped and the result is
		// true.
		if (validators == null) {
			// no valiation needed, so lets return a true
			return true;
		}

		// now invoke one by one from the list of validators
		boolean isValid = true;
		for (IValidator validator : validators) {
			// Each validator gets a fresh Messages whose id is its position, "0", "1" and so on,
			// so its output stays separate in the collector.
			Messages mess = new Messages(String.valueOf(i++), "", "");
			validator.validate(objectToBeValidated, mess);
			// After the first failure, isValid stays false, but the remaining validators still run
			// and still log.
			if (isValid) {
				List<Message> messageList = null;
				messageList = mess.getMessages();
				// Any message, whatever its status, counts as a failed validation.
				isValid = ((messageList == null) || (messageList.size() <= 0) || messageList.isEmpty());
			}

			// log information on the passed collector if it is not null
			if (validationInfoCollector != null) {
				validationInfoCollector.logMessages(mess);
			}
		}

		// return the result based on the validation outcome
		return isValid;
	}

}
