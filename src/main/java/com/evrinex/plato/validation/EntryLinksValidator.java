/*
 * Runs link checks on an Entry by handing it to ContentPartAtomValidator and returning the
 * Messages that call produces.
 */
package com.evrinex.plato.validation;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.validation.IValidator;
import com.evrinex.framework.validation.ValidationObject;
import com.evrinex.search.validation.partatom.ContentPartAtomValidator;
import com.evrinex.seek.common.entry.Entry;

import org.apache.log4j.Logger;

public class EntryLinksValidator implements IValidator
{
	private static Logger LOGGER = Logger.getLogger(EntryLinksValidator.class);

	public EntryLinksValidator()
	{
		try 
		{
			Initializer.init();
		} 
		catch (Exception e) 
		{
			LOGGER.error(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.evrinex.framework.validation.IValidator#validate(com.evrinex.framework.validation.ValidationObject, com.evrinex.framework.app.reporting.Messages)
	 */
	@Override
	public Messages validate(ValidationObject objectToBeValidated, Messages messages)
	{

		// instanceof is false for null, so a null or differently typed object leaves messages
		// unchanged; a null Entry inside the wrapper is skipped the same way.
		if (objectToBeValidated instanceof EntryLinksValidationObject) 
		{
			Entry entry = null;
			entry = ((EntryLinksValidationObject)objectToBeValidated).getEntry();

			if(entry != null){
				ContentPartAtomValidator contentValidator = new ContentPartAtomValidator();
				// The returned Messages replaces the local reference, so the caller gets whatever
				// validateEntry returns rather than necessarily the instance passed in.
				messages = contentValidator.validateEntry(messages, entry, true, true);
			}
		}


		return messages;

	}
}
