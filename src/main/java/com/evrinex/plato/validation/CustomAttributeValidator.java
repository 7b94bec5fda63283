/*
 * Checks that a custom attribute's name uses only word characters, and adds an error message
 * tagged with the entry id when it does not. It reads the attribute and entry id from a
 * CustomAttributeValidationObject and appends to the Messages it was given, returning that same
 * object.
 */
package com.evrinex.plato.validation;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.validation.IValidator;
import com.evrinex.framework.validation.ValidationObject;
import com.evrinex.seek.common.entry.Attribute;
import com.evrinex.seek.common.validation.EntryValidationMessage;

import org.apache.log4j.Logger;

public class CustomAttributeValidator implements IValidator
{
	private static Logger LOGGER = Logger.getLogger(CustomAttributeValidator.class);

	/**
	 * matches() requires the whole name to match, so only letters, digits and underscores pass,
	 * and an empty name passes too; 'item_name2' passes while 'item-name' fails on the hyphen.
	 */
	private static final String validAttributeNameRegEx = "[\\w]*";
	
	public CustomAttributeValidator()
	{
		try 
		{
			// An Exception from initialization is logged and swallowed, so the validator is still
			// constructed.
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
		if (objectToBeValidated != null) 
		{
			Attribute attribute = null;
			// A null object is skipped, but any non-null object must be a
			// CustomAttributeValidationObject or this cast throws ClassCastException.
			CustomAttributeValidationObject attributeValidationObject = (CustomAttributeValidationObject) objectToBeValidated;
					attribute = attributeValidationObject.getAttribute();
				String entryID = attributeValidationObject.getEntryID();	
				
				String name = attribute.getName();
				
				if(!name.matches(validAttributeNameRegEx)){
					String errorMessage = String.format("Attribute name - %s contains invalid xml character", name);
					EntryValidationMessage validationMessage = new EntryValidationMessage(entryID, "Attribute Validation" , errorMessage, AbstractMessage.Status.ERROR, null);
					messages.addMessage(validationMessage);
				}	       
				
	     }
		
		return messages;
			
	}
}
