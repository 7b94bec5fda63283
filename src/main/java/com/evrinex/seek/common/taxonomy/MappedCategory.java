/*
 * Represents a category of a source taxonomy that points to one canonical category and holds the
 * attributes mapped onto it. Canonical attributes go into the inherited attributesById map and
 * normalized attributes into definedAttributes. Both maps are keyed by convertId2Key of the
 * attribute id, lowercased, so every lookup must build its key the same way. The canonical
 * category must be set before getDefinedAttribute or getNormalizedAttribute can return anything.
 * The setter and adder that take string ids resolve them through the canonical taxonomy held by
 * TaxonomyCache.
 */
package com.evrinex.seek.common.taxonomy;

import com.evrinex.seek.common.entry.NormalizedAttribute;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class MappedCategory extends TaxonomyCategory
{
	static Logger logger = Logger.getLogger(TaxonomyCategory.class);
	
	private CanonicalCategory canonicalCategory;
    /**
     * Filled by addNormalizedAttribute and read by both attribute getters below.
     * getDefinedAttributes hands out this live map, not a copy.
     */
    private HashMap<String, NormalizedAttribute> definedAttributes = new HashMap<String, NormalizedAttribute>();
    
	/**
	 * Starts at 0. Normalizer compares it against CategoryScoringFilter score values to decide
	 * whether this mapping's attributes are applied.
	 */
	private int score = 0; 
	
	public CanonicalCategory getCanonicalCategory()
	{
    	return canonicalCategory;
    }

	public void setCanonicalCategory(CanonicalCategory canonicalCategory)
	{
    	this.canonicalCategory = canonicalCategory;
    }
	
	/**
	 * The id is lowercased before the lookup. Whatever the lookup returns replaces the current
	 * canonical category, with no check.
	 */
	public void setCanonicalCategory(String id) throws TaxonomyException
	{
        CanonicalTaxonomy canonicalTaxonomy = TaxonomyCache.getInstance().getCanonicalTaxonomy();
	    canonicalCategory = (CanonicalCategory)canonicalTaxonomy.getCategoryById(id.toLowerCase());
	}

	/**
	 * add the canonical attribute defined by its unique id (in the format: categoryId@name)
	 */
	public void addCanonicalAttribute(String id) throws TaxonomyException
	{
        CanonicalTaxonomy canonicalTaxonomy = TaxonomyCache.getInstance().getCanonicalTaxonomy();
		// The category id is everything before the last '@', so "a@b@width" gives "a@b". An id
		// with no '@' makes lastIndexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		String categoryid = id.substring(0, id.lastIndexOf('@'));
        CanonicalCategory category = (CanonicalCategory)canonicalTaxonomy.getCategoryById(categoryid.toLowerCase());	
        if (category == null)
        {
        	logger.warn("Unable to find canonical category " + categoryid);
        	return;
        }
        
    	// The same lowercased key is used both to find the attribute in the canonical category and
    	// to store it here. If the category or the attribute is not found, a warning is logged and
    	// the map stays unchanged.
    	String temp = convertId2Key(id);
        CanonicalAttribute attribute = category.getCanonicalAttributeById(temp.toLowerCase());
    	if (attribute == null)
    	{
    		logger.warn("Unable to find the canonical attribute " + id);
    		return;
    	}
        this.attributesById.put(temp.toLowerCase(), attribute);
	}

    /**
     * No lookup is made. The attribute is stored under the usual key form and replaces any
     * attribute already held under that key.
     */
    public void addCanonicalAttribute(CanonicalAttribute attribute)
    {
    	String temp = convertId2Key(attribute.getId());
        this.attributesById.put(temp.toLowerCase(), attribute);
    }

    /**
     * A later attribute whose id converts to the same key replaces the earlier one.
     */
    public void addNormalizedAttribute(NormalizedAttribute attribute)
    {
    	String temp = convertId2Key(attribute.getId());
        this.definedAttributes.put(temp.toLowerCase(), attribute);
    }
    
    public HashMap<String, NormalizedAttribute> getDefinedAttributes()
    {
    	return definedAttributes;
    }

    /**
     * Gets the defined attribute for the specified name in the canonical category
     */
    public NormalizedAttribute getDefinedAttribute(String name)
    {
    	// Returns null when the name is null, no canonical category with an id is set, the name is
    	// not an attribute of the canonical category, or no normalized attribute is defined for
    	// it.
    	if (name == null || canonicalCategory == null || canonicalCategory.getId() == null)
    		return null;
    	
    	// get the canonical attribute 
    	if (canonicalCategory.getAttributeByName(name) == null)
    		return null;
    	
    	// now get the normalized attribute
        CanonicalAttribute attribute = canonicalCategory.getAttributeByName(name);
    	String id = convertId2Key(attribute.getId());
    	
        return definedAttributes.get(id.toLowerCase());
    }

    /**
     * Gets the normalized attribute for the specified name in the canonical category, but returns empty normalized
     * attribute if no defined normalized attribute found
     */
    public NormalizedAttribute getNormalizedAttribute(String name)
    {
    	// Unlike getDefinedAttribute, this returns a clone of the defined attribute, so changes
    	// made by the caller never reach the stored one. When nothing is defined, it builds a
    	// fresh attribute with the canonical id and name, plus the normalized unit id if the
    	// canonical attribute has a unit.
    	if (name == null || canonicalCategory == null || canonicalCategory.getId() == null)
    		return null;
    	
    	// get the canonical attribute 
    	if (canonicalCategory.getAttributeByName(name) == null)
    		return null;
    		
    	// now get the normalized attribute
        CanonicalAttribute attribute = canonicalCategory.getAttributeByName(name);
    	String id = convertId2Key(attribute.getId());
    	
        NormalizedAttribute normalizedAttribute = definedAttributes.get(id.toLowerCase());
        if (normalizedAttribute != null)
        {
            return normalizedAttribute.clone();
        }
        
    	normalizedAttribute = new NormalizedAttribute();
        normalizedAttribute.setId(attribute.getId());
        normalizedAttribute.setName(attribute.getName());
        if (attribute.getNormalizedUnit() != null)
        {
        	normalizedAttribute.setValueUnitId(attribute.getNormalizedUnit().getId());
        }
        
        return normalizedAttribute;
    }

    /**
     * Gets the score of how well this mapped category relates to the canonical.
     */
	public int getScore()
	{
    	return score;
    }

	public void setScore(int score)
	{
    	this.score = score;
    }
}
