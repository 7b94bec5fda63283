/*
 * Sets up one shared XStream that gives short XML element names to search results, drill-downs and
 * index classes. It renames SearchHits fields to Columns display names and allows com.evrinex
 * types. getInstance hands this configured instance to callers.
 */
package com.evrinex.search.common.index;

import com.evrinex.search.common.util.Columns;
import com.evrinex.search.engine.result.Details;
import com.evrinex.search.engine.result.DrillDown;
import com.evrinex.search.engine.result.DrillDownValue;
import com.evrinex.search.engine.result.SearchHits;
import com.evrinex.search.engine.result.SearchResults;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.lang.reflect.Field;

public class XMLIndexMarshaller {
	static XStream xstream = new XStream(new DomDriver());
	static
    {
    	xstream.alias("SearchResults", SearchResults.class);
    	xstream.alias("SearchHit", SearchHits.class);
    	aliasFieldNames(SearchHits.class);
    	
    	xstream.alias("DrillDown", DrillDown.class);
    	xstream.alias("DrillDownValue", DrillDownValue.class);
    	
    	xstream.alias("link", Link.class);
    	xstream.alias("part", Part.class);
    	xstream.alias("attribute", Attribute.class);
    	xstream.alias("details", Details.class);
    	xstream.alias("view", RenderView.class);
    	xstream.allowTypesByWildcard(new String[]{"com.evrinex.**"});
    }

	/**
	 * Columns.valueOf throws for a field name with no matching constant, and the empty catch skips
	 * that field. Only fields named like a Columns constant get aliased to its display name.
	 */
	public static  void aliasFieldNames(Class clazz) {
		Field[] fields = clazz.getDeclaredFields();

		for (int i=0; i<fields.length; i++) {
			try {
				Columns col = Columns.valueOf(fields[i].getName());
				xstream.aliasField(col.getDisplayName(), clazz, fields[i].getName());
			} catch (Exception e) {

			}	
		}
	}
	public static XStream getInstance() {
		return xstream;
	}

  public static void main(String[] argv) {
  	aliasFieldNames(SearchHits.class);
  }

}
