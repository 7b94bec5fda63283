/*
 * Holds a list of Entry results with a total count and maps it to and from a SearchResponse XML
 * element. The totalResults attribute carries the count, and the children are the entries' XML.
 * fromBytes turns bytes into text through the inherited fromBytesToXML and hands it to fromXML,
 * and toXML writes the element back by hand.
 */
package com.evrinex.seek.api.core.response;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.seek.common.entry.Entry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SearchResponse extends CustomSerializableResponse {
	
	private List<Entry> entryList = null;
	private static final Logger LOGGER = Logger.getLogger(SearchResponse.class);
	
	
	public SearchResponse(List<Entry> entries) {
		// The count starts at 0 and must be set separately, because it is not taken from the list
		// size.
		super();
		entryList = entries;
	}

	public static SearchResponse fromBytes(byte[] bytes) {
		return fromBytes(bytes, Constants.DEFAULT_ENCODING);	
	}
	
	public static SearchResponse fromBytes(byte[] bytes, String encoding) {
		return SearchResponse.fromXML(SearchResponse.fromBytesToXML(bytes, encoding));
	}
	
	public static SearchResponse fromXML(String xml) {
		SearchResponse response = null;
		
		if (StringUtil.isEmpty(xml)) {
			return null;
		}		
		
		try {
			Document document = null;
			document = getDocumentFromXml(xml);
			
			if (document == null) {
				return null;
			}
			
			String nResultsStr = null;
			
			// This is read before the children are looked up, so the empty branch below can still
			// report a count.
			nResultsStr = xpathToAttribute("//SearchResponse", "totalResults", document);			

			
			List<Node> entryNodes = xpathToNodeList("//SearchResponse/feed", document);
			if (entryNodes == null || entryNodes.isEmpty()) {
				entryNodes = xpathToNodeList("//SearchResponse/entry", document);
				if (entryNodes == null || entryNodes.isEmpty()) {
					// This is a plain substring check. Any text mentioning SearchResponse that has
					// no feed or entry children becomes an empty response: <SearchResponse
					// totalResults="0"/> gives null entries and count 0, and a missing attribute
					// also gives 0.
					if (xml.contains("SearchResponse")) {
						// in this case we want to return an empty response but containing totalResults since it is a valid empty response
						response = new SearchResponse(null);
						
						// we expect nResults to be 0 if nothing was found
						int nResults = 0;
						
						// we expect nResultsStr to be "0" for an empty response
						if (!StringUtil.isEmpty(nResultsStr)) {
							nResults = Integer.parseInt(nResultsStr);
						}
						response.setResultCount(nResults);
						
						return response;
					} else {
						return null;
					}
				}
			}

			List<Entry> entryList = new ArrayList<Entry>();
			
			for (Node node : entryNodes) {				
				entryList.add(XMLEntryUtil.xmlToEntry(serializeNode(node)));
			}
			
			response = new SearchResponse(entryList);

			// Unlike the empty case, a non-empty result without a totalResults attribute is
			// rejected. A non-numeric value makes parseInt throw, and the catch turns that into
			// null.
			if (StringUtil.isEmpty(nResultsStr)) {
				LOGGER.error("Could not find nResults in the response");
				return null;
			}
			
			int nResults = 0;			
			nResults = Integer.parseInt(nResultsStr);			
			response.setResultCount(nResults);			
		} catch (Exception e) {
			LOGGER.error(e);
			return null;
		}
		return response;

	}
	
	@Override
	public String toXML() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<SearchResponse totalResults=\"");
		// The count written is getResultCount(), not the list size, so 10 entries can be sent with
		// totalResults="250".
		buffer.append(String.valueOf(getResultCount()));
		buffer.append("\">");
		try {
			if (entryList != null && !entryList.isEmpty()) {
				StringBuffer innerBuffer = new StringBuffer();
				try {
					for (Entry entry : entryList) {
						String xml = null;
						xml = XMLEntryUtil.entryToXML(entry);			
						if (!StringUtil.isEmpty(xml)) {
							innerBuffer.append(XMLEntryUtil.removeXMLVersionHeader(xml));
						} else {
							LOGGER.error("Could not marshall one of the entries " + entry.getId());
						}
					}
				} catch (IOException e) {
					// we had an issue when writing the xml
					innerBuffer = null;
					LOGGER.error(e);
				}
				
				// One IOException discards every entry already written and leaves an empty element
				// that still carries the count. Entries that marshal to empty text are only
				// skipped one at a time.
				if (innerBuffer != null) {
					buffer.append(innerBuffer);
				}				
			}
		} finally {
			buffer.append("</SearchResponse>");
		}
	
		return buffer.toString();		
	}

	public List<Entry> getEntries() {
		return entryList;
	}


}
