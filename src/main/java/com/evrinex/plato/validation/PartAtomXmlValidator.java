/*
 * Validates the part atom XML file named by a PartAtomXmlValidationObject. The work is handed to
 * an XMLPartAtomValidator, and its messages are copied into the caller's Messages. A missing file
 * or a download failure is logged and turned into one ERROR ValidationMessage instead of being
 * thrown. The caller gets the same Messages instance back in every one of these cases.
 */
package com.evrinex.plato.validation;

import com.evrinex.framework.app.reporting.AbstractMessage.Status;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.validation.IValidator;
import com.evrinex.framework.validation.ValidationMessage;
import com.evrinex.framework.validation.ValidationObject;
import com.evrinex.search.validation.partatom.XMLPartAtomValidator;

import java.io.FileNotFoundException;

import org.apache.log4j.Logger;

public class PartAtomXmlValidator implements IValidator {

	private static final Logger LOGGER = Logger
			.getLogger(PartAtomXmlValidator.class);

	@Override
	public Messages validate(ValidationObject objectToBeValidated,
			Messages messages) {

		// The cast requires a PartAtomXmlValidationObject; any other type fails with a
		// ClassCastException.
		PartAtomXmlValidationObject xmlObj = (PartAtomXmlValidationObject) objectToBeValidated;
		String partAtomFileName = null;
		try {
			partAtomFileName = xmlObj.getPartAtomFileName();
			XMLPartAtomValidator xmlValidator = new XMLPartAtomValidator(
					partAtomFileName);
			Messages msgs = xmlValidator.validate(null);
			// The delegate's messages are appended to the caller's messages, not returned on their
			// own.
			messages.addMessages(msgs.getMessages());
		} catch (FileNotFoundException e) {
			LOGGER.error("Part atom file for validation doesn't exist", e);
			// The exception's message text is added to the report so the failing file can be
			// identified.
			messages.addMessage(new ValidationMessage(null, null, null,
					"Part atom file for validation doesn't exist: " + e.getMessage(), Status.ERROR, null));
		} catch (PersistenceException e) {
			LOGGER.error("Exception caught while downloading part atom file for part atom validation", e);
			messages.addMessage(new ValidationMessage(null, null, null,
					"Part atom file could not be downloaded for validation: " + e.getMessage(), Status.ERROR, null));
		}
		return messages;
	}

}
