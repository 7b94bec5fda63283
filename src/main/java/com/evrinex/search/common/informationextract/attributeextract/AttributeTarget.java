/*
 * Collects PrimitiveAttributes while pattern processors scan text. Measurement strings are parsed
 * through the MeasurementFrm singleton into numeric attributes that carry a unit id; strings that
 * fail to parse are dropped without notice. Results come in three shapes: single values, min–max
 * ranges, and lists that are normalized to their most common unit. putInTempList stages values in
 * a temporary list, which addTempAsList or addTempAsSingles then move into the results. Plain
 * string attributes are deduplicated by their lowercased value.
 */
package com.evrinex.search.common.informationextract.attributeextract;

import com.evrinex.seek.common.entry.Attribute;
import com.evrinex.seek.common.entry.PrimitiveAttribute;
import com.evrinex.seek.common.measurement.framework.MeasurementException;
import com.evrinex.seek.common.measurement.framework.MeasurementFrm;
import com.evrinex.seek.common.measurement.unit.Measurement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AttributeTarget {
	/**
	 * Values longer than this are skipped by the measurement single and list creators, measured
	 * before newlines are replaced.
	 */
	private static final int MAX_VALUE_STRING_LENGTH = 80;
	Collection<PrimitiveAttribute> primitiveAttributes = new ArrayList<PrimitiveAttribute>();

	/**
	 * Filled only by putInTempList and emptied by both flush methods and by clean.
	 */
	List<Attribute> tempAttribList = new ArrayList<Attribute>();

	/**
	 * Only the string overload of createSingleAttrib checks and fills this set, so numeric
	 * attributes are never deduplicated.
	 */
	HashSet<String> existedAttributeValues = new HashSet<String>();
	public void clean() {
		// A new list is assigned instead of clearing the old one, so a collection already returned
		// by getPrimitiveAttributes keeps its contents.
		primitiveAttributes = null;
		primitiveAttributes = new ArrayList<PrimitiveAttribute>();
		existedAttributeValues.clear();
		tempAttribList.clear();
	}
	/**
	 * Reassigned from MeasurementFrm.getInstance() by each parsing method before it is used.
	 */
	MeasurementFrm measurementFrm;
	/**
	 * Returns the collected PrimitiveAttributes
	 */
	public Collection<PrimitiveAttribute> getPrimitiveAttributes() {

		return primitiveAttributes;
	}

	/**
	 * On success the value is only staged; nothing reaches the results until a flush. This method
	 * applies no length limit and does not replace newlines.
	 */
	public void putInTempList(String name, String measurementStr) {

		PrimitiveAttribute attrib = new PrimitiveAttribute();
		Measurement measm = null;
		try {
			measurementFrm = MeasurementFrm.getInstance();
			measm = measurementFrm.getMeasurement(measurementStr);
			String unitName = measm.getUnit().getId();
			double value = measm.getValue();
			attrib.setType(Attribute.Form.Single);
			attrib.setStringValue(measurementStr);
			attrib.setName(name);
			attrib.setNumeric(true);
			attrib.setValueUnit(unitName);
			attrib.setNumericValue(value);
			tempAttribList.add(attrib);

		} catch (MeasurementException e) {
			// values that are no measurement are skipped
		}
	}

	public void addTempAsList(String attribName) {
		PrimitiveAttribute attrib = new PrimitiveAttribute();
		attrib.setType(Attribute.Form.List);
		attrib.setName(attribName);
		// The staged list is copied, so the clear below does not empty the new List attribute; an
		// empty stage still adds an empty List attribute.
		attrib.setAttributesList(new ArrayList<Attribute>(tempAttribList));
		primitiveAttributes.add(attrib);
		tempAttribList.clear();
	}

	public void addTempAsSingles() {

		Iterator<Attribute> it = tempAttribList.iterator();
		while (it.hasNext()) {
			PrimitiveAttribute attrib = new PrimitiveAttribute();
			// The cast holds because putInTempList stages only PrimitiveAttributes.
			attrib = (PrimitiveAttribute) it.next();
			primitiveAttributes.add(attrib);
		}
		tempAttribList.clear();
	}

	/**
	 * Create string type Attribute and add it into the PrimitiveAttributes
	 * 
	 * @param nonMeasurementAttrib name and value of the attribute
	 */
	public void createSingleAttrib(Pair<String> nonMeasurementAttrib) {

		PrimitiveAttribute attrib = new PrimitiveAttribute();
		if (!existedAttributeValues.contains(nonMeasurementAttrib.getSecond()
				.toLowerCase())) {
			attrib.setType(Attribute.Form.Single);
			attrib.setName(nonMeasurementAttrib.getFrist());
			attrib.setStringValue(nonMeasurementAttrib.getSecond());
			primitiveAttributes.add(attrib);
			existedAttributeValues.add(nonMeasurementAttrib.getSecond()
					.toLowerCase());
		}
	}

	/**
	 * Create single type Attribute and add it into the PrimitiveAttributes
	 * 
	 * @param name
	 * @param measurementStr
	 */
	public void createSingleAttrib(String name, String measurementStr) {
		if (measurementStr.length() > MAX_VALUE_STRING_LENGTH)
			return;

		PrimitiveAttribute attrib = new PrimitiveAttribute();
		Measurement measm = null;
		try {

			// Newlines become spaces before parsing, and the cleaned text is stored as the string
			// value.
			measurementStr = measurementStr.replace('\n', ' ');
			measurementFrm = MeasurementFrm.getInstance();
			measm = measurementFrm.getMeasurement(measurementStr);
			String unitName = measm.getUnit().getId();
			double value = measm.getValue();
			attrib.setType(Attribute.Form.Single);
			attrib.setStringValue(measurementStr);
			attrib.setName(name);
			attrib.setNumeric(true);
			attrib.setValueUnit(unitName);
			attrib.setNumericValue(value);
			primitiveAttributes.add(attrib);

		} catch (MeasurementException e) {
			// values that are no measurement are skipped
		}

	}

	/**
	 * The range takes the unit of the first value. The second value is converted to that unit when
	 * its unit id differs, ignoring case. If either parse or the conversion fails, the whole range
	 * is dropped. Values are stored as text, so 2 and 5 become "2.0" and "5.0".
	 */
	public void createRangeAttrib(String name, Pair<String> measurementRange) {

		PrimitiveAttribute attrib = new PrimitiveAttribute();
		try {

			String first = measurementRange.getFrist().replace('\n', ' ');

			String second = measurementRange.getSecond().replace('\n', ' ');
			measurementFrm = MeasurementFrm.getInstance();

			Measurement minMeasm = measurementFrm.getMeasurement(first);
			String unitName = minMeasm.getUnit().getId();
			double minValue = minMeasm.getValue();
			Measurement maxMeasm = measurementFrm.getMeasurement(second);
			double maxValue = maxMeasm.getValue();
			String maxUnitName = maxMeasm.getUnit().getId();
			if (!unitName.equalsIgnoreCase(maxUnitName)) {
				maxMeasm = measurementFrm.convert(maxMeasm, unitName);
				maxValue = maxMeasm.getValue();
			}
			attrib.setType(Attribute.Form.Range);
			attrib.setName(name);
			attrib.setRange(true);
			attrib.setValueUnit(unitName);
			attrib.setRangeFirst(Double.toString(minValue));
			attrib.setRangeLast(Double.toString(maxValue));
			primitiveAttributes.add(attrib);
		} catch (MeasurementException e) {
			// ranges that can't be parsed or converted are skipped
		}

	}

	/**
	 * Working buffers reused across createListAttrib calls and cleared at the start of each call.
	 */
	private ArrayList<Measurement> tmpMeasurementList = new ArrayList<Measurement>();
	private HashMap<String, Integer> unitCounter = new HashMap<String, Integer>();

	public void createListAttrib(String name, List<String> measurementStrList) {

		tmpMeasurementList.clear();
		unitCounter.clear();
		Iterator<String> it = measurementStrList.iterator();

		while (it.hasNext()) {
			String strValue = it.next().replace('\n', ' ');
			if (strValue.length() > MAX_VALUE_STRING_LENGTH)
				continue;

			try {
				measurementFrm = MeasurementFrm.getInstance();
				Measurement measm = measurementFrm.getMeasurement(strValue);
				String unitName = measm.getUnit().getId();
				Integer tmp = 0;

				// Counts how many parsed values use each unit id.
				if ((tmp = unitCounter.get(unitName)) == null) {
					unitCounter.put(unitName, 1);

				} else {
					unitCounter.put(unitName, tmp + 1);
				}
				tmpMeasurementList.add(measm);

			} catch (MeasurementException e) {
				// values that are no measurement are skipped
			}

		}
		// convert all values to the most frequent unit
		if (unitCounter.size() > 1) {

			// Example: parsed units cm, cm and m give counts cm=2 and m=1, so the m value is
			// converted to cm. When all values share one unit, this block is skipped.
			String majorityName = findTheMajority(unitCounter);
			Measurement tmp = null;
			Measurement convertedMeasm = null;
			for (int i = 0; i < tmpMeasurementList.size(); i++) {
				tmp = tmpMeasurementList.get(i);
				if (!tmp.getUnit().getId().equalsIgnoreCase(majorityName)) {

					try {
						convertedMeasm = measurementFrm.convert(tmp,
								majorityName);
						tmpMeasurementList.set(i, convertedMeasm);
					} catch (MeasurementException e) {
						// unconvertible values keep their own unit
					}

				}

			}

		}

		Iterator<Measurement> measmIt = tmpMeasurementList.iterator();
		PrimitiveAttribute listAttrib = new PrimitiveAttribute();
		listAttrib.setName(name);
		listAttrib.setType(Attribute.Form.List);
		Measurement measm = null;
		while (measmIt.hasNext()) {
			measm = measmIt.next();
			PrimitiveAttribute attrib = new PrimitiveAttribute();
			attrib.setType(Attribute.Form.Single);
			// The string value comes from the Measurement, after any conversion, not from the
			// original text.
			attrib.setStringValue(measm.toString());
			attrib.setName(name);
			attrib.setNumeric(true);
			attrib.setValueUnit(measm.getUnit().getId());
			attrib.setNumericValue(measm.getValue());
			listAttrib.addAttributesList(attrib);
		}
		// The list is added only when at least one value was parsed.
		if (listAttrib != null && listAttrib.getAttributesList() != null
				&& listAttrib.getAttributesList().size() > 0) {
			primitiveAttributes.add(listAttrib);
		}
	}

	/**
	 * No list wrapper is built here: each range becomes its own Range attribute under the same
	 * name, and each is dropped separately if it fails.
	 */
	public void createListAttrib(String name,
			ArrayList<Pair<String>> measmRangeList) {
		Iterator<Pair<String>> it = measmRangeList.iterator();
		while (it.hasNext()) {
			createRangeAttrib(name, it.next());
		}

	}

	private String findTheMajority(HashMap<String, Integer> map) {
		String majorityName = null;
		int unitMaxCount = 0;

		String key = null;
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			key = (String) it.next();
			int v = map.get(key);
			// The strict comparison means a tie goes to whichever key HashMap iteration reaches
			// first, and that order is not specified.
			if (v > unitMaxCount) {
				majorityName = key;
				unitMaxCount = v;
			}

		}

		return majorityName;
	}
};
