/*
 * Converts an entry's normalized and primitive attributes into index Part objects, one for the
 * item and one for each part of a Family item. format resolves the entry's taxonomy category
 * first. It then builds each Part through siftThroughPartAttributes, which fills one attribute
 * list in order: normalized attributes, then any parent item attributes, then primitive attributes
 * not already covered. Normalized attributes are named and labelled from the canonical taxonomy,
 * and numeric ones are binned into its ranges. The two public get*Value methods flatten a single
 * attribute to one display string, using the same Single, List and Range cases.
 */
package com.evrinex.search.indexer;

import com.evrinex.search.common.index.Attribute;
import com.evrinex.search.common.index.Part;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Family;
import com.evrinex.seek.common.entry.NormalizedAttribute;
import com.evrinex.seek.common.entry.PrimitiveAttribute;
import com.evrinex.seek.common.taxonomy.AttributeRange;
import com.evrinex.seek.common.taxonomy.CanonicalAttribute;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds no state; every method is static and works only on its arguments and the shared
 * TaxonomyCache.
 */
public class AttributeFormatter {

    private static final Logger LOGGER = Logger.getLogger(AttributeFormatter.class);

    /**
     * Returns null when no category of the entry resolves in the canonical taxonomy. Otherwise it
     * returns a list, which is empty when neither the item nor any part carries attributes. The
     * item Part, when built, comes first and is passed as parent to every part, so each family
     * part also lists the item's attributes.
     */
    public static Collection<Part> format(Entry ent) {
        TaxonomyCategory category = _getTaxonomyCategory(ent);
        if (category == null)
            return null;
        ArrayList<Part> xmlParts = new ArrayList<Part>();
        Collection<NormalizedAttribute> normalized = ent.getItem().getNormalizedAttributes();
        Collection<PrimitiveAttribute> primitives = ent.getItem().getPrimitiveAttributes();
        // Stays null when the item has neither attribute collection; the parts are then built with
        // no parent attributes.
        Part xmlItem = null;
        if(normalized != null || primitives != null) {
            xmlItem = siftThroughPartAttributes(category, normalized, primitives, null);
            xmlParts.add(xmlItem);
        }
        if(ent.getItem() instanceof Family) {
            Collection<com.evrinex.seek.common.entry.Part> parts = ((Family)ent.getItem()).getParts();
            if(parts != null) {
                for(com.evrinex.seek.common.entry.Part pt : parts) {
                    normalized = pt.getNormalizedAttributes();
                    primitives = pt.getPrimitiveAttributes();
                    if(normalized != null || primitives != null) {
                        Part xmlPart = siftThroughPartAttributes(category, normalized, primitives, xmlItem);
                        // A part without a type is indexed with an empty type string rather than
                        // null.
                        xmlPart.type = (pt.getType() == null) ? "" : pt.getType();
                        xmlParts.add(xmlPart);
                    }
                }
            }
        }
        return xmlParts;
    }

    /**
     * Walks the categories in the map's iteration order and returns the first one that has both an
     * id and a label and whose id the canonical taxonomy knows; categories missing either are
     * skipped without a lookup. Returns null for a null map or when nothing matches.
     */
    private static TaxonomyCategory _getTaxonomyCategory(Entry ent) {
        Map<String, Category> cats = ent.getCategories();
        TaxonomyCategory category = null;
        if(cats == null || cats.values() == null)
            return category;
        for(Category cat : cats.values()) {
            if(cat.getId() != null && cat.getLabel() != null) {
                category = TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(cat.getId());
                if(category != null)
                    break;
            }
        }
        return category;
    }

