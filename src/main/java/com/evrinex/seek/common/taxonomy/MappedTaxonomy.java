package com.evrinex.seek.common.taxonomy;

import com.evrinex.framework.xml.XMLUtil;
import com.evrinex.seek.common.entry.Attribute;
import com.evrinex.seek.common.entry.NormalizedAttribute;
import com.evrinex.seek.common.measurement.unit.Unit;

import org.apache.log4j.Logger;

/**
 * Every category in this taxonomy is cast to MappedCategory, so adding any other category type
 * makes these lookups throw ClassCastException.
 */
public class MappedTaxonomy extends Taxonomy
{
	static Logger logger = Logger.getLogger(MappedTaxonomy.class);

	
	public MappedTaxonomy()
	{
	}

	public MappedTaxonomy(String id, String description)
	{
		super(id, description);
	}

	public CanonicalCategory getCanonicalCategoryById(String id)
	{
	    CanonicalCategory canonicalCategory = null;
		MappedCategory mappedCategory = (MappedCategory)getCategoryById(id);
		if (mappedCategory != null)
		{
		    canonicalCategory = mappedCategory.getCanonicalCategory();
		}
		return canonicalCategory;
	}
	
	public CanonicalCategory getCanonicalCategoryByTerm(String term)
	{
	    CanonicalCategory canonicalCategory = null;
		MappedCategory mappedCategory = (MappedCategory)getCategoryByTerm(term);
		if (mappedCategory != null)
		{
		    canonicalCategory = mappedCategory.getCanonicalCategory();
		}
		return canonicalCategory;
	}
	
	public void setCanonicalCategoryMapping(String categoryId, String canonicalId) throws TaxonomyException
	{
		MappedCategory mappedCategory = (MappedCategory)getCategoryById(categoryId);
		if (mappedCategory == null)
		{
			logger.warn("Unable to find mapping for " + categoryId);
			return;
		}
		mappedCategory.setCanonicalCategory(canonicalId);
	}
	
	public void setCategoryAttributeMapping(String categoryId, String mappedId, String definition) throws TaxonomyException
	{
		// If categoryId does not name an existing category, a warning is logged and nothing is
		// mapped.
		MappedCategory mappedCategory = (MappedCategory)getCategoryById(categoryId);
		if (mappedCategory == null)
		{
			logger.warn("Unable to find mapping for " + categoryId);
			return;
		}
		mappedCategory.addCanonicalAttribute(mappedId);
		
		CanonicalAttribute canonicalAttribute = mappedCategory.getAttributeById(mappedId);
		if (canonicalAttribute == null)
		{
			logger.warn("Unable to find mapping for " + mappedId);
			return;
		}
		mappedCategory.addNormalizedAttribute(newMappedAttribute(mappedId, canonicalAttribute, definition));
	}

	/**
	 * The normalized attribute that maps mappedId (categoryid@attributeName) to the canonical
	 * attribute, with the definition as its text.
	 */
	public static NormalizedAttribute newMappedAttribute(String mappedId, CanonicalAttribute canonicalAttribute, String definition)
	{
		Unit unit = canonicalAttribute.getNormalizedUnit();
		
		String attributeXML;

		// mappedId is in the format of categoryid@attributeName
		// the tag name of attribute xml has to be created by non-word characters removed, as well as any '/' replaced with 'or'
		int nameIndex = mappedId.lastIndexOf('@');
		assert nameIndex > 0;
		// The name is the text after the last '@'. For example, "cat@Max Speed (rpm)" gives "Max
		// Speed (rpm)".
		String name = mappedId.substring(nameIndex+1, mappedId.length());
		// Non-word characters are stripped to form the tag name, so "Max Speed (rpm)" becomes
		// "MaxSpeedrpm".
		String validName = name.replace("/","or").replaceAll("\\W", "");
		if (validName.length() == 0 || Character.isDigit(validName.charAt(0)))
		{
			validName = "_" + validName;
		}
		
		// construct xml for mapped attribute. Do not output the Unit if a valid one does not exist for the attribute.
		if (unit==null)
		{
			// The definition text, id and display name are XML-escaped. The tag name is
			// inserted as it is.
			String format = "<%1$s xmlns='%2$s' id='%3$s' display='%4$s'>%5$s</%1$s>";
			attributeXML = String.format(format, 
						validName, 
						"http://www.w3.org/2005/Atom", 
						XMLUtil.escape(mappedId), 
						XMLUtil.escape(canonicalAttribute.getName()), 
						XMLUtil.escape(definition));
		}
		else
		{
			String format = "<%1$s xmlns='%2$s' id='%3$s' display='%4$s' unitid='%5$s'>%6$s</%1$s>";
			attributeXML = String.format(format, 
						validName, 
						"http://www.w3.org/2005/Atom", 
						XMLUtil.escape(mappedId), 
						XMLUtil.escape(canonicalAttribute.getName()), 
						unit.getId(), 
						XMLUtil.escape(definition));
		}		
		
		// The attribute is parsed from the XML, and then its id and name are set from the
		// canonical attribute and the raw name. Having a unit is what marks it as numeric.
		Attribute attribute = new NormalizedAttribute(attributeXML);
		NormalizedAttribute normalized = (NormalizedAttribute)attribute;
		normalized.setId(canonicalAttribute.getId());
		normalized.setName(name);
		if (unit != null)
		{
			normalized.setValueUnitId(unit.getId());
			normalized.setNumeric(true);
		}
		return normalized;
	}
}
