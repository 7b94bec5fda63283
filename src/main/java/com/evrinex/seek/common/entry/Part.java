/*
 * Reads and writes a "part" element of the partatom namespace. unmarshall takes type, id and
 * comma-separated refids from the start tag, then walks the children. Product and item children go
 * to unmarshallProduct, Atom-namespace children are kept unparsed as NormalizedAttribute or
 * PrimitiveAttribute, and anything else is skipped. marshall writes the start tag and its
 * attributes, then the product children through marshallProduct.
 */
package com.evrinex.seek.common.entry;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;

/**
 * A part entry in the partatom namespace.
 */
public class Part extends Product
{
    //members
    //----------------------------------------------

    /**
     * Constant for logging.
     */
    private static final Logger LOGGER = Logger.getLogger(Part.class);

    //methods
    //----------------------------------------------

    /**
     * Instantiates a new part.
     */
    public Part()
    {
        super();
    }
    /**
     * Instantiates a new part.
     * @param xmlBlock the XML document for this product
     */
    public Part(String xmlBlock)
    {
        super(xmlBlock);
    }

    /**
     * Unmarshalling.
     */
    @Override
    public boolean unmarshall(XMLReader xmlReader)
    {
        try
        {
            // 2 = start tag event
            if (xmlReader.getEventType() == XmlPullParser.START_TAG && "part".equalsIgnoreCase(xmlReader.getName())
                    && xmlReader.getNamespace().equals(Namespaces.ADSK_PART_ATOM))
            {
                int attCount = xmlReader.getAttributeCount();
                if (attCount != 0)
                {
                    for (int i = 0; i < attCount; i++)
                    {
                        if (xmlReader.getAttributeName(i).equals("type"))
                        {
                            super.setType(StringUtil.trim(xmlReader.getAttributeValue(i)));
                        }
                        else if (xmlReader.getAttributeName(i).equals("id"))
                        {
                            super.setId(StringUtil.trim(xmlReader.getAttributeValue(i)));
                        }
                        else if (xmlReader.getAttributeName(i).equals("refids"))
                        {
                            // addRefIds splits the value on commas and adds each piece.
                            super.addRefIds(StringUtil.trim(xmlReader.getAttributeValue(i)));
                        }
                    }
                }
                // 3 = end tag event
                while (xmlReader.nextTag() != XmlPullParser.END_TAG)
                {
                    if (!unmarshallProduct(xmlReader))
                    {
                        if (xmlReader.getNamespace().equals(Namespaces.PART_ATOM))
                        {
                            int idPosition = 0;
                            String partXML = xmlReader.getInnerXml();
                            // Inner XML containing " id="" in any letter case, as with id="L1" or
                            // ID="L1", yields a NormalizedAttribute, otherwise a
                            // PrimitiveAttribute. Both keep the XML and parse it on first access.
                            if ((idPosition = partXML.toLowerCase().indexOf(" id=\"")) != -1)
                            {
                                addNormalizedAttribute(new NormalizedAttribute(partXML));
                            }
                            else
                            {
                                addPrimitiveAttribute(new PrimitiveAttribute(partXML));
                            }
                        }
                        else if (xmlReader.getEventType() != XmlPullParser.END_TAG)
                        {
                            // Foreign-namespace children are skipped whole so their content is not
                            // read as part children.
                            xmlReader.skip();
                        }
                    }
                    // If a handler left the reader before the child's end tag, this moves it onto
                    // that end tag. The loop's nextTag then moves to the next sibling rather than
                    // treating the child's end tag as the part's.
                    if (xmlReader.getEventType() != XmlPullParser.END_TAG)
                    {
                        xmlReader.nextTag();
                    }
                }

                return true;
            }
        }
        catch (Exception e)
        {
            // Any parse failure is logged and reported as false.
            LOGGER.warn("Unmarshalling exception.", e);
        }
        return false;
    }

    /**
     * Marshalling. Write the XML Block to xml stream.
     * 
     * @param xmlWriter the XML writer
     */
    @Override
    public boolean marshall(XMLWriter xmlWriter)
    {
        // The element is written field by field only when the base marshall writes nothing.
        if (!super.marshall(xmlWriter))
        {
            try
            {
                xmlWriter.startTag(Namespaces.ADSK_PART_ATOM, "part");

                if (!StringUtil.isEmpty(getType()))
                {
                    xmlWriter.attribute("type", getType());
                }
                if (!StringUtil.isEmpty(getId()))
                {
                    xmlWriter.attribute("id", getId());
                }
                String refIds = getRefIdsAsString();
                if (!StringUtil.isEmpty(refIds))
                {
                    xmlWriter.attribute("refids", refIds);
                }
                // Product children are written only when this second base call also writes
                // nothing.
                if (!super.marshall(xmlWriter))
                {
                    super.marshallProduct(xmlWriter);
                }
                xmlWriter.endTag();
                return true;
            }
            catch (IOException e)
            {
                // A write failure is logged and false is returned.
                LOGGER.warn("marshalling exception.", e);
            }
        }
        return false;
    }
}
