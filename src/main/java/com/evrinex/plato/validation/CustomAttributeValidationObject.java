/*
 * Carries one attribute and the id of the entry it belongs to, tagged CUSTOM_ATTRIBUTE_TYPE, so
 * CustomAttributeValidator can check the attribute's name and label any error with that id.
 */
package com.evrinex.plato.validation;

import com.evrinex.framework.validation.ValidationObject;
import com.evrinex.seek.common.entry.Attribute;

public class CustomAttributeValidationObject extends ValidationObject
{

	
	private Attribute attributeToBeValidated = null;
	private String entryID = null;
	
	public CustomAttributeValidationObject(String entryID, Attribute attribute) 
	{
		super(ValidationObjectType.CUSTOM_ATTRIBUTE_TYPE);
		this.attributeToBeValidated = attribute;
		this.entryID = entryID;
				
	}
	
	public Attribute getAttribute(){
		return attributeToBeValidated;
	}
	
	public String getEntryID(){
		return entryID;
	}
}
