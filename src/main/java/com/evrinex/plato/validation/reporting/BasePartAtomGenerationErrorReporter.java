package com.evrinex.plato.validation.reporting;

import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.validation.IValidationInfoProvider;

public abstract class BasePartAtomGenerationErrorReporter implements
		IPartAtomGenerationErrorReporter {

	private IValidationInfoProvider validationInfoProvider;

	@Override
	public final void setValidationInformation(
			IValidationInfoProvider validationInfoProvider) {
		this.validationInfoProvider = validationInfoProvider;

	}

	/**
	 * Returns null when no provider is set, the provider has no messages, or processMessages
	 * returns null. Subclasses therefore only ever render non-null messages.
	 */
	@Override
	public final byte[] reportValidationInformation() {
		if (validationInfoProvider == null) {
			return null;
		}
		Messages messages = validationInfoProvider.collectValidationMessages();
		if (messages == null) {
			return null;
		}

		// Runs before rendering, so any filtering a subclass applies shapes the final report.
		messages = processMessages(messages);
		
		if(messages == null) {
			return null;
		}
		
		return reportValidationInformation(messages);
	}

	/**
	 * Processing the collected validation messages if required by child class, 
	 * this can be used to apply any filtering on collected information (like
	 * removing duplicates etc.)
	 * 
	 * @param messages
	 *            : Collected messages when report API is called.
	 * @return processed message
	 */
	protected Messages processMessages(Messages messages) {
		return messages;
	}
	
	protected abstract byte[] reportValidationInformation(Messages messages);

}
