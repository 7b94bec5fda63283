/*
 * Abstract base that stores the ProcessorValidationObject given at construction, for subclasses
 * implementing Validator to read.
 */
package com.evrinex.search.validation.processor;

import com.evrinex.framework.validation.Validator;

public abstract class BaseProcessorValidator implements Validator {

   protected ProcessorValidationObject processorValidationObject =  null;
   
	public BaseProcessorValidator(ProcessorValidationObject processorValidationObject)
	{
	   this.processorValidationObject = processorValidationObject;

	}
	
}
