package com.evrinex.seek.common.taxonomy;

import com.evrinex.framework.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a cache for holding hierarchy of pruned trees. It can return either the sub-tree for any category passed in as a parameter or the 
 * breadcrumb for any category passed in as a parameter.
 *
 */
public class PrunedTaxonomyCache
{
    /**
     * This is an eagerly created singleton, and all callers share one map.
     */
    private static final PrunedTaxonomyCache INSTANCE = new PrunedTaxonomyCache();
    
    private volatile Map<String, PrunedCategory> prunedTaxonomyMap = new HashMap<String, PrunedCategory>();
    
    private PrunedTaxonomyCache()
    {
    }
    
    public static PrunedTaxonomyCache getInstance()
    {
        return INSTANCE;
    }
    
    public void setPrunedTaxonomyMap(Map<String, PrunedCategory> prunedTaxonomyMap)
    {
        // The given map is installed as it is, not copied. The previous map is left untouched, so
        // anyone still holding it keeps seeing its entries until it is no longer referenced.
        this.prunedTaxonomyMap = prunedTaxonomyMap;
    }
    
    /**
     * Returns either the full cached tree or a copy of the current category with its direct children.
     * 
     * @param taxonomyOrcategoryId to generate navigation data for.
     * @return the hierarchical representation of this category. The caller should
     * not modify the PrunedCategory object since it is in cache. This method could also return null if
     * it could not find a matching cat node.
     */
    public PrunedCategory getPrunedCategories(String taxonomyOrcategoryId, boolean withHierarchy)
    {
        return getPrunedCategories(prunedTaxonomyMap.get(taxonomyOrcategoryId), withHierarchy);
    }
    
    private PrunedCategory getPrunedCategories(PrunedCategory prunedCategory, boolean withHierarchy)
    {
       // With hierarchy, the cached node itself is returned along with its whole live subtree.
       // Without it, the method returns a copy one level deep: the node plus copies of its direct
       // children, which carry no grandchildren.
       if (prunedCategory == null || withHierarchy)
       {
           return prunedCategory;
       }
       else
       {
           PrunedCategory clonedPrunedCategory = prunedCategory.clone();
           
           if (prunedCategory.getChildren() != null && !prunedCategory.getChildren().isEmpty())
           {
               for (PrunedCategory childCategory : prunedCategory.getChildren())
               {
                  clonedPrunedCategory.addChild(childCategory.clone());
               }
           }
           
           return clonedPrunedCategory;
       }
    }
    
    /**
     * Returns the full path to the current category to the caller. This only returns the path and not hierarchy
     * under the given category.
     * 
     * @param taxonomyOrCategoryId to generate navigation data for.
     * @return returns PrunedCategory that represents a tree that goes from root to the current category. This method also returns null if 
     * taxonomyOrCategoryId does not match any category term in cache
     */
    public PrunedCategory getPathCategories(String taxonomyOrCategoryId)
    {
        PrunedCategory prunedCategory = prunedTaxonomyMap.get(taxonomyOrCategoryId);
        if (prunedCategory != null)
        {
            // The path is built bottom-up from a copy of the node, wrapped in copies of each
            // ancestor up to the root. For root→A→B, asking for B gives root'→A'→B', and each copy
            // has exactly one child.
            return getFullHierarchy(prunedCategory.getParentCategory(), prunedCategory.clone());
        }
        else
        {
            return null;
        }
    }
    
    private PrunedCategory getFullHierarchy(PrunedCategory parentPrunedCategory, PrunedCategory clonedPrunedCategory)
    {
        if (clonedPrunedCategory == null || parentPrunedCategory == null)
        {
            return clonedPrunedCategory;
        }
        else
        {
            PrunedCategory clonedParentPrunedCategory = parentPrunedCategory.clone();
            clonedParentPrunedCategory.addChild(clonedPrunedCategory);
            
            // The recursion depth equals the node's depth in the tree.
            return getFullHierarchy(parentPrunedCategory.getParentCategory(), clonedParentPrunedCategory);
        }
    }
    
    /**
     * Returns the parent of the given category together with its direct children.
     * 
     * @param categoryId to generate navigation data for.
     * @return returns a copy of the parent PrunedCategory with its direct children. This method returns null if categoryId 
     * does not match any node or the node has no parent.
     */
    public PrunedCategory getSiblingCategories(String categoryId)
    {
        PrunedCategory prunedCategory = prunedTaxonomyMap.get(categoryId);
        
        if (prunedCategory != null)
        {
            // The parent's copy includes the node itself among its children. A root node has no
            // parent, so the result is null.
            return getPrunedCategories(prunedCategory.getParentCategory(), false);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns list of canonical category terms stored for the node.
     * 
     * @param taxonomyOrcategoryId taxonomyOrcategoryId that is used to get leaf node terms below the node represented by this id.
     * @return list of terms for this node. Caller is not allowed to modify the list returned since it references the
     * global in memory cache. This method returns null if taxonomyOrcategoryId is empty or does not match any node.
     */
    public List<String> getCanonicalCategoryTerms(String taxonomyOrcategoryId)
    {
    	// An empty id returns null without a lookup.
    	if(StringUtil.isEmpty(taxonomyOrcategoryId))
    		return null;
    	
        PrunedCategory prunedCategory = prunedTaxonomyMap.get(taxonomyOrcategoryId);

        if (prunedCategory != null)
        {
            // Returns the cached list itself, not a copy.
            return prunedCategory.getCanonicalCategoryTerms();
        }
        else
        {
            return null;
        }
    }

}
