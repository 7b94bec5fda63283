package com.evrinex.seek.common.queryparsers;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.formatting.FormatException;
import com.evrinex.seek.common.formatting.UnitFormatter;
import com.evrinex.seek.common.measurement.framework.MeasurementException;
import com.evrinex.seek.common.measurement.framework.MeasurementFrm;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class to parse query value for unit attributes
 */
public class UnitParser implements IQueryParser {
	
	private final static Logger LOGGER = Logger.getLogger(UnitParser.class);
	/**
	 * This is read once, when the class loads, so changing the property has no effect until a
	 * restart.
	 */
	private static final boolean NO_TAXONOMY = PropertiesManager.getProperties().getBooleanProperty("com.evrinex.seek.no_taxonomy", false);

	/*
	 * If the attribute is unit and contains the measurement,
	 * we indexed a value of the unit's base unit normalized value.
	 * Here we need to get the measurement ID for the provided attribute,
	 * and get the base unit normalized value for the original value.
	 */
	public List<String> parse(String attrId, String origVal) {
		
		// Empty input gives a single empty string, not the original value.
		if (StringUtil.isEmpty(origVal)) {
			return Arrays.asList("");
		}
		
		// When the taxonomy is disabled, the raw value is passed through without normalization.
		if (NO_TAXONOMY) {
			return Arrays.asList(origVal);
		}
		
		Set<String> measurementSet = TaxonomyCache.getInstance().getMeasurements(attrId);
		// An attribute with no measurements also gives [""].
		if (measurementSet == null || measurementSet.isEmpty()) {
			return Arrays.asList("");
		}
		List<String> indexedVal = new ArrayList<String>();
		// One indexed value is produced per measurement. Values that fail to parse or format are
		// logged and skipped, so the result can be an empty list.
		for (String eachMeasurement : measurementSet) {
			try {
				indexedVal.add(UnitFormatter.toIndexedValue(MeasurementFrm.getInstance().getMeasurement(origVal), eachMeasurement, true));
			} catch (MeasurementException e) {
				LOGGER.info("This value is not a measurement = '" + origVal + "'.");
			} catch (FormatException e) {
				LOGGER.warn("This value has a measurement, but it is not in the right format. Value = '" + origVal + "'  name = '" + attrId + "'.");
			}
		}
		return indexedVal;
	}

}
