/*
 * Taxonomy keeps a tree of categories under one root, with lookup maps keyed by lowercase id,
 * lowercase term and normalized label. It also maps attribute name variations to canonical
 * attributes and tracks which measurement units each attribute name uses. addCategory indexes a
 * category and, if it has no parent yet, attaches it under a resolved parent or the root.
 * addVariation registers a name on the attribute's category, copies it down the subtree, and
 * records it globally so getMeasurements can merge a variation's units with those of its canonical
 * attribute.
 */
package com.evrinex.seek.common.taxonomy;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.taxonomy.util.AttributeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class Taxonomy
{
    static Logger logger = Logger.getLogger(Taxonomy.class);
    /**
     * Matches any character that is not a Unicode letter or an ASCII digit, so "Hard-Drive 2" is
     * stripped to "HardDrive2" before lowercasing.
     */
    static final String LabelReplacer = "[^\\p{L}0-9]";
    
    private String id = "";
    private String description = "";
    private boolean isPublic = true;
    private TaxonomyCategory root;
    
    private HashMap<String, TaxonomyCategory> categoriesById = new HashMap<String, TaxonomyCategory>();
    private HashMap<String, TaxonomyCategory> categoriesByTerm = new HashMap<String, TaxonomyCategory>();
    /**
     * Keys are labels with LabelReplacer characters removed and then lowercased, matching
     * getCategoryByLabel.
     */
    protected HashMap<String, TaxonomyCategory> categoriesByLabel = new HashMap<String, TaxonomyCategory>();
    
    /**
     * Keys are variation names passed through AttributeUtil.convertString2Key; values are the
     * canonical attributes they stand for.
     */
    protected Map<String, CanonicalAttribute> attributeVariations = new HashMap<String, CanonicalAttribute>();
    /**
     * Each converted attribute name maps to the set of measurement strings seen for it; duplicates
     * collapse in the set.
     */
    protected Map<String, Set> attributeNameMeasurements = new HashMap<String, Set>();
    

    public Taxonomy(){
        root = new TaxonomyCategory("root");
    }
    public Taxonomy(String id, String description){
        // The root category is created with the taxonomy id as its own id.
        root = new TaxonomyCategory(id);
        this.id = id;
        this.description = description;
    }

    public String getId(){
        // setId changes only the field, so the root's id is brought back in line here on each
        // read.
        root.setId(id);
        return id;
    }
    
    public void setId(String id){
        this.id = id;
    }
    
    public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public boolean isPublic() {
		return isPublic;
	}
	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}
	
	public void addCategory(TaxonomyCategory category){
        // A later category with the same id, term or label replaces the earlier map entry; a null
        // id throws on toLowerCase.
        categoriesById.put(category.getId().toLowerCase(), category);
        if(category.getTerm() != null){
            categoriesByTerm.put(category.getTerm().toLowerCase(), category);
        }
        
        if(category.getLabel() != null){
            String temp = category.getLabel().replaceAll(LabelReplacer, "");
            categoriesByLabel.put(temp.toLowerCase(), category);
        }
        
        //find its parent, and add it under parent category
        if(category.getParent() == null){
            // Only categories without a parent are linked into the tree; when no parent is
            // resolved, the root becomes the parent.
            TaxonomyCategory parent = category.getParent(this, category.getId());
            if(parent == null)
                parent = getRootCategory();
            
            category.setParent(parent);
            parent.addChild(category);
        }
    }
    
	public void addRange(CanonicalAttribute attribute, AttributeRange range)
	{
        attribute.addRange(range);
    }
    
    public void addAttribute(CanonicalAttribute attribute){
        // A null attribute is ignored, and only its measurement is recorded; no variation is
        // added.
        if(attribute != null)
            addMeasurementAttribute(AttributeUtil.convertString2Key(attribute.getName()), attribute.getMeasurement());
    }
	public HashMap<String, AttributeRange> getRanges(String id)
	{
	    return null;
    }
    
	public AttributeRange getRange(String id, String name)
	{
	    return null;
	}
    
	
    public void addVariation(HashMap<String, CanonicalAttribute> attributes, String attributeId, String name)
	{
        // An unknown attributeId logs a warning and returns without changing any map or category.
        CanonicalAttribute attribute = attributes.get(attributeId);
        if(attribute == null){
            logger.warn("can't get attribute for attribute id '" + attributeId + "'.");
            return;
        }
        
        TaxonomyCategory category = attribute.getCategory();
        category.addVariation(name, attribute);
        
        //add variation to all children which not have own variation
        inheritVariation(category.getChildren(), attribute, name);
        
        attributeVariations.put(AttributeUtil.convertString2Key(name), attribute);
        addMeasurementAttribute(AttributeUtil.convertString2Key(attribute.getName()), attribute.getMeasurement());
    }
    
    private void addMeasurementAttribute(String name, String measurement){
        // A name or measurement that StringUtil treats as empty is not recorded.
        if(StringUtil.isEmpty(name) || StringUtil.isEmpty(measurement))
            return;
        name = AttributeUtil.convertString2Key(name);
        Set measurements = attributeNameMeasurements.get(name);
        if(measurements == null)
            measurements = new HashSet();
        
        measurements.add(measurement);
        
        // The put is needed when the set was newly created; for an existing set it re-stores the
        // same entry.
        attributeNameMeasurements.put(name, measurements);
    }
    
    private void inheritVariation(ArrayList<TaxonomyCategory> children, CanonicalAttribute attribute, String name){
        if(children == null || children.isEmpty())
            return;
        for(TaxonomyCategory child: children){
            // A child that already has an attribute under this name keeps it, and its whole
            // subtree is skipped, so overrides shield their descendants.
            if(child.getAttributeByName(name) == null){
                child.addVariation(name, attribute);
                inheritVariation(child.getChildren(), attribute, name);
            }    
        }
    }
    
    public TaxonomyCategory getCategoryById(String id)
	{
	    return getCategoryById(id, false);
    }
    
    public TaxonomyCategory getCategoryByIdWithIncrement(String id)
	{
        return getCategoryById(id, true);
    }
    
    private TaxonomyCategory getCategoryById(String id, boolean increment)
	{
	    if(id == null)
            return null;
        TaxonomyCategory category = categoriesById.get(id.toLowerCase());
        // Only the increment variant bumps the hit count, and only when the id is found.
        if(category != null && increment){
            category.addCount();
        }
        return category;
    }
    
    public TaxonomyCategory getCategoryByTerm(String term) {
    	if(term == null)
    		return null;
    	TaxonomyCategory category = categoriesByTerm.get(term.toLowerCase());
        // Unlike getCategoryById, every successful term lookup increments the count.
        if(category != null )
            category.addCount();
        return category;
    }
    
    public TaxonomyCategory getCategoryByLabel(String label){
        if(label == null)
            return null;
            
        String temp = label.replaceAll(LabelReplacer, "");
        // Label lookups never change the count.
        return categoriesByLabel.get(temp.toLowerCase());
    }
    
    
    public Collection<TaxonomyCategory> getCategories(){//get all categories
        // Returns the HashMap's live values view, so later addCategory calls show up in it.
        return  categoriesById.values();
    }
    
    public TaxonomyCategory getRootCategory(){
        return root;
    }
    
    public void printHierarchy(){
        TaxonomyCategory root = this.getRootCategory();
        printHierarchy(root, null);
    }
    
    public void printHierarchy(TaxonomyCategory category, String padding){
        if(category == null)
            return;
        
        String indent = "";
        if(padding != null)
            indent = padding;
    
        // Only the children are printed, never the category passed in; each deeper level adds two
        // spaces of indent.
        for(TaxonomyCategory child : category.getChildren()){
            System.out.printf("%1$scount=%2$s, id=%3$s, term=%4$s,label=%5$s\n", indent, child.getCount(), child.getId(), child.getTerm(), child.getLabel());
            printHierarchy(child, indent + "  ");
        }
    }
    
    public Set getMeasurements(String attributeName){
        if(StringUtil.isEmpty(attributeName))
            return null;
        
        attributeName = AttributeUtil.convertString2Key(attributeName);
        
        // Example: if "screen size" is a variation of canonical "display size", which has {"in"},
        // and the variation has no units of its own, the canonical set is returned. If both have
        // units, a new union set is built. Otherwise the stored set itself is returned, or null
        // when neither name has any units.
        Set measurements = attributeNameMeasurements.get(attributeName);
        
        Set canonicalMeasurements = null;
        CanonicalAttribute attribute = attributeVariations.get(attributeName);
        if(attribute != null){
            canonicalMeasurements = attributeNameMeasurements.get(AttributeUtil.convertString2Key(attribute.getName()));
            
        }
        
        if(measurements != null && !measurements.isEmpty() && canonicalMeasurements != null && !canonicalMeasurements.isEmpty()){
            Set result = new HashSet();
            result.addAll(measurements);
            result.addAll(canonicalMeasurements);
            return result;
        }
        else if(measurements != null && !measurements.isEmpty())
            return measurements;
        return canonicalMeasurements;
    }
    
}
