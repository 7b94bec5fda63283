/*
 * Builds the facet list shown beside search results from a collector's per-field value counts.
 * build asks getDrillDownCategory which fields to facet: the given defaults, or a canonical
 * category's filterable attributes followed by the defaults. It fetches counts capped at topCount
 * per field, orders fields with getOrderedFields, and turns each value into a labelled
 * DrillDownValue. Display-order fields list values by descending count through the in-place
 * quickSort; other fields list them alphabetically, ignoring case.
 */
package com.evrinex.search.engine.result;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.common.util.Columns;
import com.evrinex.search.engine.SearchQuery;
import com.evrinex.search.engine.result.formatters.IUnitFormatter;
import com.evrinex.search.engine.result.formatters.UnitFormatterFactory;
import com.evrinex.seek.common.entry.EntryHeaders;
import com.evrinex.seek.common.taxonomy.AttributeRange;
import com.evrinex.seek.common.taxonomy.CanonicalAttribute;
import com.evrinex.seek.common.taxonomy.CanonicalTaxonomy;
import com.evrinex.seek.common.taxonomy.MappedCategory;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class DrillDownBuilder {

	
	static Logger logger = Logger.getLogger(DrillDownBuilder.class);
	
	/**
	 * Defaults to 20; if the configured property is missing or not an integer, the parse below
	 * throws, the trace is printed and 20 stays.
	 */
	static int topCount = 20;
	
	//populate max no of top results to be shown
	static {
		try {
			topCount = Integer
					.parseInt(PropertiesManager
							.getProperties()
							.getProperty(
									"com.evrinex.search.drilldowns.default.top.count"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static DrillDown[] build(IResultCollector collector , String[] defaultFields)
		throws IOException {
		HashMap<String, CanonicalAttribute> attributeNameMap = new HashMap<String, CanonicalAttribute>();
		// Filled by getDrillDownCategory with each generated attribute field name mapped to its
		// CanonicalAttribute, which later supplies labels and range lists.
		String[] drillDownFields = getDrillDownCategory(collector, defaultFields, attributeNameMap);
		HashMap<String, HashMap<String, Integer>> histogram = collector
				.getHistogram(drillDownFields, topCount);
		
		//drilldowns in the category have definite sorting order
		String[] displayFields = SearchQuery.getDrillDownDisplayOrder();
		
		// Names are paired with display fields by index, so this array needs at least as many
		// entries as displayFields.
		String[] displayNames = SearchQuery.getDrillDownDisplayNames(); 
		HashMap<String,String> displayMap = new HashMap<String,String>();
		for(int iDisplay = 0 ; iDisplay < displayFields.length ; iDisplay++)
			displayMap.put(displayFields[iDisplay], displayNames[iDisplay]); 
		ArrayList<String> orderedFields = getOrderedFields(histogram, displayFields, displayMap); 
		
		ArrayList<DrillDown> drillDowns = new ArrayList<DrillDown>();
		
		Set displayFieldsSet = new HashSet(Arrays.asList(displayFields));
		
		for (String attribute : orderedFields) {
			String fieldName = attribute;
			String subFieldName = null;
			// A key such as "a.b" is split at its first dot into field "a" and sub-field "b";
			// counts are read by the field part, while the label and DrillDown use the full key.
			int iSeparator = attribute.indexOf('.');
			if(iSeparator > 0)
			{
				fieldName = attribute.substring(0, iSeparator);
				subFieldName = attribute.substring(iSeparator + 1);
			}
			HashMap<String, Integer> names = histogram.get(fieldName);
			// Display-order fields that got no counts produce no drill-down.
			if (names == null)
				continue;
			CanonicalAttribute canAtt = attributeNameMap.get(attribute);
			// Label precedence: configured display name, else canonical attribute name, else the
			// raw key.
			String attrLabel = attribute;
			if(canAtt != null) attrLabel = canAtt.getName();
			String display = displayMap.get(attribute);
			if(display != null) attrLabel = display; 
			
			DrillDown drillDown = new DrillDown(attribute, attrLabel);
		
			ArrayList<String> sorted = new ArrayList<String>();
			
			for(String name : names.keySet())
				sorted.add(name);
			
			if(!sorted.isEmpty()){
				
				if(displayMap.containsKey(attribute))
					sort(sorted, names);
				else
					Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
				
			}
			
			if(!displayFieldsSet.contains(attribute))
			{
				drillDown.type = "attribute"; 
			}
			
			for (String name : sorted) {
				int catalog = EntryHeaders.Catalogs.EXTERNAL.getValue();
				String label = name;
				String id = name;
				// Tuple values are JSON objects whose "t" array holds id, label and catalog
				// number; the key turns "tuple" into "id", and values from a catalog other than
				// the sub-field's are dropped. A failure, including a key with no sub-field, is
				// logged and the value is still added.
				if( attribute.indexOf("tuple") != -1) {
					try {
						JSONObject feed = new JSONObject(name);
						drillDown.category = attribute.replace("tuple", "id");
						id = feed.getJSONArray("t").getString(0); 
						label = feed.getJSONArray("t").getString(1);
						catalog = feed.getJSONArray("t").getInt(2);
						
						//only show the selected catalog
						if(EntryHeaders.Catalogs.valueOf(subFieldName).getValue() != catalog)
							continue;
					} catch (Exception e) {
						logger.error(e.getMessage());
					}
				}
				else if( attribute.indexOf("_range_bin") != -1){
					// Here the value name is an index into the attribute's ranges sorted by
					// ascending minimum, so canAtt must come from attributeNameMap; with minimums
					// 0, 10 and 50, value "1" gets the name of the range starting at 10.
					List<Map.Entry<String, AttributeRange>> sortedRanges =
			                new ArrayList<Map.Entry<String, AttributeRange>>( canAtt.getRanges().entrySet() );
			        Collections.sort( sortedRanges, new Comparator<Map.Entry<String, AttributeRange>>()
			        {
			            public int compare( Map.Entry<String, AttributeRange> lhs, Map.Entry<String, AttributeRange> rhs )
			            {
			                return lhs.getValue().getMin() == rhs.getValue().getMin() ? 0 :
			                    lhs.getValue().getMin() > rhs.getValue().getMin() ? 1 : -1;
			            }
			        } );
				
			        String units = canAtt.getNormalizedUnit() == null ? "" :  canAtt.getNormalizedUnit().getId();
					id = name;
					label = sortedRanges.get(Integer.parseInt(id)).getValue().getName();
					// A formatter found for the unit rewrites the label; otherwise the unit id is
					// appended after a space.
					IUnitFormatter formatter = UnitFormatterFactory.getFormatter(units);
					if(formatter != null) {
						label = formatter.format(label);
					}
					else {
						label = label + " " + units;
					}
				}
				else if( attribute.indexOf("_attrib_val") != -1){
					// Underscores become spaces in the label only, so "stainless_steel" shows as
					// "stainless steel" and keeps its raw id.
					label = name.replace("_", " ");
					id = name;
				}
				else if ( "manufacturer".equalsIgnoreCase(attribute) && "".equals(name)){
					id = name ;
					label = "Generic";
				}
				else if ( "linkrelationship".equalsIgnoreCase (attribute)){
					// A value naming a known column is shown with that column's display name;
					// otherwise the raw value stays as the label.
					Columns columns = Columns.getColumn(id);
					if(columns != null)
						label = columns.getDisplayName();
				}
				
				// The list is created on the first kept value, so a field whose values were all
				// dropped keeps null and is left out below.
				if(drillDown.values == null)
					drillDown.values = new ArrayList<DrillDownValue>();
				drillDown.values.add(new DrillDownValue(label, id, names.get(name).intValue()));
				
			}
			if(drillDown.values != null)
				drillDowns.add(drillDown);
		}
		return drillDowns.toArray(new DrillDown[drillDowns.size()]);
		
	}

	private static String properCase(String input)
	{
		String proper = "";
		if(input != null)
		{
			input = input.trim();
			if(input.length() > 1)
				proper = input.substring(0, 1).toUpperCase() + input.substring(1,input.length()).toLowerCase();
			else if(input.length() == 1)
				proper =  input.substring(0, 1).toUpperCase();
		}		
		
		return proper;
	}
	// if category is defined , use the list of attributes from that category
	private static String[] getDrillDownCategory(IResultCollector collector , String[] defaultFields, HashMap<String, 
				CanonicalAttribute> attributeNameMap) 
	throws IOException{
		// get a mappings.  now using the mapping taxonomy. 
		String[] drillDownFields = defaultFields; 
		// With no query the default fields are returned as they are.
		if(collector.getQuery() != null) {
			CanonicalTaxonomy canonicalTaxonomy = TaxonomyCache.getInstance().getCanonicalTaxonomy();
			String mappedCategoryId = collector.getQuery().getTaxnonomyCategory();
			TaxonomyCategory canonicalCategory = null;
			MappedCategory mappedCategory = null;
			// A category id that is null, empty or "_" counts as none selected and triggers the
			// guess below.
			if( mappedCategoryId!= null && !"".equals(mappedCategoryId) && !"_".equals(mappedCategoryId)) {
				TaxonomyCategory category = TaxonomyCache.getCategoryById(mappedCategoryId);
				// Only a MappedCategory yields a canonical category; any other category leaves it
				// null, so the defaults are used.
				if(category instanceof MappedCategory) {
					mappedCategory = (MappedCategory)category;
					canonicalCategory = mappedCategory.getCanonicalCategory();
				}
			}
			else {
				// if category is not defined, select a likely category.
				Map<String, Integer> categoryCount = collector.getHistogram("category");
				// remove unknown and other categories that pollute the results
				categoryCount.remove("adsk.other");
				categoryCount.remove("adsk.Other");
				if ( categoryCount !=null && categoryCount.size()>0)
				{
					List<Map.Entry<String, Integer>> categoryList = new ArrayList<Map.Entry<String, Integer>>( categoryCount.entrySet() );
					// Picks the category with the highest hit count; on a tie the first maximum in
					// the map's iteration order wins.
					Map.Entry<String, Integer> likelyCategory = Collections.max( categoryList, new Comparator<Map.Entry<String, Integer>>()
					{
						public int compare(Map.Entry<String, Integer> entry, Map.Entry<String, Integer> entry1 )
						{
							return entry.getValue().equals( entry1.getValue() ) ? 0 :
							entry.getValue().intValue() > entry1.getValue().intValue() ? 1 : -1;
						}
					} );
					canonicalCategory = canonicalTaxonomy.getCategoryById(likelyCategory.getKey());
				}
			}
			
			if ( canonicalCategory != null)
			{
				// build drill down attributes for facet sensitive to the selected category
				// get the canonical atttributes with a filter. 
				Collection<CanonicalAttribute> attributes = canonicalCategory.getAttributes(); // set of attributes
				if( attributes != null && attributes.size() > 0 ){
					ArrayList<String> attributeNames = new ArrayList<String>();
					for( CanonicalAttribute attribute : attributes){
						if( attribute.isFilterOn()){
							// Attributes the mapped category defines for itself are skipped.
							if(mappedCategory != null && mappedCategory.getDefinedAttribute(attribute.getName()) != null)
								continue;
							// "Max Height" becomes "max_height", then "max_height_range_bin" when
							// ranges exist, else "max_height_attrib_val".
							String n = attribute.getName().replace(' ', '_').toLowerCase();
							String fieldName= "";
							// setup the range or read value
							if(attribute.getRanges() != null ){
								fieldName = n + "_range_bin";								
							}
							else {
								fieldName = n + "_attrib_val";
							}
							attributeNames.add(fieldName);
							if(attributeNameMap != null) attributeNameMap.put(fieldName, attribute);
						}
					}
					
					for(String defaultField : defaultFields)
						attributeNames.add(defaultField);
					
					drillDownFields = attributeNames.toArray(new String[]{});
					
				}
			}
		}
		return drillDownFields;
	}

	/**
	 * Ranks fields by the sum of their value counts, highest first, ignoring null counts; totals
	 * a=5 and b=12 give b then a.
	 */
	private static Collection<String> sortFields(HashMap<String, HashMap<String, Integer>> histogram) {
		
		// get the sum of the hit counting for each drilldown and sort the fields
		HashMap<String, Integer> sortedAttributes = new HashMap<String, Integer>();
		for(String attributeName : histogram.keySet()){
			HashMap<String, Integer> attributeValues = histogram.get(attributeName);
			int total = 0;
			for ( Integer count : attributeValues.values()){
				if ( count != null)
					total+=count.intValue();
			}
			sortedAttributes.put(attributeName, new Integer(total)); 
			
		}
		// order by the counts
		List<Map.Entry<String, Integer>> sortedListEntries = new ArrayList<Map.Entry<String, Integer>>( sortedAttributes.entrySet() );
		Collections.sort( sortedListEntries, new Comparator<Map.Entry<String, Integer>>()
		{
		    public int compare( Map.Entry<String, Integer> lhs, Map.Entry<String, Integer> rhs )
		    {
		        return lhs.getValue().equals( rhs.getValue() ) ? 0 :
		            lhs.getValue().intValue() < rhs.getValue().intValue() ? 1 : -1;
		    }
		} );
		
		// put in array list
		ArrayList<String> sortedList = new ArrayList<String>();
		for ( Map.Entry<String, Integer> entry : sortedListEntries ){
			sortedList.add(entry.getKey());
		}
		return sortedList;
	}
	
	/**
	 * Display entries before a "[dynamic]" marker come first, then histogram fields not in the
	 * display order and neither feed_tuple nor type, highest total first, then entries after the
	 * marker. With display order manufacturer, [dynamic], price and totals color 8, size 3, the
	 * result is manufacturer, color, size, price.
	 */
	private static ArrayList<String> getOrderedFields(HashMap<String, HashMap<String, Integer>> histogram, String[] displayFields, HashMap<String, String> displayMap ){
		
		Collection<String> sortedAttributes = sortFields(histogram);
		
		int iField = 0; 
		ArrayList<String> orderedAttributes = new ArrayList<String>();
		
		// Read the first ordered drilldown until the dynamic ones
		while (iField < displayFields.length && !"[dynamic]".equals(displayFields[iField]))
			orderedAttributes.add(displayFields[iField++]);
		
		// the remaining attributes (dynamic)
		for (String attribute : sortedAttributes) {
			if ( !displayMap.containsKey(attribute) && !"feed_tuple".equalsIgnoreCase(attribute) && !"type".equalsIgnoreCase(attribute) )
				orderedAttributes.add(attribute);
		}
		
		// Steps past the marker; without a marker iField is already past the end, so the loop
		// below adds nothing.
		iField++;
		
		// the remaining ordered drilldown after the dynamic ones
		while (iField < displayFields.length)
			orderedAttributes.add(displayFields[iField++]);
		
		return orderedAttributes;
	}
	
	/**
	 * Orders value names in place by count, highest first; counts a=3, b=9, c=5 give b, c, a. The
	 * caller passes only non-empty lists.
	 */
	private static void sort(ArrayList<String> data, HashMap<String, Integer> names){
		quickSort(data, 0, data.size()-1, names);
	}
	
	/**
	 * Moves the middle element to j as pivot, partitions around its count, puts the pivot at its
	 * final index k and recurses only into sides holding at least two elements.
	 */
	private static void quickSort(ArrayList<String> data, int i, int j, HashMap<String, Integer> names){
		
		//pick pivot
		int pivotIndex = (i+j)/2;	
		
		//move pivot to end
		swap(data, pivotIndex, j);	
		
		int k = partition( data, i - 1, j, names.get(data.get(j)), names);	//get integer
		swap(data,k, j);
		if ((k-i) > 1) quickSort(data, i, k - 1, names);
		if ((j-k) > 1) quickSort(data, k + 1, j, names);
	}

	/**
	 * The left scan is stopped by the pivot's own count at r, the right scan by a count not below
	 * the pivot or by index 0. Once the pointers cross, the swap after the loop undoes the last
	 * one, and l is the pivot's place.
	 */
	private static int partition(ArrayList<String> data, int l, int r, int pivot, HashMap<String, Integer> names) {
		do{
			
			
			while (names.get(data.get(++l)) > pivot);	//skip counts above the pivot
			while ((r != 0) && (names.get(data.get(--r)).intValue() < pivot));	//skip counts below the pivot
			swap(data, l, r);
		} while (l < r);
		
		swap(data, l, r);
		return l;
	}

	private static void swap(ArrayList<String> data, int l, int r) {
		String temp = data.get(l);
		data.set(l, data.get(r));
		data.set(r,temp);
	}
	

}
