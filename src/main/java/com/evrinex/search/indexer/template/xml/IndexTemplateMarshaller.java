/*
 * Converts IndexTemplate objects to and from XML through one static XStream instance, which the
 * static block sets up with element aliases and list mapping before either method runs.
 */
package com.evrinex.search.indexer.template.xml;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.indexer.template.model.IndexField;
import com.evrinex.search.indexer.template.model.IndexGroup;
import com.evrinex.search.indexer.template.model.IndexTemplate;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * Marshals IndexTemplate to and from XML.
 *
 */
public class IndexTemplateMarshaller
{
	private static final XStream xstream = new XStream(new DomDriver());
	
	static
	{
		xstream.alias("indexTemplate", IndexTemplate.class);

		xstream.alias("indexField", IndexField.class);
		
		xstream.alias("indexGroup", IndexGroup.class);
		
		// Writes handler names as repeated customIndexFieldHandler elements directly inside the
		// field, with no wrapper element.
		xstream.addImplicitCollection(IndexField.class, "customIndexFieldHandlers", "customIndexFieldHandler", String.class);
		
		// With no reference tracking, an object reached twice is written out twice in full.
		xstream.setMode(XStream.NO_REFERENCES);
	}
	
	public static IndexTemplate fromXml(String xml)
	{
		IndexTemplate indexTemplate = null;
		// Input that StringUtil.isEmpty reports as empty returns null without any parse.
		if (!StringUtil.isEmpty(xml))
		{
			indexTemplate = (IndexTemplate)xstream.fromXML(xml);
		}
		return indexTemplate;
	}
	
	public static String toXml(IndexTemplate indexTemplate)
	{
		return xstream.toXML(indexTemplate);
	}
}
