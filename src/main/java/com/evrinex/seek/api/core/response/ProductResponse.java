/*
 * Carries a single Entry as a response and converts it to and from a ProductResponse XML element
 * that wraps the entry's own XML. fromXML parses the text, picks the feed child or else the entry
 * child, and rebuilds the Entry from it. toXML writes the element back by hand instead of using
 * the shared XStream mapping.
 */
package com.evrinex.seek.api.core.response;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.seek.common.entry.Entry;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ProductResponse extends CustomSerializableResponse {

	private static final Logger LOGGER = Logger.getLogger(ProductResponse.class);

	private Entry entry = null;	
	
	public ProductResponse(Entry entry) {
		// The count starts at 0 and fromXML sets it to 1, but toXML ignores it and derives
		// totalResults from whether entry is null.
		super(0);
		this.entry = entry;		
	}

	public Entry getEntry() {
		return entry;
	}

	public static ProductResponse fromXML(String xml) {
		ProductResponse response = null;
		try {
			Document document = null;
			document = getDocumentFromXml(xml); 
			if (document == null) {
				return null;
			}		
			
			// A feed child is preferred and an entry child is used only when no feed is found; if
			// neither exists, null is returned.
			Node entryNode = xpathToNode("//ProductResponse/feed", document);
			if (entryNode == null) {
				entryNode = xpathToNode("//ProductResponse/entry", document);
				if (entryNode == null) {
					return null;
				}
			}		

			Entry entry = XMLEntryUtil.xmlToEntry(serializeNode(entryNode));
			
			response = new ProductResponse(entry);
			
			response.setResultCount(1);	
		} catch (Exception e) {
			LOGGER.error(e);
			return null;
		}
		return response;

	}
	
	@Override
	public String toXML() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<ProductResponse totalResults=\"");
		buffer.append(entry != null ? "1" : "0");
		buffer.append("\">");
		try {
			if (entry != null) {
				StringBuffer innerBuffer = new StringBuffer();
				try {
					String xml = null;
					xml = XMLEntryUtil.entryToXML(entry);			
					if (!StringUtil.isEmpty(xml)) {
						innerBuffer.append(XMLEntryUtil.removeXMLVersionHeader(xml));
					} else {
						LOGGER.error("Could not marshal entry " + entry.getId());
					}				
				} catch (IOException e) {
					// we had an issue when writing the xml
					innerBuffer = null;
					LOGGER.error(e);
				}
				
				// After an IOException the entry's content is dropped but the element is still
				// closed, giving <ProductResponse totalResults="1"></ProductResponse>.
				if (innerBuffer != null) {
					buffer.append(innerBuffer);
				}				
			}
		} finally {
			buffer.append("</ProductResponse>");
		}
	
		return buffer.toString();		
	}
	

}
