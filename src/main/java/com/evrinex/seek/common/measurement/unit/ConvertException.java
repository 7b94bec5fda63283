package com.evrinex.seek.common.measurement.unit;

/**
 * Thrown by Unit.convert when the two units belong to different groups.
 */
public class ConvertException extends Exception {

	/**
	 * @param msg
	 *            the detail message
	 */
	public ConvertException(String msg) {
		super(msg);
	}

}
