/*
 * Carries filters keyed by name, and its nested XStream converter writes and reads them as Filter
 * elements. Marshal writes, per filter, Name, Spread and, when present, joined Values. Unmarshal
 * rebuilds the map in document order. The static from-methods delegate parsing to
 * SeekResponseXMLSerializer and cast the result.
 */
package com.evrinex.seek.api.core.response;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.search.engine.filters.Filter;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;

public class FiltersResponse extends SeekResponse {

	private final Map<String, Filter> filterMap;
	/**
	 * Read once when the class loads, with a default of "|". Marshal joins values with it and
	 * unmarshal splits on it, so both sides need the same setting.
	 */
	private static final String FILTER_VALUES_DELIMITER = PropertiesManager
			.getProperties().getProperty(
					"com.evrinex.seek.value.separator", "|");
	
	public FiltersResponse(Map<String, Filter> filterMap) {
		// The result total is the number of filters, and 0 when the map is null.
		super(filterMap != null ? filterMap.size() : 0);
		this.filterMap = filterMap;
	}

	/**
	 * 
	 * @return Map of {@link Filter} objects
	 */
	public Map<String, Filter> getFilters() {
		if (null == filterMap) {
			return null;
		}
		return filterMap;
	}

	/**
	 * Class to transfer FiltersResponse to and fro XML document or stream
	 * 
	 */
	static class FiltersResponseConverter implements Converter {

		private static final String FILTER_ELEMENT = "Filter";
		private static final String FILTER_NAME_ELEMENT = "Name";
		private static final String FILTER_SPREAD_ELEMENT = "Spread";
		private static final String FILTER_VALUES_ELEMENT = "Values";

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object
		 * , com.thoughtworks.xstream.io.HierarchicalStreamWriter,
		 * com.thoughtworks.xstream.converters.MarshallingContext)
		 */
		public void marshal(Object object, HierarchicalStreamWriter writer,
				MarshallingContext context) {

			FiltersResponse filtersResponse = (FiltersResponse) object;
			// A null or empty map writes no Filter children at all.
			if(filtersResponse.filterMap == null || filtersResponse.filterMap.isEmpty()){
				return;
			}			
			Set<Entry<String, Filter>> filters = filtersResponse.filterMap
					.entrySet();
			for (Entry<String, Filter> filterEntry : filters) {
				Filter filter = filterEntry.getValue();
				writer.startNode(FILTER_ELEMENT);

				writer.startNode(FILTER_NAME_ELEMENT);
				writer.setValue(filter.getName());
				writer.endNode();

				writer.startNode(FILTER_SPREAD_ELEMENT);
				writer.setValue(String.valueOf(filter.getSpread()));
				writer.endNode();

                // Values is omitted entirely when a filter has no bucketized values.
                Collection<String> values = filter.getBucketizedValues();
                if(values !=null && !values.isEmpty() ){
                	writer.startNode(FILTER_VALUES_ELEMENT);
                    StringBuffer buff = new StringBuffer();
                    for(String result : values)
                    {
                        buff.append(result);
                        buff.append(FILTER_VALUES_DELIMITER);
                    }
                    // Drops the last character. For example, "a" and "b" build "a|b|", which
                    // becomes "a|b".
                    writer.setValue(buff.substring(0, buff.length() - 1)); // remove trailing delimiter
                    writer.endNode();
                }

				writer.endNode();
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks
		 * .xstream.io.HierarchicalStreamReader,
		 * com.thoughtworks.xstream.converters.UnmarshallingContext)
		 */
		public Object unmarshal(HierarchicalStreamReader reader,
				UnmarshallingContext context) {
			// A LinkedHashMap keeps filters in the order they appear in the XML.
			Map<String, Filter> filtersMap = new LinkedHashMap<String, Filter>();
			while (reader.hasMoreChildren()) {
				reader.moveDown();// level - filter

				Filter filter = null;
				while (reader.hasMoreChildren()) {
					reader.moveDown();// level - filter's attribute
					String nodeName = reader.getNodeName();
					if (nodeName.equals(FILTER_NAME_ELEMENT)) {
						// A Name child creates the filter, so it must come before Spread and
						// Values. Those two set fields on the filter it creates.
						filter = new Filter(reader.getValue());
					} else if (nodeName.equals(FILTER_SPREAD_ELEMENT)) {
						// Integer.valueOf throws NumberFormatException when Spread is not a whole
						// number.
						filter.setSpread(Integer.valueOf(reader.getValue()));
					} else if (nodeName.equals(FILTER_VALUES_ELEMENT)) {
						String values = reader.getValue();
						// An empty Values element leaves the filter's bucketized values unset.
						if(!StringUtil.isEmpty(values)){
							filter.setBucketizedValues(Arrays.asList(StringUtil.stringToArray(values, FILTER_VALUES_DELIMITER)));
						}
					}				reader.moveUp();// level - imm. to filter
				}
				// Each Filter element needs a Name. A later filter with the same name replaces the
				// earlier one.
				filtersMap.put(filter.getName(), filter);
				reader.moveUp();// level - imm. to filters.
			}
			// The rebuilt response's total becomes the number of distinct names read.
			return new FiltersResponse(filtersMap);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.thoughtworks.xstream.converters.Converter#canConvert(java.lang
		 * .Class)
		 */
		public boolean canConvert(Class clazz) {
			// Matches FiltersResponse exactly, so subclasses are not handled by this converter.
			return clazz.equals(FiltersResponse.class);
		}

	}

    public static FiltersResponse fromJSON(String jsonString) throws JSONException {
    	return (FiltersResponse)SeekResponseXMLSerializer.fromJSON(jsonString);
    }

    /**
     * Uses Constants.DEFAULT_ENCODING to decode the bytes.
     */
    public static FiltersResponse fromBytes(byte[] bytes) {
    	return fromBytes(bytes, Constants.DEFAULT_ENCODING);
    }

    public static FiltersResponse fromBytes(byte[] bytes, String encoding) {
    	return (FiltersResponse)SeekResponseXMLSerializer.fromBytes(bytes, encoding);
    }

    public static FiltersResponse fromXML(String xmlString) {
        return (FiltersResponse)SeekResponseXMLSerializer.fromXML(xmlString);
    }

}
