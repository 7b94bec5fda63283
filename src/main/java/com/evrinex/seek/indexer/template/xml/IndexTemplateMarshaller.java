/*
 * Turns an indexer template XML string into an IndexTemplate using one XStream instance configured
 * once in the static block. Element names are mapped to the model classes by alias. IndexField and
 * DynamicField elements are read by the custom converters registered here, and the other model
 * types are read by XStream's default handling. Security rules limit which classes the XML may
 * create, and fromXml is the only entry point.
 */
package com.evrinex.seek.indexer.template.xml;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.indexer.template.model.DynamicField;
import com.evrinex.seek.indexer.template.model.IndexField;
import com.evrinex.seek.indexer.template.model.IndexTemplate;
import com.evrinex.seek.indexer.template.model.Sorting;
import com.evrinex.seek.indexer.template.model.Taxonomies;
import com.evrinex.seek.indexer.template.model.Taxonomy;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * Marshaller class that reads an indexer xml file and creates an instance of {@linkplain IndexTemplate}.
 *
 */
public class IndexTemplateMarshaller {
    /**
     * Built once when the class loads and shared by every call to fromXml, so all aliases,
     * converters and security rules must be registered in the static block before the first parse.
     */
    private static final XStream xstream;
    static {      
        //handle root tag
        xstream = new XStream(new DomDriver());
        xstream.alias("IndexTemplate",IndexTemplate.class);
        xstream.useAttributeFor(IndexTemplate.class, "name");
        xstream.useAttributeFor(IndexTemplate.class, "src");
        xstream.useAttributeFor(IndexTemplate.class, "out");
        xstream.useAttributeFor(IndexTemplate.class, "frequency");
        
        //handle IndexFields dependencies
        xstream.alias("IndexField", IndexField.class);
        // A registered converter takes precedence over XStream's reflection-based handling, so
        // IndexField elements are read by IndexFieldConverter, which supplies defaults such as
        // tokenize falling back to standard.
        xstream.registerConverter(new IndexFieldConverter());
        xstream.useAttributeFor(IndexField.class, "name");
        xstream.useAttributeFor(IndexField.class, "save");
        xstream.useAttributeFor(IndexField.class, "tokenize");
        xstream.useAttributeFor(IndexField.class, "drilldown");
        xstream.useAttributeFor(IndexField.class, "defaultfield");
        xstream.useAttributeFor(IndexField.class, "isCustom");
        
        //handle DynamicFields dependencies
        xstream.alias("DynamicField", DynamicField.class);
        // DynamicFieldConverter reads its attributes, then steps into exactly one child element
        // and hands it to a new IndexFieldConverter.
        xstream.registerConverter(new DynamicFieldConverter());
        xstream.useAttributeFor(DynamicField.class, "dynamicobject");
        
        //handle Sorting dependencies
        xstream.alias("sorting", Sorting.class);
        // Repeated sorter elements directly under sorting are collected as strings into the
        // sorters field, with no wrapping element around them.
        xstream.addImplicitCollection(Sorting.class, "sorters", "sorter", String.class);

		xstream.alias("Taxonomies", Taxonomies.class);
    	// The same element name serves as the alias for the Taxonomies type and for the taxonomies
    	// field of IndexTemplate.
    	xstream.aliasField("Taxonomies", IndexTemplate.class, "taxonomies");
    	xstream.alias("taxonomy", Taxonomy.class);
        
        //do not resolve object references in the incoming XML
        xstream.setMode(XStream.NO_REFERENCES);
        
        //only standard types and the template model types may be created from the incoming XML
        XStream.setupDefaultSecurity(xstream);
        // On top of the defaults set up above, this allows types in the package of IndexTemplate;
        // a model class placed elsewhere would be refused when parsed.
        xstream.allowTypesByWildcard(new String[] {IndexTemplate.class.getPackage().getName() + ".*"});
    }
    
    public static IndexTemplate fromXml(final String xml) throws XStreamException {
		// Null or empty input returns null without parsing. Malformed XML or a disallowed type
		// surfaces as an XStreamException, and a root element of another allowed type fails the
		// cast.
		if (!StringUtil.isEmpty(xml)) {
			try {
				return (IndexTemplate) xstream.fromXML(xml);
			} catch (XStreamException e) {
				throw e;
			}
		}
		return null;
	}
}
