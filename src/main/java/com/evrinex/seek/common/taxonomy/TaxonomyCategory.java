/*
 * Holds one node of a category tree and its attributes, indexed twice: by a normalized id key and
 * by a normalized name key. Attributes added to a canonical category are pushed down to
 * descendants that lack one of the same name, so children carry their ancestors' attributes for
 * faceted search. When enabled by property, setting the id of a canonical category creates seven
 * common attributes whose ids start with that id. The class also resolves an ancestor from a
 * dotted id and keeps a running count used as cardinality.
 */
package com.evrinex.seek.common.taxonomy;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.measurement.framework.MeasurementException;
import com.evrinex.seek.common.measurement.framework.MeasurementFrm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class TaxonomyCategory extends Category 
{	
	static Logger logger  = Logger.getLogger(TaxonomyCategory.class);

	/**
	 * Both flags are read once when the class loads, so later property changes do not affect any
	 * category.
	 */
	private static boolean AddCommonAttibute = true;
	private static boolean useOwl = false;
	static
	{
    	AddCommonAttibute = PropertiesManager.getProperties().getBooleanProperty("taxonomy.add.common.attributes", true);
    	useOwl = PropertiesManager.getProperties().getBooleanProperty("taxonomy.load.owl", false);
	}

    /**
	 * Taxonomy category attributes
	 * An attribute inherited from the parent category(s) are added to the map.
	 * The note is that child attribute is not added to parent category attribute list because
	 * in trade of taxonomy, child category get all common attributes of parents and siblings to support 
	 * product faceted search
	 */
    protected HashMap<String, CanonicalAttribute> attributesById  = new HashMap<String, CanonicalAttribute>();
    protected HashMap<String, CanonicalAttribute> attributesByName  = new HashMap<String, CanonicalAttribute>();

    protected TaxonomyCategory parent = null;
	
	/**
	 * Child categories 
	 */
	protected ArrayList<TaxonomyCategory> children = new ArrayList<TaxonomyCategory>();
	
	/**
	 * Count for attribute cardinality
	 */
	private long count = 0;
	
	
	
	public TaxonomyCategory()
	{
	}
	
	public TaxonomyCategory(String id)
	{
		setId(id);
	}
	
	@Override
	public void setId(String id)
	{
		super.setId(id);
		
		// Each call adds the common attributes again under the new id; a second, different id
		// leaves the earlier entries in the id map, while the name keys are replaced. Categories
		// built with the no-argument constructor get them only once setId is called.
		if (AddCommonAttibute)
			addCommonAttributes();
	}
	
    /**
     * Returns the live map, so changes made by callers alter this category's lookups.
     */
    public HashMap<String, CanonicalAttribute> getAttributeByIdMap()
    {
    	return attributesById;
    }
    
    public HashMap<String, CanonicalAttribute> getAttribyteByNameMap()
    {
    	return attributesByName;
    }
    
	/**
	 * Adds the attributes shared by every canonical category
	 */
	private void addCommonAttributes()
	{
		// Only canonical categories get common attributes; other subclasses get none.
		if (this instanceof CanonicalCategory)
		{
			CanonicalAttribute attr = null;
			String id = getId();
			// With OWL loading on, the first "C_" in the id becomes "A_", so an id like C_12
			// yields attribute ids like A_12@LEED Credits.
			if (useOwl && id != null)
				id = id.replaceFirst("C_", "A_");
			
			/**
			 * LEED Credits
			 */
			attr = new CanonicalAttribute();
			attr.setCategory(this);
			attr.setFilter(true);
			attr.setName("LEED Credits");
			// The id is the category id, '@' and the name; addAttribute takes the name key from
			// the text after '@'. A null category id gives the prefix "null".
			attr.setId(id + "@" + attr.getName());
			addAttribute(attr);
			
			/**
			 * ADA COMPLIANT
			 */
			attr = new CanonicalAttribute();
			attr.setCategory(this);
			attr.setFilter(false);
			attr.setName("ADA Compliant");
			attr.setId(id + "@" + attr.getName());
			addAttribute(attr);			

			/**
			 * % POST CONSUMER MATERIAL
			 */
			attr = new CanonicalAttribute();
			attr.setCategory(this);
			attr.setFilter(false);
			attr.setName("Percentage Post-Consumer Material");
			attr.setId(id + "@" + attr.getName());
			addAttribute(attr);	
			
			/**
			 * SPECIAL DISPOSAL
			 */
			attr = new CanonicalAttribute();
			attr.setCategory(this);
			attr.setFilter(false);
			attr.setName("Requires Special Disposal");
			attr.setId(id + "@" + attr.getName());
			addAttribute(attr);			
					
			/**
			 * SHIPPING WEIGHT
			 */
			attr = new CanonicalAttribute();
			attr.setCategory(this);
			attr.setFilter(false);
			attr.setName("Shipping Weight");
			attr.setMeasurement("weight");
			// A missing unit only logs a warning; the attribute is still added, without a
			// normalized unit.
			try
			{
				attr.setNormalizedUnit(MeasurementFrm.getInstance().getUnitFromMeasurement(attr.getMeasurement()));
			}
			catch (MeasurementException e)
			{
				//if the unit referred by the unitId can not be found, just ignore.
				logger.warn("unit cannot be found for measurementId: '"+attr.getMeasurement()+"'.",e);
			}
			attr.setId(id + "@" + attr.getName());
			addAttribute(attr);			
			
			/**
			 * INDUSTY STANDARD
			 */
			attr = new CanonicalAttribute();
			attr.setCategory(this);
			attr.setFilter(true);
			attr.setName("Industry Standards");
			attr.setId(id + "@" + attr.getName());
			addAttribute(attr);			

			/**
			 * MANUFACTURER PRODUCT LINE
			 */
			attr = new CanonicalAttribute();
			attr.setCategory(this);
			attr.setFilter(true);
			attr.setName("Manufacturer Product Line");
			attr.setId(id + "@" + attr.getName());
			addAttribute(attr);				
		}
	}

	public TaxonomyCategory getParent()
	{
		return parent;
	}

	public void setParent(TaxonomyCategory parent)
	{
		this.parent = parent;
	}

	@Deprecated
    protected static String convertName2Key(String name)
    {
    	// Example: "Wood/Metal Finish" loses its whitespace to give "Wood/MetalFinish", the slash
    	// becomes "or", underscores are removed, and lowercasing gives "woodormetalfinish".
    	String temp = name.replaceAll("\\s", "").replace("/", "or");
    	return temp.replace("_", "").toLowerCase();
    }
    
   	@Deprecated
	protected static String convertId2Key(String id)
    {
    	// Gives the same key as convertName2Key for the same text, because lowercasing first does
    	// not change the result; a null id throws.
    	String attId = id.toLowerCase();
    	attId = attId.replaceAll("\\s", "").replace("/", "or");
    	attId = attId.replace("_", "");
    	return attId;
    }

	protected static String splitNameFromId(String id) {
		// Without '@', indexOf returns -1 and the whole string is returned.
		int i = id.indexOf('@');
		return id.substring(i + 1, id.length());
	}

    public CanonicalAttribute getAttributeById(String id)
    {
    	if (id == null)
    		return null;
    	// Example: "C_Doors@Shipping Weight" becomes the key "cdoors@shippingweight", which
    	// matches the key addAttribute stored.
    	return attributesById.get(convertId2Key(id));
    }
    
    public CanonicalAttribute getAttributeByName(String name)
    {
    	if (name ==  null)
    		return null;
    	// Name lookup also finds aliases registered through addVariation, because they share this
    	// map.
    	return attributesByName.get(convertName2Key(name));
    }
        
    public Collection<CanonicalAttribute> getAttributes()
    {
    	// Values come from the name map, so an attribute with variations appears once for each of
    	// its keys.
    	return attributesByName.values();
    }

    public Collection<String> getAttributeNames()
    {
    	ArrayList<String> names = new ArrayList<String>();
    	for (CanonicalAttribute att : attributesByName.values())
    	{
    		String name = att.getName();
    		if (name != null)
    			names.add(name);
    	}
    	return names;
    }
    
    public void addAttribute(CanonicalAttribute attribute)
    {    
		// The attribute id must be non-null. The name key is the part of the normalized id after
		// '@': "cdoors@shippingweight" gives "shippingweight", which equals
		// convertName2Key("Shipping Weight").
		String attId = convertId2Key(attribute.getId());
		attributesById.put(attId, attribute);
		attributesByName.put(splitNameFromId(attId), attribute);
    	// Only canonical categories push attributes down. A child attached later through addChild
    	// does not receive attributes that were added before it.
    	if (this instanceof CanonicalCategory)
    		inheritAttribute(children, attribute);
    }
    
    private void inheritAttribute(ArrayList<TaxonomyCategory> children, CanonicalAttribute attribute)
    {
    	if (children == null || children.isEmpty())
    		return;
    	
    	for (TaxonomyCategory child : children)
    	{
    		CanonicalAttribute attr = child.getAttributeByName(attribute.getName());
    		// A child that already has an attribute of that name keeps it, and its subtree is not
    		// visited from here, so a nearer definition is not overwritten by the ancestor's.
    		if (attr == null)
    		{
        		child.addAttribute(attribute);
        		inheritAttribute(child.getChildren(), attribute);
    		}    		
    	}
    }
    
    public ArrayList<TaxonomyCategory> getChildren()
    {
    	return children;
    }
    
    public String getChildrenAsXML()
    {
    	StringBuilder sb = new StringBuilder();
		
    	// Writes one self-closing element per direct child, in insertion order, with id and label
    	// appended as they are.
    	for (TaxonomyCategory child : children)
    	{
    		sb.append("<category id='");
    		sb.append(child.getId());
    		sb.append("' label='");
    		sb.append(child.getLabel());
    		sb.append("' />\n");
    	}    		
        
        return sb.toString();
    }
    
    public void addChild(TaxonomyCategory category)
    {
    	children.add(category);
    }
        
    public void addVariation(String name, CanonicalAttribute attribute)
    {
    	// Adds only a name alias; the id map and the children are not touched.
    	attributesByName.put(convertName2Key(name), attribute);
    }
    
    /**
     * Get parent category
     * parent categories may not be the immediate one but the one before the last category part
     * @param taxonomy
     * @param id
     * @return the nearest ancestor category found in the taxonomy, or null
     */
    public TaxonomyCategory getParent(Taxonomy taxonomy, String id)
    {
    	if (taxonomy == null || id == null)
    		return null;
    	
    	TaxonomyCategory parent = null;
    	
    	// Example: "a.b.c" tries "a.b", then "a"; a prefix with no dot, or one with only a leading
    	// dot, ends the search with null. The category's own parent field is not used.
    	int i = id.lastIndexOf('.');
    	if (i > 0)
    	{
    		String parentId = id.substring(0,i);
    		parent = taxonomy.getCategoryById(parentId);
    		
    		if (parent == null)
    			parent = getParent(taxonomy, parentId);
    	}
    	
    	return parent;
    }

	public void resetCount()
	{
		count = 0;
	}
	
	public void addCount()
	{
		count++;
	}
	
	public void addCount(long n)
	{
		count += n;
	}
	
	public void setCount(long n)
	{
		count = n;
	}
	
	public long getCount()
	{
		return count;
	}
	
	/**
	 * Loads the canonical taxonomy through the cache and prints the attribute names of one
	 * category, as a manual check.
	 */
	public static void main(String[] argv)
	{
		try
		{
			Initializer.init();
			CanonicalTaxonomy canTax = TaxonomyCache.getInstance().getCanonicalTaxonomy();
			CanonicalCategory canCat = (CanonicalCategory) canTax.getCategoryByTerm("Doors and Frames.Detention Doors and Frames");
			for (String name : canCat.getAttributeNames())
			{
				System.out.println(name);
			}
				
		}
		catch (Exception e)
		{
			
		}
	}
}