    /**
     * parentPart is null for the item itself and is the item Part for each family part. category
     * must be non-null, which format ensures before calling.
     */
    private static Part siftThroughPartAttributes(TaxonomyCategory category, Collection<NormalizedAttribute> normalized, Collection<PrimitiveAttribute> primitives, Part parentPart) {
        Part xmlPart = new Part();
        ArrayList<Attribute> xmlPartAttribs = new ArrayList<Attribute>();
        // runs without normalized attributes too, since it also adds the parent item's attributes
        siftThroughNormalizedPartAttributes(xmlPart, xmlPartAttribs, category, normalized != null ? normalized : Collections.<NormalizedAttribute>emptyList(), parentPart);
        if(primitives != null)
        {
            // primitive attributes already covered by a normalized one are skipped
            HashSet<String> normalizedNames = new HashSet<String>();
            // Names are compared lower-cased on both sides, so a primitive "Color" is dropped when
            // a normalized "color" exists.
            if(normalized != null)
            {
                for(NormalizedAttribute attr : normalized)
                    normalizedNames.add(attr.getName().toLowerCase());

            }
            for(PrimitiveAttribute attribute : primitives)
            {
                Attribute xmlPartAttrib = null;
                // Primitive field names are only lower-cased, whereas normalized ones take the
                // canonical name with spaces turned to underscores.
                String fieldName = attribute.getName().toLowerCase();
                if(normalizedNames.contains(fieldName))
                    continue;
                // A null form is treated the same as Single.
                if(attribute.getType() == com.evrinex.seek.common.entry.Attribute.Form.Single || attribute.getType() == null)
                {
                    xmlPartAttrib = new Attribute();
                    if(attribute.isNumeric()){
                        // Without a display name, the label is the raw name with underscores as
                        // spaces, so "max_speed" is labelled "max speed". normalizedValue is the
                        // number as Double.toString text, so 12 becomes "12.0".
                        xmlPartAttrib.label = attribute.getDisplayName()!=null?attribute.getDisplayName():attribute.getName().replace('_', ' ');
                        xmlPartAttrib.source = attribute.getSourceDisplay();
                        xmlPartAttrib.name = fieldName;
                        xmlPartAttrib.value = attribute.getStringValue();
                        xmlPartAttrib.normalizedValue = Double.toString(attribute.getNumericValue());
                        xmlPartAttrib.isNumeric = true;
                    } else {
                        xmlPartAttrib.name = fieldName;
                        xmlPartAttrib.label = attribute.getDisplayName()!=null?attribute.getDisplayName():attribute.getName().replace('_', ' ');
                        xmlPartAttrib.source = attribute.getSourceDisplay();
                        xmlPartAttrib.value = attribute.getStringValue();
                        xmlPartAttrib.isNumeric = false;
                    }
                    xmlPartAttribs.add(xmlPartAttrib);
                } else {
                    if(attribute.getType() == com.evrinex.seek.common.entry.Attribute.Form.List)
                    {
                        // A numeric list adds nothing. A non-numeric list adds one Attribute per
                        // element, each with the same name and label but its own value.
                        if(!attribute.isNumeric())
                            for(int i = 0; i < attribute.getAttributesList().size(); i++)
                            {
                                com.evrinex.seek.common.entry.Attribute arrayAttrib = attribute.getAttributesList().get(i);
                                xmlPartAttrib = new Attribute();
                                xmlPartAttrib.name = fieldName;
                                xmlPartAttrib.label = attribute.getDisplayName()!=null?attribute.getDisplayName():attribute.getName().replace('_', ' ');
                                xmlPartAttrib.source = attribute.getSourceDisplay();
                                xmlPartAttrib.value = arrayAttrib.getStringValue();
                                xmlPartAttrib.isNumeric = false;
                                xmlPartAttribs.add(xmlPartAttrib);
                            }

                    } else
                        if(attribute.getType() == com.evrinex.seek.common.entry.Attribute.Form.Range)
                        {
                            xmlPartAttrib = new Attribute();
                            xmlPartAttrib.name = fieldName;
                            xmlPartAttrib.label = attribute.getDisplayName()!=null?attribute.getDisplayName():attribute.getName().replace('_', ' ');
                            xmlPartAttrib.source = attribute.getSourceDisplay();
                            // Both ends are trimmed and joined, so " 5" and "10 " give "5 - 10".
                            xmlPartAttrib.value = (new StringBuilder()).append(attribute.getRangeFirst().trim()).append(" - ").append(attribute.getRangeLast().trim()).toString();
                            xmlPartAttrib.isNumeric = false;
                            xmlPartAttribs.add(xmlPartAttrib);
                        }
                }
            }

        }
        // Copies the collected list into the array the caller reads; anything added to the list
        // afterwards would not reach the Part.
        xmlPart.attributes = xmlPartAttribs.toArray(new Attribute[0]);
        return xmlPart;
    }

