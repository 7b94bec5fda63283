/*
 * Carries the name of the part atom file to validate, tagged as a part atom XML stream object.
 */
package com.evrinex.plato.validation;

import com.evrinex.framework.validation.ValidationObject;

public class PartAtomXmlValidationObject extends ValidationObject {
	
	private String fileName;
	
	public PartAtomXmlValidationObject(String fileName) {
		super(ValidationObjectType.PART_ATOM_XML_STREAM_TYPE);
		this.fileName = fileName;
	}
	public String getPartAtomFileName()
	{
		return fileName;
	}
	
}
