/*
 * Holds a value with its unit and compares measurements across units. Before comparing, equals
 * brings the other measurement into this one's unit with Unit.convert. It then allows a tolerance
 * that depends on how many digits this value prints after its point.
 */
package com.evrinex.seek.common.measurement.unit;

public class Measurement {
	private double value;
	private Unit unit;
	private volatile int hashCode = 0;

	/**
	 * @param value
	 *            the measured value
	 * @param u
	 *            the unit of the value
	 */
	public Measurement(double value, Unit u) {
		this.value = value;
		this.unit = u;
	}

	/**
	 * Returns the value.
	 * 
	 * @return the value
	 */
	public double getValue() {
		return value;
	}

	/**
	 * Returns the unit.
	 * 
	 * @return the unit
	 */
	public Unit getUnit() {
		return unit;
	}
	/**
	 * Returns false when the units are in different groups, since convert then throws. Precision
	 * is the printed length from the dot to the end. For example, 2.5 prints as "2.5", so
	 * precision is 2 and the tolerance is 0.1^2 = 0.01.
	 */
	public boolean equals(Object obj) {
		Measurement other = null;
		if (obj == this)
			return true;
		if (obj instanceof Measurement) {
			Measurement m = ((Measurement) obj);
			if (m.getUnit().equals(getUnit()))
				other = m;
			else
				try {
					other = getUnit().convert(m);
				} catch (ConvertException e) {
					return false;
				}
			double value = getValue();
			String doubleValue = String.valueOf(value);
			int dotIndex = doubleValue.indexOf(".");
			int precision = doubleValue.length() - dotIndex;
			if (other != null) {
				if (Math.abs(other.getValue() - value) <= Math.pow(0.1, precision)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Hashes only the string form of the value and ignores the unit; 0 doubles as the "not yet
	 * computed" marker.
	 */
	public int hashCode() {
		if (this.hashCode == 0)
			this.hashCode = UnitUtil.hashDouble(this.value);
		return this.hashCode;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(value);
		if (unit != null)
			sb.append(unit.toString());
		return sb.toString();
	}
}