    /**
     * Appends to the caller's list rather than to xmlPart. Attributes whose id has no canonical
     * attribute in the category are logged at debug level and left out.
     */
    private static Part siftThroughNormalizedPartAttributes(Part xmlPart, ArrayList<Attribute> xmlPartAttribs, TaxonomyCategory category, Collection<NormalizedAttribute> normalized, Part parentPart)
    {
        for(NormalizedAttribute attribute : normalized)
        {
            CanonicalAttribute canAtt = category.getAttributeById(attribute.getId());
            Attribute xmlPartAttrib = null;
            if(canAtt == null)
            {
                LOGGER.debug((new StringBuilder()).append("Unable to find canonical attribute for ").append(attribute.getName()).toString());
                continue;
            }
            // The field comes from the canonical name, not the entry's own name, so "Screen Size"
            // gives name "screen_size" and label "Screen Size".
            String fieldName = canAtt.getName().toLowerCase().replace(" ", "_");
            if(attribute.getType() == com.evrinex.seek.common.entry.Attribute.Form.Single || attribute.getType() == null)
            {
                if(attribute.isNumeric())
                {
                    xmlPartAttrib = new Attribute();
                    xmlPartAttrib.label = canAtt.getName();
                    xmlPartAttrib.source = attribute.getSourceDisplay();
                    xmlPartAttrib.name = fieldName;
                    String values[] = attribute.getValues();
                    // value is the first raw value, if there is one; normalizedValue and the bin
                    // use getNumericValue instead.
                    if(values != null && values.length != 0)
                        xmlPartAttrib.value = values[0];
                    xmlPartAttrib.normalizedValue = Double.toString(attribute.getNumericValue());
                    xmlPartAttrib.id = canAtt.getId();
                    xmlPartAttrib.isNumeric = true;
                    // Without ranges the attribute is still indexed, only with no bin.
                    if(canAtt.getRanges() == null || canAtt.getRanges().size() == 0)
                    {
                        LOGGER.warn((new StringBuilder()).append("No ranges defined for numeric attribute: ").append(attribute.getName()).toString());
                        xmlPartAttribs.add(xmlPartAttrib);
                        continue;
                    }
                    // the bin is the index of the first range, by ascending minimum, that holds the value
                    List<java.util.Map.Entry<String, AttributeRange>> sortedRanges = new ArrayList<java.util.Map.Entry<String, AttributeRange>>(canAtt.getRanges().entrySet());
                    Collections.sort(sortedRanges, new Comparator<java.util.Map.Entry<String, AttributeRange>>() {

                        @Override
                        public int compare(java.util.Map.Entry<String, AttributeRange> lhs, java.util.Map.Entry<String, AttributeRange> rhs)
                        {
                            // Ranges with equal minimums compare as equal, so Collections.sort,
                            // which is stable, keeps them in their entrySet order.
                            return lhs.getValue().getMin() != rhs.getValue().getMin() ? lhs.getValue().getMin() > rhs.getValue().getMin() ? 1 : -1 : 0;
                        }

                    }
                    );
                    for(int i = 0; i < sortedRanges.size(); i++)
                    {
                        double lb = sortedRanges.get(i).getValue().getMin();
                        double ub = sortedRanges.get(i).getValue().getMax();
                        // Both bounds are inclusive. With ranges [0,10] and [10,20], a value of 10
                        // matches the first and gets bin "0"; a value outside every range, such as
                        // 25, leaves bin unset.
                        if(attribute.getNumericValue() >= lb && attribute.getNumericValue() <= ub)
                        {
                            xmlPartAttrib.bin = Integer.toString(i);
                            break;
                        }
                    }
                    xmlPartAttribs.add(xmlPartAttrib);

                } else
                {
                    xmlPartAttrib = new Attribute();
                    xmlPartAttrib.name = fieldName;
                    xmlPartAttrib.label = canAtt.getName();
                    xmlPartAttrib.source = attribute.getSourceDisplay();
                    xmlPartAttrib.value = attribute.getStringValue();
                    xmlPartAttrib.isNumeric = false;
                    xmlPartAttribs.add(xmlPartAttrib);
                }
                continue;
            }
            if(attribute.getType() == com.evrinex.seek.common.entry.Attribute.Form.List)
            {
                // A numeric list produces no attributes at all.
                if(attribute.isNumeric())
                    continue;
                for(int i = 0; i < attribute.getAttributesList().size(); i++)
                {
                    com.evrinex.seek.common.entry.Attribute arrayAttrib = attribute.getAttributesList().get(i);
                    xmlPartAttrib = new Attribute();
                    xmlPartAttrib.name = fieldName;
                    xmlPartAttrib.label = canAtt.getName();
                    xmlPartAttrib.source = attribute.getSourceDisplay();
                    xmlPartAttrib.value = arrayAttrib.getStringValue();
                    xmlPartAttrib.isNumeric = false;
                    xmlPartAttribs.add(xmlPartAttrib);
                }

                continue;
            }
            if(attribute.getType() == com.evrinex.seek.common.entry.Attribute.Form.Range)
            {
                xmlPartAttrib = new Attribute();
                xmlPartAttrib.name = fieldName;
                xmlPartAttrib.label = canAtt.getName();
                xmlPartAttrib.source = attribute.getSourceDisplay();
                xmlPartAttrib.value = (new StringBuilder()).append(attribute.getRangeFirst().trim()).append(" - ").append(attribute.getRangeLast().trim()).toString();
                xmlPartAttrib.isNumeric = false;
                xmlPartAttribs.add(xmlPartAttrib);
            }
        }

        // The parent's Attribute objects are added as they are, not copied, after this part's
        // normalized ones.
        if(parentPart != null && parentPart.attributes != null)
        {
            Attribute parentAttribs[] = parentPart.attributes;
            int length = parentAttribs.length;
            for(int index = 0; index < length; index++)
            {
                Attribute parentAttrib = parentAttribs[index];
                xmlPartAttribs.add(parentAttrib);
            }

        }
        return xmlPart;
    }
    
