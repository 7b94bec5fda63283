package com.evrinex.seek.common.measurement.unit;

/**
 * Linear conversion between a unit and its group's standard value, built from the units file's
 * &lt;conversion&gt;&lt;a/&gt;&lt;b/&gt;&lt;/conversion&gt;:
 * <pre>
 *   standard = a * value + b
 * </pre>
 * so a is the size of one unit in standard units and b the offset (0 except for scales such as
 * temperatures). For example, with the metre as the standard of lengths, the inch has a = 0.0254,
 * b = 0. Unit.convert calls the source unit's convertTo (unit to standard), then the target unit's
 * convertFrom (standard to unit).
 */
public class LinearConversion implements Conversion {

	private double a;
	private double b;

	/**
	 * @param a factor from this unit to the standard; must not be 0
	 * @param b offset added after the factor
	 */
	public LinearConversion(double a, double b) {
		this.a = a;
		this.b = b;
	}

	/**
	 * A value in this unit to the standard value: a * toVal + b.
	 */
	public double convertTo(double toVal) {
		return a * toVal + b;
	}

	/**
	 * A standard value to this unit: (fromVal - b) / a.
	 */
	public double convertFrom(double fromVal) {
		return (fromVal - b) / a;
	}

}
