/*
 * A node of a pruned navigation tree. It carries a count of items reachable through the category,
 * the canonical category terms beneath it, a parent link and a child list. PrunedTaxonomyCache
 * walks the parent links to build breadcrumbs and the children to build subtrees. The parent and
 * the term list are transient, so Java serialization leaves them out, while children are
 * serialized.
 */
package com.evrinex.seek.common.taxonomy;

import com.evrinex.seek.common.entry.Category;

import java.util.ArrayList;
import java.util.List;

public class PrunedCategory extends Category
{
    // This is a count of how many IAEs would be retrieved by using the category.
    private int count;
    
    private transient List<String> canonicalCategoryTerms = null;

    // Fields for storing hierarchical representation of navigation map.
    private transient PrunedCategory parentCategory = null;
    
    private List<PrunedCategory> children = null;

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public List<String> getCanonicalCategoryTerms()
    {
        return canonicalCategoryTerms;
    }

    public void setCanonicalCategoryTerms(List<String> canonicalCategoryTerms)
    {
        this.canonicalCategoryTerms = canonicalCategoryTerms;
    }

    public List<PrunedCategory> getChildren()
    {
        return children;
    }

    public void setChildren(List<PrunedCategory> children)
    {
        this.children = children;
    }

    public PrunedCategory getParentCategory()
    {
        return parentCategory;
    }

    public void setParentCategory(PrunedCategory parentCategory)
    {
        this.parentCategory = parentCategory;
    }
    
    /**
     * The child list is created on the first add, so getChildren returns null until a child is
     * added.
     */
    public void addChild(PrunedCategory child)
    {
        if (children == null)
        {
            children = new ArrayList<PrunedCategory>();
        }
        children.add(child);
    }
    
    /**
     * Copies only the base Category fields and the count. Children, parent and canonical terms are
     * not copied, so the clone is a detached single node that PrunedTaxonomyCache can link into
     * new copy trees.
     */
    @Override
    public PrunedCategory clone()
    {
        PrunedCategory prunedCategory = new PrunedCategory();
        clone(prunedCategory);
        prunedCategory.count = this.count;
        return prunedCategory;
    }
}
