/*
 * Rewrites an entry's categories and attributes into canonical form. normalize scores the entry's
 * categories with CategoryScoringFilter. For every mapped category that scored as a term or label
 * match, it adds normalized attributes to the item, and for a family also to each part. It then
 * adds a clone of the best-matching category, relabelled with the canonical category's id, label,
 * scheme, term and the latest taxonomy version. Attribute values are converted into the canonical
 * unit through MeasurementFrm, and values found in a set of invalid values, read from properties
 * when the class loads, are dropped.
 */
package com.evrinex.seek.common.taxonomy;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.processor.pipeline.CategoryScoringFilter;
import com.evrinex.seek.common.entry.Attribute;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Family;
import com.evrinex.seek.common.entry.Item;
import com.evrinex.seek.common.entry.NormalizedAttribute;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.entry.PrimitiveAttribute;
import com.evrinex.seek.common.measurement.framework.MeasurementException;
import com.evrinex.seek.common.measurement.framework.MeasurementFrm;
import com.evrinex.seek.common.measurement.framework.NumericRounder;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;
import com.evrinex.seek.common.util.AttributesUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class Normalizer
{
    private static final Logger LOGGER = Logger.getLogger(Normalizer.class);
    
    // List of attribute values considered invalid and should not be stored in the attribute
    private static final HashSet<String> invalidAttributeValues = new HashSet<String>();
    
    /**
     * The property is a comma-separated list. Each value is trimmed and lowercased so later
     * checks, which lowercase the attribute value, match without regard to case: " N/A, None"
     * gives {"n/a", "none"}. If the property is absent, the set stays empty and no value is
     * rejected.
     */
    static
    {        
        String property = PropertiesManager.getProperties().getProperty("com.evrinex.search.processor.invalid-attribute-values");
        if (property != null)
        {
            String[] invalidValues = property.split(",");
            if (invalidValues != null)
            {
                for (String value: invalidValues)
                {
                    invalidAttributeValues.add(value.trim().toLowerCase());
                }
            }
        }
    }
    
	public Normalizer()
	{
	}

	public static void normalize(Entry entry)
	{
		normalizeCategories(entry);
	}
	
	/**
	 * Normalize the categories of the entry
	 */
	private static void normalizeCategories(Entry entry)
	{
		CategoryScoringFilter scorer = new CategoryScoringFilter();
		// filter must run first, because getAllMappedCategories, getBestMapping and getBestMatch
		// below read the results it produces.
		scorer.filter(entry.getCategories().values());
		
		// for all the mapped categories with high scores, apply the mapped attributes
		for (MappedCategory mapped : scorer.getAllMappedCategories())
		{
			// Only term-match and label-match scores cause attributes to be normalized. A mapping
			// with any other score is skipped here but can still be picked as the best mapping
			// below.
			if (mapped.getScore()==CategoryScoringFilter.CategoryScore.TermMatch.getScore()
                || mapped.getScore()==CategoryScoringFilter.CategoryScore.LabelMatch.getScore())
			{           
                // all primitive attributes for family parts must be converted to normalized attributes.
                if (entry.getItem() instanceof Family)
                {
                    Family family = (Family) entry.getItem();  
                    if (family.getParts() != null)
                    {
                        // Each part that has primitive attributes is normalized against the
                        // mapping, and then the family item itself is, if it has its own primitive
                        // attributes.
                        for (Part part: family.getParts())
                        {
                            if (part.getPrimitiveAttributes() != null)
                            {
                                normalizeAttributes(entry.getId(), part, mapped);
                            }
                        }
                    }
                    if (entry.getItem().getPrimitiveAttributes() != null)
                    {
                       normalizeAttributes(entry.getId(), entry.getItem(), mapped);
                    }
                }
                else
                {                    
			        // Non-family items are normalized even when they have no primitive attributes,
			        // which still adds the mapping's defined attributes.
			        normalizeAttributes(entry.getId(), entry.getItem(), mapped);
                }
			}
		}

		// now get the best mapped category, with highest score, and output the canonical category in place of the original category to 
		// be used for facets
		CanonicalCategory canonicalCategory= null;
		Category category=null;
		// Both the best mapping and the best match are needed. The match is cloned so the entry's
		// original category object is left as it was. If the mapping has no canonical category,
		// nothing is added and no warning is logged.
		MappedCategory mappedCategory = scorer.getBestMapping();
		category = scorer.getBestMatch();
		if (category != null && mappedCategory != null) 
		{
		   category = category.clone();
		   canonicalCategory = mappedCategory.getCanonicalCategory();
		   if (canonicalCategory != null) 
		   {
		       category.setId(canonicalCategory.getId());
		       category.setLabel(canonicalCategory.getLabel());
		       category.setScheme(canonicalCategory.getScheme());
		       category.setTerm(canonicalCategory.getTerm());
		       category.setVersion(TaxonomyUtil.getLatestTaxonomyVersion());
		       // The canonical category is keyed by its own term, so it replaces any existing
		       // category under that term. The original category stays under its own key.
		       entry.getCategories().put(category.getTerm(), category);
		   }
		} 
		else 
        {
            // should not happen. Log message if it does.
            LOGGER.warn(new StringBuilder ("Mapped Category and or canonical category are null. Mapped cat id: '")
                                    .append(mappedCategory==null?null:mappedCategory.getId()).append("' ")
                                    .append("Canonical cat id: '")
                                    .append(category==null?null:category.getId()).append("' ")
                                    .append("entry id: '").append(entry.getId()).append("'.").toString());
        }
	}

	/**
	 * Maps the given category to its best matching canonical category
	 */
	public static Category normalizeCategory(Category inCategory)
	{
	    // A single category is scored alone. None of the results below are checked for null, so
	    // the category must have a best match whose mapping carries a canonical category, or a
	    // NullPointerException is thrown.
	    ArrayList<Category> cats = new ArrayList<Category>();
	    cats.add(inCategory);
		CategoryScoringFilter scorer = new CategoryScoringFilter();
		scorer.filter(cats);
		
		MappedCategory mappedCategory = scorer.getBestMapping();
		Category category = scorer.getBestMatch().clone();
		CanonicalCategory canonicalCategory = mappedCategory.getCanonicalCategory();
		category.setId(canonicalCategory.getId());
		category.setLabel(canonicalCategory.getLabel());
		category.setScheme(canonicalCategory.getScheme());
		category.setTerm(canonicalCategory.getTerm());
		category.setVersion(TaxonomyUtil.getLatestTaxonomyVersion());
		
		return category;
		
	}
	
	/**
	 * Normalize the attributes of the item based on the mapped category attributes
	 */
	private static void normalizeAttributes(String entryId, Item item, MappedCategory mappedCategory)
	{
    		// Defined attributes are added first, whether or not the item has primitive
    		// attributes. Each clone's name has spaces turned into underscores and '/' into "or",
    		// so "Max Temp/Min" becomes "Max_TemporMin". This name is also used as the display
    		// name.
    		HashMap<String, NormalizedAttribute> definedAttributes = mappedCategory.getDefinedAttributes();
    		// for all the defined normalized attribute, do the conversion.
    		if (definedAttributes != null && definedAttributes.values() != null)
    		{
        		for (NormalizedAttribute defined : definedAttributes.values())
        		{
        			NormalizedAttribute clone = defined.clone();
                     // normalize attribute names to use underscores.
                     String name = defined.getName().replace(" ", "_").replace("/","or");
                     clone.setName(name);
                     clone.setDisplayName(name);

        			// Rounding uses the defined attribute's unit id and its untrimmed string
        			// value. If the result is empty, the trimmed string value is used further down
        			// instead.
        			clone.setNormalizedValue(NumericRounder.getInstance().roundIfNeeded(defined.getValueUnitId(), defined.getStringValue()));
        			
        			// mapped attributes don't have a string value
        			if (defined.getStringValue() != null)
        			{
        			    clone.setStringValue(defined.getStringValue().trim());
        			}
        			clone.setActualValue(clone.getStringValue());

                     // if, for what ever reason, the normalized value has not been set, use the string value
                     if (StringUtil.isEmpty(clone.getNormalizedValue()))
                     {
                     	clone.setNormalizedValue(clone.getStringValue());
                     }
                     
        			item.addNormalizedAttribute(clone);
        		}
    		}
    		
    		// normalize all the primitive (defined) attributes
    		if (item.getPrimitiveAttributes() != null)
    		{
        		// Each primitive attribute is looked up by name in the mapped category. A name
        		// that has no canonical attribute records a failure metric and is skipped.
        		for (PrimitiveAttribute primitive : item.getPrimitiveAttributes())
        		{
        			boolean normalize = false;
        			String name = primitive.getName();
        			
        			Metric metric = new Metric("normalize-attribute");
        			metric.addField("primitive-attribute", name);
        			// getNormalizedAttribute returns either a clone or a new object, so the fields
        			// set below never change the mapping itself.
        			NormalizedAttribute normalized = mappedCategory.getNormalizedAttribute(name);
        			if (normalized == null)
        			{
        				// for bad attribute names, just ignore them
        				metric.setStatus(Metric.Status.Failure);
                        metric.addField("fail-reason", "Unable to retrieve normalized attribute from mapped category '" + mappedCategory.getLabel() + "'");
        				metric.record();
        				continue;
        			}
        			
                    normalized.setName(primitive.getName());
        			normalized.setSource(primitive.getSource());
        			normalized.setValueUnit(primitive.getValueUnit());
        			// Prefers the trimmed display name of the primitive. Otherwise the primitive
        			// name, passed through AttributesUtil.rectifyAttributeName, is used.
        			if (!StringUtil.isEmpty(primitive.getDisplayName()))
        			{
            			normalized.setDisplayName(primitive.getDisplayName().trim());        				
        			} else {
                    	String attributeName =  AttributesUtil.rectifyAttributeName(primitive.getName());
                    	normalized.setDisplayName(attributeName);
                    }                    	
        			// A null string value becomes "", which keeps the toLowerCase in the Single
        			// branch from meeting null.
        			normalized.setStringValue(primitive.getStringValue()!=null?primitive.getStringValue().trim():"");
        			normalized.setActualValue(primitive.getActualValue());
        			
        			try
        			{
        				String unitId = normalized.getValueUnitId();
        				// The actual value is converted if it is non-empty, otherwise the string
        				// value. With no canonical unit, convertAndRound returns null and the
        				// value is then copied unconverted. An attribute that has a unit but an
        				// empty value keeps no normalized value.
        				normalized.setNormalizedValue(convertAndRound(
        				        unitId, primitive.getValueUnit(), getValue(primitive.getStringValue(), primitive.getActualValue())));
            			// if, for wat ever reason, the normalized value has not been set, use the actual value
            			if (StringUtil.isEmpty(unitId) 
            			 && StringUtil.isEmpty(normalized.getNormalizedValue()))
            			{
                			normalized.setNormalizedValue(getValue(normalized.getStringValue(), normalized.getActualValue()));
            			}
        				
        				// A Single attribute is kept unless its trimmed, lowercased string value
        				// is in the invalid set.
        				if (primitive.getType() == Attribute.Form.Single)
        				{
        					// only keep the attribute if the value is not invalid
        					normalized.setType(Attribute.Form.Single);
        					if (!invalidAttributeValues.contains(normalized.getStringValue().toLowerCase()))
    				        {
               					normalize = true;
    				        }
        				}
        				else if (primitive.getType() == Attribute.Form.List)
        				{
        					// For a List, each element becomes a child attribute converted like
        					// the whole attribute. An element that converts marks the attribute
        					// for keeping. When there is no canonical unit, every element is kept
        					// with its raw actual or string value.
        					List<Attribute> attributes = primitive.getAttributesList();
        					if (attributes!=null)
        					{
            				   for (Attribute attribute : attributes)
            				   {
                                  NormalizedAttribute normalizedAttribute = new NormalizedAttribute();
                                  normalizedAttribute.setStringValue(StringUtil.isEmpty(attribute.getStringValue()) ? null
                                        : attribute.getStringValue().trim());
                                  normalizedAttribute.setActualValue(attribute.getActualValue());
                                  normalizedAttribute.setNormalizedValue(convertAndRound(
                                          normalized.getValueUnitId(), 
                                          primitive.getValueUnit(), 
                                          getValue(attribute.getStringValue(), attribute.getActualValue())));
            					// a value that got converted counts as normalized
            					if (StringUtil.isEmpty(normalizedAttribute.getNormalizedValue()))
            					{
            						// if no unit conversion was done, fall back to the raw value
            						if (StringUtil.isEmpty(normalized.getValueUnitId()))
            						{
                                        normalize = true;         						
	                                    normalizedAttribute.setNormalizedValue(getValue(normalizedAttribute.getStringValue(), normalizedAttribute.getActualValue()));
            						}
            					}
            					else
            					{
            						normalize = true;
            					}
                                  normalized.addAttributesList(normalizedAttribute);
            				   }						
        					}
        					// The list is checked a second time. The attribute is kept only if at
        					// least one element has a non-null string value that is not in the
        					// invalid set.
        					if (normalize)
        					{
        						// keep the list only if at least one value is valid
        						normalize = false;
                                   normalized.setType(Attribute.Form.List);
                                   ArrayList<Attribute> attrs = null;
        						   if (normalized.getAttributesList() != null)
        						   {
                                      for (Attribute attr: normalized.getAttributesList())
                                      {
                                		   if (attr.getStringValue() != null
                                		           && !invalidAttributeValues.contains(attr.getStringValue().toLowerCase()))
                                		   {               					
                                			   if (attrs == null)
                                			   {
                                				   attrs = new ArrayList<Attribute>();
                                			   }
                                			   attrs.add(attr);
                                		   }
                                      }
        						   }
                                   if (attrs != null)
                                   {
                                      normalize = true;
                                   }
        					}
    				    }
    				    else if (primitive.getType() == Attribute.Form.Range)
    				    {
    				        // A Range needs a non-empty first, last and increment. Otherwise
    				        // normalize stays false and the attribute is dropped.
    				        if (!StringUtil.isEmpty(primitive.getRangeFirst()) && !StringUtil.isEmpty(primitive.getRangeLast())
    				                && !StringUtil.isEmpty(primitive.getRangeIncrement()))
    				        {
                                normalized.setType(Attribute.Form.Range);
                                normalized.setRangeFirst(primitive.getRangeFirst() == null ? null
                                            : primitive.getRangeFirst().trim());
                                normalized.setRangeLast(primitive.getRangeLast() == null ? null : primitive
                                            .getRangeLast().trim());
                                normalized.setRangeIncrement(primitive.getRangeIncrement() == null ? null
                                            : primitive.getRangeIncrement().trim());
    
                                try
                                {
    
                                    // get the range into nice values
                                    double first = MeasurementFrm
                                                .getInstance()
                                                .convertAndRound(normalized.getRangeFirst(),
                                                            primitive.getValueUnit(), normalized.getValueUnitId()).getValue();
                                    double last = MeasurementFrm
                                                .getInstance()
                                                .convertAndRound(normalized.getRangeLast(),
                                                            primitive.getValueUnit(), normalized.getValueUnitId()).getValue();
                                    double inc = MeasurementFrm
                                                .getInstance()
                                                .convertAndRound(normalized.getRangeIncrement(),
                                                            primitive.getValueUnit(), normalized.getValueUnitId()).getValue();
    
                                    // fill in the rounded numbers, one at a time, as long as the increment moves the value forward.
                                    if (inc > 0)
                                    {
                                        // The values are accumulated in BigDecimal so each one is
                                        // exactly first plus n times inc before it becomes a
                                        // double. With first 0.1, inc 0.1 and last 0.3 this yields
                                        // 0.1, 0.2, 0.3, whereas repeated double additions reach
                                        // 0.30000000000000004 and leave out 0.3. The break stops
                                        // the loop when an addition can no longer move the double
                                        // forward.
                                        BigDecimal step = BigDecimal.valueOf(inc);
                                        BigDecimal exact = BigDecimal.valueOf(first);
                                        for (double d = first; d <= last; )
                                        {
                                            NormalizedAttribute normalizedAttribute = new NormalizedAttribute();
                                            normalizedAttribute.setStringValue(Double.toString(d));
                                            normalizedAttribute.setNormalizedValue(Double.toString(d));
                                            normalized.addAttributesList(normalizedAttribute);
                                            exact = exact.add(step);
                                            double next = exact.doubleValue();
                                            if (!(next > d))
                                            {
                                                break;
                                            }
                                            d = next;
                                        }
                                    }
                                    // This is reached even when no elements were added, for
                                    // example when inc is not positive or first is greater than
                                    // last, so the range is still kept.
                                    normalize = true;
                                }
                                catch (MeasurementException e)
                                {
                                    // A range that fails to convert is logged with its raw bounds
                                    // and units. normalize stays false, so the attribute is
                                    // dropped.
                                    LOGGER.warn(new StringBuilder ("measurement exception thrown while normalizing range. First: '")
                                                                   .append(normalized.getRangeFirst()).append("'")
                                                                   .append(" Last: '").append(normalized.getRangeLast())
                                                                   .append("'")
                                                                   .append(" Increment: '").append(normalized.getRangeIncrement())
                                                                   .append("'")
                                                                   .append(" ValueUnit: '").append(primitive.getValueUnit())
                                                                   .append("'")
                                                                   .append(" ValueUnitId: '").append(normalized.getValueUnitId())
                                                                   .append("'.").toString(), e); 
                                }
                            }
    				   }
        			}
        			catch (MeasurementException e)
        			{
        			    // Any other conversion failure drops this attribute only. The loop carries
        			    // on with the next primitive.
        			    LOGGER.warn("Measurmeent exception thrown on attribute: '" + primitive.getName()
    				            + "' EntryId is: '" + entryId 
    				            + "'   Exception message is: " + e.getMessage());
        			    // don't add attribute
        			    normalize = false;
        			}
                    
                    // The metric records the normalized name for every primitive that reached this
                    // point, whether or not it was kept.
                    if (normalize)
                    {
                        item.addNormalizedAttribute(normalized);
                    }    
        			metric.addField("normalized-attribute", normalized.getName());
        			metric.record();
        		}	            
    		}
	}

	/**
	 * Returns null when there is no target unit or no value. Otherwise it converts from the
	 * original unit to unitId, rounds, and formats with Double.toString, so 3 becomes "3.0".
	 */
	private static String convertAndRound(String unitId, String originalUnit, String value) throws MeasurementException
	{
		if (StringUtil.isEmpty(unitId) || StringUtil.isEmpty(value))
			return null;
		
        double normalized = MeasurementFrm.getInstance()
		.convertAndRound(value, originalUnit, unitId).getValue();
        
        return Double.toString(normalized);
	}
	
	/**
	 * A non-empty actual value takes priority over the string value.
	 */
	private static String getValue(String stringValue, String actualValue)
	{
		if (StringUtil.isEmpty(actualValue))
		{
			return stringValue;
		}
		else
		{
			return actualValue;
		}
	}
	
}
