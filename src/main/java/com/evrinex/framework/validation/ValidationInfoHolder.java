package com.evrinex.framework.validation;

import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;

import java.util.ArrayList;
import java.util.List;

public class ValidationInfoHolder implements IValidationInfoCollector, IValidationInfoProvider {

	public static final String MESSAGE_ID = "ValidationFramework";
	public static final String MESSAGE_NAME = "ValidationFramework";
	public static final String MESSAGE_DESCRIPTION = "Contains validation messages logged by the framework.";

	protected List<Message> validationMessages;

	public ValidationInfoHolder() {
		validationMessages = new ArrayList<Message>();
	}

	/**
	 * Logs the given validation messages.
	 * Given messages are stored towards future retrieval.
	 * @param messages a Messages instance
	 */
	@Override
	public void logMessages(Messages messages) {
		// Null or empty input is ignored. Messages accumulate across calls and are never cleared.
		if (messages != null && messages.getMessages() != null && !messages.getMessages().isEmpty()) {
			this.validationMessages.addAll(messages.getMessages());
		}
	}

	/**
	 * Returns Messages object containing collected validation Message(s)
	 * Returned messages will never be null
	 */
	@Override
	public Messages collectValidationMessages() {
		// Each call builds a new Messages holding everything collected so far, under the framework
		// id.
		Messages allMessages = new Messages(MESSAGE_ID, MESSAGE_NAME, MESSAGE_DESCRIPTION);
		allMessages.addMessages(this.validationMessages);
		return allMessages;
	}
}
