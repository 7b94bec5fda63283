/*
 * Snaps numbers to the nearest multiple of 1/DENOMINATOR, a configured denominator that defaults
 * to 64, but only for unit ids listed in configuration. The singleton fills a fraction table when
 * the class loads. roundToNearest searches that table for the fraction closest to a value's
 * fractional part, and roundIfNeeded applies this to string values.
 */
package com.evrinex.seek.common.measurement.framework;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.util.Collection;
import java.util.HashSet;

public final class NumericRounder {

    private static final int DENOMINATOR = PropertiesManager.getProperties().
            getIntProperty("com.evrinex.measurement.round.denominator", 64);
    /**
     * Holds i/DENOMINATOR for i from 0 to DENOMINATOR; it is declared before INSTANCE so the
     * constructor can fill it.
     */
    private static final double[] FRACTIONAL_VALUES = new double[DENOMINATOR + 1];
    private static final Collection<String> ROUND_UNIT_ID = new HashSet<>();
    private static final NumericRounder INSTANCE = new NumericRounder();

    static {
        String unitsToRound = PropertiesManager.getProperties().getProperty("com.evrinex.measurement.round.units");
        if (!StringUtil.isEmpty(unitsToRound)) {
            // Unit ids are separated by a literal pipe character.
            String[] unitIds = unitsToRound.split("[|]");
            for (String unitId : unitIds) {
                ROUND_UNIT_ID.add(unitId);
            }
        }
    }

    private NumericRounder() {
        for (int i = 0; i <= DENOMINATOR; i++) {
            FRACTIONAL_VALUES[i] = i / (double) DENOMINATOR;
        }
    }

    public static NumericRounder getInstance() {
        return INSTANCE;
    }

    public double roundToNearest(final double value) {
        double decimals;
        if (value < 0) {
            // For either sign, decimals ends up as the fractional magnitude in [0, 1).
            decimals = ((int) (value) - value);
        } else {
            decimals = (value - (int) (value));
        }
        double minDifference = 1;
        int index = DENOMINATOR;
        for (int i = 0; i <= DENOMINATOR; i++) {
            double difference = decimals - FRACTIONAL_VALUES[i];
            if (difference < 0) {
                difference *= -1;
            }
            // Differences fall and then rise across the table, so the first increase ends the
            // search; the >= makes a tie take the higher fraction.
            if (minDifference >= difference) {
                minDifference = difference;
                index = i;
            } else {
                return buildValue(value, decimals, index);
            }
        }
        return buildValue(value, decimals, index);
    }

    public boolean shouldUnitBeRounded(String unitId) {
        return ROUND_UNIT_ID.contains(unitId);
    }

    public String roundIfNeeded(String unitId, String value) {
        if (!StringUtil.isEmpty(value) && !StringUtil.isEmpty(unitId) && shouldUnitBeRounded(unitId)) {
            try {
                // If parsing fails, the trimmed string is returned rather than the original.
                value = value.trim();
                double doubleValue = Double.parseDouble(value);
                return Double.toString(roundToNearest(doubleValue));
            } catch (NumberFormatException nfe) {
                return value;
            }
        }
        return value;
    }

    /**
     * Example with 64: 2.3 has decimals 0.3, nearest 19/64, giving 2.296875; -2.3 keeps its sign
     * and gives -2.296875.
     */
    private double buildValue(double value, double decimals, int index) {
        if (value < 0) {
            return value + decimals - FRACTIONAL_VALUES[index];
        } else {
            return value - decimals + FRACTIONAL_VALUES[index];
        }
    }
}
