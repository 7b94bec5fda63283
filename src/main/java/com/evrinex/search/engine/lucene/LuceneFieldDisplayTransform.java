/*
 * Maps user-facing field display names to index field names and chooses the Lucene SortField used
 * to order results by such a name.
 */
package com.evrinex.search.engine.lucene;

import java.util.HashMap;

import org.apache.lucene.search.SortField;

public class LuceneFieldDisplayTransform
{
    private final static HashMap<String, String> _fieldDisplayMap = new HashMap<String, String>();

    static
    {
    	_fieldDisplayMap.put("Item-Name", "title");
    	
    	// surface field names we want to display to field names in the index.
    	_fieldDisplayMap.put("Provided-By", "feed_tuple");
    	_fieldDisplayMap.put("Manufacturer", "manufacturer");
    	_fieldDisplayMap.put("High-Definition", "featuredcontent");
    	_fieldDisplayMap.put("Leed-Credits", "leed_credits_attrib_val");
    	_fieldDisplayMap.put("Ada-Compliant", "ada_compliant_attrib_val");
    }
    
    
    public static String getFieldName(String displayName)
    {
		return _fieldDisplayMap.get(displayName);
	}
    
    public static SortField getSortField(String displayName, boolean bReverse)
    {    	
		String fieldName = _fieldDisplayMap.get(displayName);
		
		if(fieldName != null)
		{
			// If it is range field we do integer comparator
			if((fieldName.indexOf("_numeric_int") != -1) && (fieldName.indexOf("_range_bin") != -1))
			{
				   return new SortField(fieldName.trim(),SortField.INT, bReverse);
			}
			else if(fieldName.indexOf("_numeric_float") != -1)
			{
				   return new SortField(fieldName.trim(),SortField.FLOAT, bReverse);
			}
			else if(fieldName.equals("feed_tuple"))
			{
				 return new SortField(fieldName.trim(),new LuceneContentSourceComparatorSource(), bReverse);
			}
			else if(fieldName.equals("manufacturer"))
			{
				return new SortField(fieldName.trim(),new LuceneManufacturerComparatorSource(), bReverse);
			}
			else
			{
				   return new SortField(fieldName,SortField.STRING, bReverse);
			}
		}
		else if(displayName != null && displayName.trim().length() > 0)
		{
			// Unmapped names become attribute fields; for example " Finish-Type " is trimmed,
			// lowercased and hyphen-replaced into "finish_type_attrib_val".
			String attributeFieldName = displayName.trim().toLowerCase().replace("-","_") + "_attrib_val";
			return new SortField(attributeFieldName,SortField.STRING, bReverse);
		}
		else
		{
			// A null or blank display name falls back to relevance score order.
			return SortField.FIELD_SCORE;
		}
		
	}
}
