package com.evrinex.seek.common.entry;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;

/**
 *****************************************************
 * SubComponent class represents the <subcomponent> element of Atom XML
 * 
 *
 */
public class SubComponent extends Item
{
	private static final Logger LOGGER = Logger.getLogger(SubComponent.class);

	public SubComponent() {
		super();
	}
	
	public SubComponent(String xml) {
		super(xml);
	}

	/**
	 * Unmarshalling from stream
	 * @return boolean true if successful.  False otherwise.
	 */
	public boolean unmarshall(XMLReader xmlReader) 
	{
		try
		{
			// We should be at the <subcomponent> element (event 2 is a start tag)
			if (xmlReader.getEventType() != 2 || !("subcomponent".equalsIgnoreCase(xmlReader.getName())) || !xmlReader.getNamespace().equals("urn:schemas-autodesk-com:partatom")) return false;

			// Pick up "id" and "refids" attributes from the <subcomponent> element
			int attrCount = xmlReader.getAttributeCount();

			// Only "id" and "refids" are read, with case-sensitive names; any other attribute is
			// ignored. Values are trimmed before being stored.
			if (attrCount != 0)
			{
				for (int iAttr = 0; iAttr < attrCount ; iAttr++)
				{
					// track the id
					if (xmlReader.getAttributeName(iAttr).equals("id"))
					{
						setId(StringUtil.trim(xmlReader.getAttributeValue(iAttr)));
					}
					// and the refids
					else if (xmlReader.getAttributeName(iAttr).equals("refids"))
					{
						addRefIds(StringUtil.trim(xmlReader.getAttributeValue(iAttr)));
					}
				}
			}
			
			// Go over sub elements until the end tag (event 3) of <subcomponent>
			while (xmlReader.nextTag() != XmlPullParser.END_TAG)
			{
				// This will unmarshall the common elements
				if (!unmarshallItem(xmlReader))
				{
					// A child that unmarshallItem did not recognise is kept as raw inner XML only
					// when it is in the Atom namespace; children from other namespaces are
					// dropped.
					if (xmlReader.getNamespace().equals("http://www.w3.org/2005/Atom"))
					{
						// Elements carrying an id are normalized attributes, the rest are primitive ones
						String partXML = xmlReader.getInnerXml();
						int idPosition = 0;
						
						// This is a case-insensitive substring search over the whole inner XML,
						// nested elements included. Any attribute whose name ends in "id", such as
						// refid=, also counts as an id.
						if ((idPosition = partXML.toLowerCase().indexOf("id=")) != -1)
						{
							addNormalizedAttribute(new NormalizedAttribute(partXML));  
						}
						else
						{
							addPrimitiveAttribute(new PrimitiveAttribute(partXML));
						}
					}
					else
					{
						xmlReader.skip();
					}
				}

				// We suppose  that each unmarshall of child tags will end on its' end tag. So ensure the parser is not there to proceed (for the next tag...)
				if (xmlReader.getEventType() != XmlPullParser.END_TAG)
				{
					xmlReader.nextTag();
				}
			}
			
			return true;
		}
		catch (Exception ex)
		{
			LOGGER.warn("Unmarshalling exception.", ex);
		}
		
		return false;
	}

	/**
	 * Marshals the subcomponent element into the XML writer.
	 *
	 * @param xmlWriter
	 * @return boolean true if successful.  False otherwise.
	 */
	@Override
	public boolean marshall(XMLWriter xmlWriter) 
	{
		// See if we have valid XML to use
		if (!super.marshall(xmlWriter))
		{
			try
			{
				// We're dealing with the <subcomponent> element. it resides within Part Atom NS.
				xmlWriter.startTag("urn:schemas-autodesk-com:partatom", "subcomponent");

				// Marshal the id attribute
		        if (!StringUtil.isEmpty(getId()))
		        {
		        	// Attributes go right after startTag and before any child content. An empty id
		        	// is left out instead of being written as an empty attribute.
		        	xmlWriter.attribute("id", getId());
		        }
		        
		        // Marshal the refids attribute
		        String refIds = getRefIdsAsString();
		        
		        // Refids are joined into one string. When none are present the attribute is
		        // omitted entirely.
		        if (!StringUtil.isEmpty(refIds))
		        {
		        	xmlWriter.attribute("refids", refIds);
		        }

				// See if we have valid XML to use
				if (!super.marshall(xmlWriter))
				{
					super.marshallItem(xmlWriter);
				}
				
				xmlWriter.endTag();

				return true;
			}
			catch (IOException ioex)
			{
				LOGGER.warn("marshalling exception.", ioex);
			}
		}

		return false;
	}
}
