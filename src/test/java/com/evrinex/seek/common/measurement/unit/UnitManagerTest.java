package com.evrinex.seek.common.measurement.unit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * LinearConversion's direction through the shipped units file (conf/search/units.xml):
 * Unit.convert goes source unit -> group standard (convertTo) -> target unit (convertFrom).
 */
public class UnitManagerTest {

	@Test
	public void convertsThroughTheGroupStandard() throws Exception {
		Unit inch = find("in");
		Unit mm = find("mm");
		assertEquals(25.4, mm.convert(new Measurement(1, inch)).getValue(), 1e-9);
		assertEquals(1.0, inch.convert(new Measurement(25.4, mm)).getValue(), 1e-9);
		assertEquals(373.15, find("K").convert(new Measurement(100, find("C"))).getValue(), 1e-9);
	}

	private static Unit find(String id) throws Exception {
		for (Unit u : UnitManager.getInstance().getUnits()) {
			if (u.getId().equals(id)) {
				return u;
			}
		}
		throw new AssertionError("no unit " + id);
	}
}
