package com.evrinex.framework.validation;

public abstract class ValidationObject {

	private ValidationObjectType type;

	/**
	 * More validation object types can be appended to this list as needed.
	 */
	public enum ValidationObjectType {
		UNKNOWN_TYPE,
		XLS_FILE_TYPE,
		ENTRY_TYPE,
		FEED_TYPE,
		PART_ATOM_XML_STREAM_TYPE,
		CUSTOM_ATTRIBUTE_TYPE,
		ENTRY_LINKS_TYPE
	}

	/**
	 * The type picks the validators in ValidatorFactory. A null type makes the switch there throw
	 * NullPointerException.
	 */
	protected ValidationObject(ValidationObjectType type) {
		this.type = ValidationObjectType.UNKNOWN_TYPE;
		this.type = type;
	}

	/**
	 * Gets the validation object type.
	 * @return objecttype
	 */
	public ValidationObjectType getType() {
		return type;
	}
}
