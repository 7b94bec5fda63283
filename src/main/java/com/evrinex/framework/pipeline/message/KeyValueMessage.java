package com.evrinex.framework.pipeline.message;

/**
 * Defines a message as a single key and value pair of strings.
 */
public class KeyValueMessage extends MessageImpl {
	
	public KeyValueMessage() {
	}
	
	public KeyValueMessage(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	private String key;
	private String value;
}