    /**
     * Flattens one normalized attribute to text. A numeric Single gives its first raw value, or ""
     * when there is none; other Singles give their string value. A non-numeric List gives its
     * trimmed elements, each followed by a comma, so " a" and "b " give "a,b,". A Range gives
     * "first - last". A numeric List gives "".
     */
    public static String getNormalizedValue(NormalizedAttribute attribute)
    {
    	String value = "";
    	if(attribute.getType() == com.evrinex.seek.common.entry.Attribute.Form.Single || attribute.getType() == null)
        {
            if(attribute.isNumeric())
            {           
                String values[] = attribute.getValues();
                if(values != null && values.length != 0)
                    value = values[0];
            } else
            {
                value = attribute.getStringValue();
            }
        } else
        if(attribute.getType() == com.evrinex.seek.common.entry.Attribute.Form.List)
        {
            if(!attribute.isNumeric())
            {
            	StringBuilder sb = new StringBuilder();
                for(int i = 0; i < attribute.getAttributesList().size(); i++)
                {
                    com.evrinex.seek.common.entry.Attribute arrayAttrib = attribute.getAttributesList().get(i);
                    sb.append(arrayAttrib.getStringValue().trim());
                    sb.append(",");
                }
                value = sb.toString();
            }
        } else
        if(attribute.getType() == com.evrinex.seek.common.entry.Attribute.Form.Range)
        {
            value = (new StringBuilder()).append(attribute.getRangeFirst().trim()).append(" - ").append(attribute.getRangeLast().trim()).toString();
        }    
        return value;
    }

    /**
     * Same flattening as getNormalizedValue, except that a numeric Single yields getStringValue
     * rather than the first raw value.
     */
    public static String getPrimitiveValue(PrimitiveAttribute attribute)
    {
        String value = "";
        if(attribute.getType() == com.evrinex.seek.common.entry.Attribute.Form.Single || attribute.getType() == null)
        {
            if(attribute.isNumeric())
            {
                value = attribute.getStringValue();
            } else
            {
                value = attribute.getStringValue();
            }
        } else
        if(attribute.getType() == com.evrinex.seek.common.entry.Attribute.Form.List)
        {
            if(!attribute.isNumeric())
            {
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < attribute.getAttributesList().size(); i++)
                {
                    com.evrinex.seek.common.entry.Attribute arrayAttrib = attribute.getAttributesList().get(i);
                    sb.append(arrayAttrib.getStringValue().trim());
                    sb.append(",");
                }
                value = sb.toString();
            }
        } else
        if(attribute.getType() == com.evrinex.seek.common.entry.Attribute.Form.Range)
        {
            value = (new StringBuilder()).append(attribute.getRangeFirst().trim()).append(" - ").append(attribute.getRangeLast().trim()).toString();
        }
        return value;
    }
}
