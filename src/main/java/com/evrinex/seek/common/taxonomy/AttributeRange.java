package com.evrinex.seek.common.taxonomy;

/**
 * A numeric bucket [min, max] of a canonical attribute. Ranges are keyed by name, which is
 * "min-max" with two decimals, e.g. "10.00-20.00".
 */
public class AttributeRange {

	private String name;
	private double min;
	private double max;

	public AttributeRange() {
	}

	/**
	 * Also sets the name from min and max, as the taxonomy readers do (default locale).
	 */
	public AttributeRange(double min, double max) {
		this.name = String.format("%1$.2f-%2$.2f", min, max);
		this.min = min;
		this.max = max;
	}

	public String getName() { return(name); }
	public void setName(String name) { this.name = name; }

	public double getMin() { return(min); }
	public void setMin(double min) { this.min = min; }

	public double getMax() { return(max); }
	public void setMax(double max) { this.max = max; }
}
