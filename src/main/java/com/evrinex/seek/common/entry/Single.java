package com.evrinex.seek.common.entry;

import com.evrinex.framework.xml.XMLReader;

/**
 *****************************************************
 * Single class holds a single value of an attribute (numeric, string or range)
 * 
 *
 */
public class Single extends LazyMarshalled
{
	/**
	 * Nothing ties isNumeric and isRange together; both can be set at once, and neither is checked
	 * against which value fields are filled.
	 */
	private String displayName;
	private boolean isNumeric;
	private boolean isRange;
	/**
	 * A primitive double, so an unset value reads as 0.0 rather than null. Check isNumeric before
	 * treating it as meaningful.
	 */
	private double numericValue;
	/**
	 * Range bounds and increment stay as text; nothing here parses or checks that first, increment
	 * and last are numeric or ordered.
	 */
	private String rangeFirst;
	private String rangeIncrement;
	private String rangeLast;
	private String stringValue;
	private String actualValue;

	/**
	 * Default constructor
	 */
	public Single() {
		super();
	}
	
	public Single(String xml) {
		super(xml);
	}

	/**
	 * Unmarshalling from stream is not supported for this element
	 * @throws UnsupportedOperationException always
	*/
	public boolean unmarshall(XMLReader xmlReader) 
	{
		// Instances are filled through the setters or from the XML string constructor. Reading
		// from a stream throws instead of returning false, so callers must not route this type
		// through stream unmarshalling.
		throw new UnsupportedOperationException();
	}

	/**
	 * Getter for the name attribute
	 * @return The name attribute.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Setter for the name attribute
	 * @param displayName the name to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Getter for the numeric attribute
	 * @return The numeric attribute.
	 */
	public boolean isNumeric() {
		return isNumeric;
	}

	/**
	 * Setter for the numeric attribute
	 * @param isNumeric the isNumeric to set
	 */
	public void setNumeric(boolean isNumeric) {
		this.isNumeric = isNumeric;
	}

	/**
	 * Getter for the range attribute
	 * @return The range attribute.
	 */
	public boolean isRange() {
		return isRange;
	}

	/**
	 * Setter for the range attribute
	 * @param isRange the isRange to set
	 */
	public void setRange(boolean isRange) {
		this.isRange = isRange;
	}

	/**
	 * Getter for the numeric value attribute
	 * @return The numeric value attribute.
	 */
	public double getNumericValue() {
		return numericValue;
	}

	/**
	 * @param numericValue the numericValue to set
	 */
	public void setNumericValue(double numericValue) {
		this.numericValue = numericValue;
	}

	/**
	 * Getter for the range first attribute
	 * @return The range first attribute.
	 */
	public String getRangeFirst() {
		return rangeFirst;
	}

	/**
	 * @param rangeFirst the rangeFirst to set
	 */
	public void setRangeFirst(String rangeFirst) {
		this.rangeFirst = rangeFirst;
	}

	/**
	 * Getter for the range increment attribute
	 * @return The range increment attribute.
	 */
	public String getRangeIncrement() {
		return rangeIncrement;
	}

	/**
	 * @param rangeIncrement the rangeIncrement to set
	 */
	public void setRangeIncrement(String rangeIncrement) {
		this.rangeIncrement = rangeIncrement;
	}

	/**
	 * Getter for the range last attribute
	 * @return The range last attribute.
	 */
	public String getRangeLast() {
		return rangeLast;
	}

	/**
	 * @param rangeLast the rangeLast to set
	 */
	public void setRangeLast(String rangeLast) {
		this.rangeLast = rangeLast;
	}

	/**
	 * Getter for the string value attribute
	 * @return The string value attribute.
	 */
	public String getStringValue() {
		return stringValue;
	}

	/**
	 * @param stringValue the stringValue to set
	 */
	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	/**
	 * Getter for the actual value attribute
	 * @return The actual value attribute.
	 */
	public String getActualValue() {
		return actualValue;
	}

	/**
	 * @param actualValue the actualValue to set
	 */
	public void setActualValue(String actualValue) {
		this.actualValue = actualValue;
	}

}
