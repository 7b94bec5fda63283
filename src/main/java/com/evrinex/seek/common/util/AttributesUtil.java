/*
 * Formats catalogue entry attributes for display and indexing. getAttributes turns an entry's
 * item, or each of a family's parts, into a map of cleaned attribute names to display strings,
 * keyed by a running number from "1". getValue joins a normalized attribute's values with the
 * configured separator, converting values with a unit to indexed form. isFilterOn walks the cached
 * canonical taxonomy to read an attribute's filter flag.
 */
package com.evrinex.seek.common.util;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Attribute;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Family;
import com.evrinex.seek.common.entry.Item;
import com.evrinex.seek.common.entry.NormalizedAttribute;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.entry.PrimitiveAttribute;
import com.evrinex.seek.common.formatting.FormatException;
import com.evrinex.seek.common.formatting.UnitFormatter;
import com.evrinex.seek.common.taxonomy.CanonicalAttribute;
import com.evrinex.seek.common.taxonomy.CanonicalTaxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class AttributesUtil
{
    /**
     * Appended after every value by getValue; "|" when the property is not set.
     */
    private static String FIELD_SEPARATOR = PropertiesManager.getProperties().getProperty("com.evrinex.seek.value.separator", "|");
    private static final Logger LOGGER = Logger.getLogger(AttributesUtil.class);
    private static final String AT = "@";
    
    public static String rectifyAttributeName(final String attribName) 
    {
        if (StringUtil.isEmpty(attribName)) 
        {
            return attribName;
        }
        String correctedName = null;
        correctedName = attribName;
        // The replacement is case-sensitive and hits only "OR" standing as a whole
        // underscore-separated word. For example, "COLOR_OR_CODE" becomes "COLOR / CODE".
        correctedName = correctedName.replaceAll("(?<![^_])OR(?![^_])", "/");
        // Must run after the OR replacement, whose lookarounds rely on the underscores still being
        // there.
        correctedName = correctedName.replace("_", " ");
        return correctedName;
    }

    public static TreeMap<String, TreeMap<String, String>> getAttributes(Entry entry) 
    {
        // Counts only non-empty attribute maps, so keys run "1", "2", ... with no gaps even when
        // some parts have no attributes.
        int keyCtr = 1;
        TreeMap<String, TreeMap<String, String>> navigableMap = new TreeMap<String, TreeMap<String, String>>();
        
        if (entry == null || entry.getItem() == null) 
        {
            return navigableMap; 
        }
        
        if (entry.getItem() instanceof Family) 
        {
            Collection<Part> parts = ((Family) entry.getItem()).getParts();
            
            //Might contain only item level attributes, no part.
            if (parts == null) 
            {
                // A family without parts falls back to its own item-level attributes.
                TreeMap<String, String> sortableMap = getAttributes(entry.getItem());
                
                if (!sortableMap.isEmpty()) 
                {
                    String navLink = Integer.toString(keyCtr);
                    navigableMap.put(navLink, sortableMap);
                    keyCtr++;
                }
            } 
            else 
            {
                // Item-level attributes of a family with parts are not included; each part gets
                // its own numbered map.
                for (Part part: parts) 
                {
                    TreeMap<String, String> sortableMap = getAttributes(part);
                    
                    if (!sortableMap.isEmpty()) 
                    {
                        String navLink = Integer.toString(keyCtr);
                        navigableMap.put(navLink, sortableMap);
                        keyCtr++;
                    }
                }
            }
        } 
        else 
        {
            // A non-family item yields at most one map, under key "1".
            TreeMap<String, String> sortableMap = getAttributes(entry.getItem());
            
            if (!sortableMap.isEmpty()) 
            {
                String navLink = Integer.toString(keyCtr);
                navigableMap.put(navLink, sortableMap);
                keyCtr++;
            }
        }
        
        return navigableMap;
    }
    
    private static TreeMap<String, String> getAttributes(Item item) 
    {
        TreeMap<String, String> sortableMap = new TreeMap<String, String>();
        
        if (item != null) 
        {
            Collection<NormalizedAttribute> norms = item.getNormalizedAttributes();
            Collection<PrimitiveAttribute> prims = item.getPrimitiveAttributes();

            if (norms != null && !norms.isEmpty()) 
            {
                Iterator<NormalizedAttribute> itr = norms.iterator();
                
                while (itr.hasNext()) 
                {
                    NormalizedAttribute norm = itr.next();
                    String value = getAttributeValue(norm);
                    // Underscores become two spaces here, e.g. "MAX_LOAD" shows as "MAX  LOAD",
                    // and the TreeMap orders entries by that cleaned name.
                    sortableMap.put(norm.getName().replace("_", "  "), value);
                }
            }
            
            if (prims != null && !prims.isEmpty()) 
            {
                Iterator<PrimitiveAttribute> itr = prims.iterator();
                
                while (itr.hasNext()) 
                {
                    PrimitiveAttribute prim = itr.next();
                    String value = getAttributeValue(prim);
                    // Primitive attributes are added after normalized ones, so a primitive with
                    // the same cleaned name replaces the normalized value.
                    sortableMap.put(prim.getName().replace("_", "  "), value);
                }
            }
        }
        
        return sortableMap;
    }

    private static String getAttributeValue(Attribute attr) 
    {
        String value = "";

        // Precedence: string value, then numeric value, then the joined sub-attribute list, then a
        // range; "" if none apply.
        if (attr.getStringValue() != null) 
        {
            return attr.getStringValue();
        } 
        else if (attr.isNumeric()) 
        {
            // Double.toString renders whole numbers with a fraction, e.g. 5 becomes "5.0".
            return Double.toString(attr.getNumericValue());
        }
        
        if (attr.getAttributesList() != null) 
        {
            StringBuilder sb = new StringBuilder();
            
            // Sub-values are trimmed and joined with ", ", e.g. " red " and "blue" give "red,
            // blue". Sub-attributes without a string value add no text of their own.
            for (Attribute alist : attr.getAttributesList()) 
            {
                if (sb.length() != 0) 
                {
                    sb.append(", ");
                }
                
                if (!StringUtil.isEmpty(alist.getStringValue())) 
                {
                    sb.append(alist.getStringValue().trim());
                }
            }
            
            return sb.toString();
        } 
        
        if (!StringUtil.isEmpty(attr.getRangeFirst())) 
        {
            // A range is shown as first-last, e.g. "10-20".
            return attr.getRangeFirst() + "-" + attr.getRangeLast();
        }
        
        return value;
    }
    
    /**
     * Returns the values of the provided attribute, each followed by the field
     * separator. Values of an attribute with a unit are converted to indexed values.
     * 
     * @param attribute the attribute to read
     * @return the joined values, or an empty string if there are none or a value can't be formatted
     */
    public static String getValue(NormalizedAttribute attribute)
    {

        String value = "";
        String[] values = attribute.getValues();

        if (values == null || values.length == 0)
            return "";

        StringBuilder sb = new StringBuilder();

        // Every value, including the last, is followed by the separator, e.g. "a" and " b " give
        // "a|b|" with the default separator.
        for (int i=0;i<values.length;i++)
        {
            
            // skip units for non numeric attributes
            if (attribute.getValueUnitId() == null)
            {
                // Without a unit id the value is kept as trimmed text, without conversion.
                sb.append(values[i].trim() + FIELD_SEPARATOR);
                continue;
            }
            
            try 
            {
                String v = UnitFormatter.toIndexedValue(values[i].trim(), attribute.getValueUnitId());
                sb.append(v);
                sb.append(FIELD_SEPARATOR);
            } 
            catch (FormatException e) 
            {
                LOGGER.error("failed to format and store value: " + values[i]);
                
                // discard attribute.
                return "";
            }
            
        }
        
        value = sb.toString();
        return value;
    }
    
    /**
     * Returns true if filter is needed for the attribute. Defaults to true when
     * the attribute can't be found in the canonical taxonomy.
     * 
     * @param attribName the attribute name
     * @param canonicalCateogyId the canonical category id
     * @return whether the attribute is filtered
     */
    public static boolean isFilterOn(String attribName, String canonicalCateogyId)
    {
        // Any missing piece along the lookup (name, category id, taxonomy, category or attribute)
        // yields true, so unknown attributes stay filterable.
        if (StringUtil.isEmpty(attribName) || StringUtil.isEmpty(canonicalCateogyId))
            return true;
        
        CanonicalTaxonomy cantax = TaxonomyCache.getInstance().getCanonicalTaxonomy();
        if (cantax == null)
            return true;
        
        TaxonomyCategory cat = cantax.getCategoryById(canonicalCateogyId);
        
        if (cat == null)
            return true;
        
        CanonicalAttribute ca =  cat.getAttributeByName(attribName);
        
        if (ca == null)
            return true;
        
        // Only an attribute found in the canonical category can turn filtering off.
        return ca.isFilterOn();
    }
    
}
