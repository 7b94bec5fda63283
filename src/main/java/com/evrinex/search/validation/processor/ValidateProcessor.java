/*
 * Runs a configured chain of processor validators against one ProcessorValidationObject and merges
 * their messages into a single report. The constructor loads the classes named in a pipe-separated
 * property. validate then creates each one through ValidatorFactory in that order, stopping at the
 * first whose report has ERROR status.
 */
package com.evrinex.search.validation.processor;

import com.evrinex.framework.app.reporting.AbstractMessage.Status;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.validation.Validator;
import com.evrinex.framework.validation.ValidatorException;
import com.evrinex.framework.validation.ValidatorFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ValidateProcessor implements Validator {
	
	private ProcessorValidationObject processorValidationObject =  null;
	
	private List<Class> validationClassList = new ArrayList<Class>();
	
	/**
	 * A pipe-separated list of fully qualified class names, read once at class load.
	 */
	private static final String VALIDATION_CLASSES = PropertiesManager.getProperties().getProperty("com.evrinex.search.validation.processor.classes");
	private static final Logger LOGGER = Logger.getLogger(ValidateProcessor.class);
	
	public ValidateProcessor(ProcessorValidationObject processorValidationObject)
	{
		this.processorValidationObject = processorValidationObject;
		
		if(StringUtil.isEmpty(VALIDATION_CLASSES))
		{
		    LOGGER.warn("No validation classes found");
			return;
		}
		 
		String [] validClasses = null;
		
		validClasses = StringUtil.stringToArray(VALIDATION_CLASSES , "|");
		if(validClasses == null  || validClasses.length <= 0)
		{
		   LOGGER.warn("No validation classes found");
			return;
		}
		
		for(String validationClazz : validClasses)
		{
			try
			{
				validationClassList.add(Class.forName(validationClazz));
			}
			catch(ClassNotFoundException e)
			{
			    // An unknown class name is logged and skipped, so the remaining validators still
			    // run.
			    LOGGER.warn("Validator not found for " + validationClazz, e);
			}
		}
	}
	 
	public Messages validate() 
	{
	   Messages messages = new Messages("processorValidation", "Processor Validation", null);
	   for(Class validationClazz : validationClassList)
	   {
		   try
		   {
			   Validator validator = ValidatorFactory.getValidator(validationClazz, processorValidationObject);
			   Messages msgs = validator.validate();
			   if(msgs != null)
			   {
				   messages.addMessages(msgs.getMessages());
				   // Validators listed after the first ERROR never run; messages already merged
				   // stay in the report.
				   if(msgs.getStatus() == Status.ERROR)
				   {
					   messages.setStatus(Status.ERROR);
					   break;
				   }
			   }
		   }
		   catch(ValidatorException e)
		   {
			   messages.addMessage(new Message("validationclass", "error getting validation class: '" + validationClazz + "'.", null, Status.ERROR, e));
			   // A validator that cannot be created lowers the report to WARNING, and the loop
			   // goes on with the next class.
			   messages.setStatus(Status.WARNING);
		   }
	   }
	   return messages;
	}
}
