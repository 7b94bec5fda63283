/*
 * Builds a taxonomy in place from SAX start-element events, dispatching on the element name to set
 * taxonomy properties and to create categories, attributes, mappings, name variations, enumeration
 * values and ranges. Only start tags matter; text and end tags are ignored, so all data comes from
 * XML attributes. Attribute elements are remembered by their raw id in a local map that variation
 * and range elements look up, so those must come after the attribute they refer to. The
 * enumeration map is shared with the caller and filled across the whole document.
 */
package com.evrinex.seek.common.taxonomy;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.measurement.framework.MeasurementException;
import com.evrinex.seek.common.measurement.framework.MeasurementFrm;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class TaxonomyHandler implements ContentHandler
{
	static Logger logger = Logger.getLogger(TaxonomyHandler.class);

	private Taxonomy taxonomy = null;
	private HashMap<String, Enumeration> enums = null;
	/**
	 * Keyed by the id exactly as written in the XML, not by the normalized key.
	 */
	private HashMap<String, CanonicalAttribute> attributes = new HashMap<String, CanonicalAttribute>();
	
	public TaxonomyHandler(Taxonomy taxonomy, HashMap<String, Enumeration> enums)
	{
		this.taxonomy = taxonomy;
		this.enums = enums;
	}

	private void initTaxonomy(Attributes atts)
	{
		taxonomy.setId(atts.getValue("id"));
		taxonomy.setDescription(atts.getValue("description"));
		
		String isPublic = atts.getValue("public");
		// Only a literal "0" marks the taxonomy private; any other value, or no value, leaves the
		// default.
		if ("0".equals(isPublic))
			taxonomy.setPublic(false);
	}
	
	private void initCategory(Attributes atts) throws SAXException
	{
		TaxonomyCategory category = null;
		
		/**
		 * set category properties
		 */
		if (taxonomy instanceof CanonicalTaxonomy)
		{
			category = new CanonicalCategory();
		}
		else
		if (taxonomy instanceof MappedTaxonomy)
		{
			category = new MappedCategory();
		}
		
		String id = atts.getValue("id");
		
		// All fields are set before addCategory and indexing, so both see the final id, label and
		// term.
		category.setScheme(taxonomy.getId());
		category.setId(id);
		category.setLabel(atts.getValue("label"));
		category.setTerm(atts.getValue("term"));
		
		/**
		 * add category
		 */
		taxonomy.addCategory(category);
		
		/**
		 * update category index
		 */
		try
		{
			CategoryIndex.getInstance().add(category);
		}
		catch (TaxonomyException e)
		{
			// Wrapping the error in a SAXException stops the parse, and the serializer turns it
			// into a TaxonomyException.
			throw new SAXException("Error - initializing category index", e);
		}
	}
	
	private void initAttribute(Attributes atts)
	{
		// Attributes are built only for canonical taxonomies; for a mapped taxonomy the element is
		// ignored.
		if (taxonomy instanceof CanonicalTaxonomy)
		{
			CanonicalAttribute attribute = new CanonicalAttribute();
			String id = atts.getValue("id");
			attribute.setName(atts.getValue("name"));
			attribute.setId(id);
			attribute.setCategory(taxonomy, atts.getValue("categoryid"));
			
			String measurementId = atts.getValue("measurement");
			String unitId = atts.getValue("unit");
			String enumerationId = atts.getValue("enumeration");
			
			//note: the order is important.
			//In case both unitId and measurementId are provided, the normalized unit
			//found from the measurementId replaces the unitId
			if(!StringUtil.isEmpty(unitId))
				attribute.setNormalizedUnit(unitId);
			
			if(!StringUtil.isEmpty(measurementId))
			{
				attribute.setMeasurement(measurementId);
				
				try
				{
					attribute.setNormalizedUnit(MeasurementFrm.getInstance().getUnitFromMeasurement(measurementId));
					// A measurement can resolve to no unit without throwing; this only logs, and
					// the unit stays null even if a unit attribute was given.
					if(measurementId!=null && attribute.getNormalizedUnit()==null)
						logger.warn("Normalized unit cannot be found for measurementId: '"+measurementId+"'.");
				}
				catch(MeasurementException e)
				{
					//if the unit referred by the measurementId can not be found, just ignore.
					logger.warn("unit cannot be found for measurementId: '"+measurementId+"'.",e);
				}
			}
			
			if (!StringUtil.isEmpty(enumerationId))
				attribute.setEnumeration(enums, enumerationId);
			
			String filter = atts.getValue("filter");
			// Filtering is on by default: only "0" turns it off, so a missing filter attribute
			// gives true.
			if ("0".equals(filter))
				attribute.setFilter(false);
			else
				attribute.setFilter(true);
						
			// Recorded locally for later variation and range elements, then handed to the
			// taxonomy.
			attributes.put(id, attribute);
			taxonomy.addAttribute(attribute);
		}
		else
		if (taxonomy instanceof MappedTaxonomy)
		{
			
		}
	}
	
	private void initMapping(Attributes atts) throws SAXException
	{
		String canonicalCategoryId = atts.getValue("categoryid");
		String mappedId = atts.getValue("mappedid");
		String definition = atts.getValue("definition");

		try
		{
			/**
			 * maptype values: category or attribute
			 */
			String mapType = atts.getValue("maptype");
			
			// Map elements require a mapped taxonomy; any other kind makes the cast throw
			// ClassCastException, which this catch does not convert.
			MappedTaxonomy mapTaxonomy = (MappedTaxonomy) taxonomy;
			// The maptype attribute must be present; values other than category or attribute are
			// ignored.
			if (mapType.compareTo("category") == 0)
			{
				mapTaxonomy.setCanonicalCategoryMapping(canonicalCategoryId, mappedId);
			}
			else
			if (mapType.compareTo("attribute") == 0)
			{
				mapTaxonomy.setCategoryAttributeMapping(canonicalCategoryId, mappedId, definition);
			}		
		}
		catch (TaxonomyException e)
		{
			throw new SAXException("Error parsing taxonomy mapping", e);
		}		
	}

	private void initVariation(Attributes atts) throws SAXException
	{
		String mappingType = atts.getValue("mappingtype");
		
		// Any mappingtype other than attribute aborts the parse.
		if (mappingType.compareTo("attribute") == 0)
		{
			String mappingId = atts.getValue("mappingid");	// this is the attribute id
			String name = atts.getValue("id");	// this is the variation name
			taxonomy.addVariation(attributes, mappingId, name);
		}
		else
			throw new SAXException("Category name variation - unsupported");
	}
	
	private void initEnumeration(Attributes atts) throws SAXException
	{
		String pemId = atts.getValue("name");
		String id = pemId;
		
		try
		{
			// Example: the name "Finish.Color" gives the id "Color" and the map key "color", and a
			// name without a dot is used whole. The enumeration is created the first time its key
			// is seen, and each enum element adds one value.
			int i = pemId.lastIndexOf('.');
			if (i > 0)
				id = pemId.substring(i + 1, pemId.length());
			
			Enumeration pem = enums.get(id.toLowerCase());
			if (pem == null)
			{
				pem = new Enumeration();
				pem.setId(enums, pemId);
				enums.put(id.toLowerCase(), pem);
			}
			
			pem.addHyponym(enums, pemId, atts.getValue("value"));
		}
		catch (Exception e)
		{
			throw new SAXException("Invalid enumeration: " + e.getMessage(), e);
		}		
	}
	
	private void initRange(Attributes atts)
	{
		double min = Double.parseDouble(atts.getValue("min"));
		double max = Double.parseDouble(atts.getValue("max"));
		
		AttributeRange range = new AttributeRange();
    	// Example: min 1.5 and max 10 give the name "1.50-10.00", with the decimal separator of
    	// the default locale. Both values must be present and numeric, or parsing fails.
    	range.setName(String.format("%1$.2f-%2$.2f", min, max));
    	range.setMin(min);
    	range.setMax(max);

    	String id 					= atts.getValue("id");
    	// Null when no earlier attribute element had this id.
    	CanonicalAttribute attribute 	= attributes.get(id);
    	
    	taxonomy.addRange(attribute, range);
	}
	
	
	
	/**
	 * The remaining callbacks do nothing.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
	}

	@Override
	public void endDocument() throws SAXException
	{
		
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException
	{
		
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
		
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException
	{
		
	}

	@Override
	public void setDocumentLocator(Locator locator)
	{
		
	}

	@Override
	public void skippedEntity(String name) throws SAXException
	{
		
	}

	@Override
	public void startDocument() throws SAXException
	{
		
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		// Matches the qualified name exactly; any element not listed here is skipped, and elements
		// nested inside it are still handled.
		if (qName.compareTo("taxonomy") == 0)
		{
			initTaxonomy(atts);
		}
		else
		if (qName.compareTo("category") == 0)
		{
			initCategory(atts);
		}
		else 
		if (qName.compareTo("attribute") == 0)
		{
			initAttribute(atts);
		}
		else 
		if (qName.compareTo("map") == 0)
		{
			initMapping(atts);
		}
		else 
		if (qName.compareTo("variation") == 0)
		{
			initVariation(atts);
		}
		else 
		if (qName.compareTo("enum") == 0)
		{
			initEnumeration(atts);
		}
		else 
		if (qName.compareTo("range") == 0)
		{
			initRange(atts);
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		
	}

	
}
