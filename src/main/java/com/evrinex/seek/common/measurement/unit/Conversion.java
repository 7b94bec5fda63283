/*
 * Unit.convert calls convertTo on the source unit, then convertFrom on the target unit.
 */
package com.evrinex.seek.common.measurement.unit;

public interface Conversion {

	public abstract double convertTo(double toVal);

	public abstract double convertFrom(double fromVal);

}
