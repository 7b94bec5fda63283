package com.evrinex.framework.pipeline.message;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines a message as a set of named values.
 */
public class MapMessage extends MessageImpl {
	
	public MapMessage() {
	}
	
	/**
	 * Returns null when no value is stored under the key.
	 */
	public Object getValue(String key) {
		return values.get(key);
	}
	
	public void setValue(String key, Object value) {
		values.put(key, value);
	}

	private final Map<String, Object> values = new HashMap<String, Object>();
}
