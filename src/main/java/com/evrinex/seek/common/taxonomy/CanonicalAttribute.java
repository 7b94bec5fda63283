/*
 * Holds the data for one canonical attribute and links it to its taxonomy category, its unit, its
 * enumeration and its ranges. Several setters take a lookup source, such as a taxonomy, a unit
 * name or an enumeration map, and store whatever that source resolves. Variation ids are built
 * only from names already added, so addVariationName calls must come before genVariationId.
 */
package com.evrinex.seek.common.taxonomy;

import com.evrinex.seek.common.measurement.framework.MeasurementFrm;
import com.evrinex.seek.common.measurement.unit.Unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class keeps track of all information of an attribute
 * 
 */
public class CanonicalAttribute {

	static Logger logger = Logger.getLogger(CanonicalAttribute.class.getName());

	private String attributeId;
	private String name;
	private TaxonomyCategory category;
	private Unit normalizedUnit;
	private String measurement;
	private Enumeration  enumeration;
	/**
	 * Attributes start with filtering on until setFilter turns it off.
	 */
	private boolean filter = true;
	/**
	 * Created on the first addRange, so getRanges returns null until a range is added.
	 */
	private HashMap<String, AttributeRange> ranges;
	private List<String> variationNames = null; // List of variation names
	private HashMap<String, String> variationNameId = null; // key<variationName, variationId>
	
	public String getId() { return(attributeId); }
	public void setId(String attributeId) { this.attributeId = attributeId; }
	
	public String getName() { return(name); }
	public void setName(String name) { this.name = name; }
	
	public TaxonomyCategory getCategory() { return(category); }
	public void setCategory(TaxonomyCategory category) { this.category = category; }
	/**
	 * Looks the category up by id and links both ways: this attribute stores the category, and the
	 * category gets this attribute added, so the id must exist in the taxonomy.
	 */
	public void setCategory(Taxonomy taxonomy, String categoryId) {
		// TODO need to update the code to check if category can be null
		TaxonomyCategory category = taxonomy.getCategoryById(categoryId);
        setCategory(category);
        category.addAttribute(this);
	}
	
	public Unit getNormalizedUnit() { return(normalizedUnit); }
	public void setNormalizedUnit(Unit normalizedUnit) { this.normalizedUnit = normalizedUnit; }
	public void setNormalizedUnit(String unitId) {
		Unit unit = null;
		// Any lookup failure is logged and sets the unit to null, replacing any unit set earlier.
		try {
			unit = MeasurementFrm.getInstance().getUnitByName(unitId);
		} catch (Exception e) {
			logger.warn("Unable to retrieve unit from Measurement framework ["+unitId+"]");
			unit = null;
		}
		setNormalizedUnit(unit);
	}
	
	public String getMeasurement() { return(measurement); }
	public void setMeasurement(String measurement) { this.measurement = measurement; }
	
	public Enumeration  getEnumeration() { return(enumeration); }
	public void setEnumeration(Enumeration  enumuration) { this.enumeration = enumuration; }
	public void setEnumeration(HashMap<String, Enumeration > enums, String enumerationId) {
		// The id is lower-cased for the lookup, so the map must be keyed in lower case; an unknown
		// id stores null.
		Enumeration enumeration = enums.get(enumerationId.toLowerCase());
		setEnumeration(enumeration);
	}
	
	public boolean isFilterOn() { return(filter); }
	public void setFilter(boolean filter) { this.filter = filter; }
	
	public AttributeRange getRange(String name) { return(ranges == null ? null : ranges.get(name)); }
	public HashMap<String, AttributeRange> getRanges() { return(ranges); }	
	public void addRange(AttributeRange range) { 
		if(ranges == null) {
			ranges = new HashMap<String, AttributeRange>();
		}
        // Ranges are keyed by name, so adding a range with an existing name replaces the earlier
        // one.
        ranges.put(range.getName(), range); 
	}

	public void addVariationName(String variationName) {
		if(variationNames == null) {
			variationNames = new ArrayList<String>();
		}
		
		// indexOf keeps names unique while preserving insertion order, at the cost of a linear
		// scan on each add.
		if(variationNames.indexOf(variationName) == -1) {
			variationNames.add(variationName);
		}
	}
	
	/**
	 * Each id is header plus name, so header "w_" and name "Width" give "w_Width". Every call maps
	 * all current names again and overwrites earlier ids, and the map is created even when no
	 * names exist.
	 */
	public void genVariationId(String header) {
		if(variationNameId == null) {
			variationNameId = new HashMap<String, String>();
		}
		
		if(variationNames != null) {
			for(Iterator iter = variationNames.iterator(); iter.hasNext();) {
				String name = (String)iter.next();
				variationNameId.put(name, header + name);
			}
		}
	}

	/**
	 * Returns the live list, or null if no name was ever added.
	 */
	public List<String> getVariationNames() {
		return variationNames;
	}


	public HashMap<String, String> getVariationNameId() {
		return variationNameId;
	}
}
