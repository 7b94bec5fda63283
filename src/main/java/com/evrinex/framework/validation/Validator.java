/*
 * Declares a validator whose validate takes no arguments, so it checks input supplied when the
 * instance is built, and returns its findings as Messages.
 */
package com.evrinex.framework.validation;

import com.evrinex.framework.app.reporting.Messages;

public interface Validator {

	/**
	 * Validate
	 */
	public Messages validate();

}
