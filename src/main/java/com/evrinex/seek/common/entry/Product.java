package com.evrinex.seek.common.entry;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLUtil;
import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Base for entries whose fields come from ADSK_PART_ATOM child elements.
 */
public abstract class Product extends Item
{
    //members
    //----------------------------------------------

    /** The Constant LOGGER. */
    private static final Logger LOGGER = Logger.getLogger(Product.class);

    /** The type. */
    private String type;

    /** The manufacturer. */
    private String manufacturer;

    /** The Manufacturer Part No. */
    private String manufPartNo;

    /** The Aggregate Part No. */
    private String aggPartNo;

    /** The Part No. */
    private String partNo;

    /** The Supplier Part No. */
    private String supplierPartNo;

    /** The sub components. */
    private Collection<SubComponent> subComponents;

    //methods
    //----------------------------------------------

    /**
     * Instantiates a new product.
     */
    public Product()
    {
        super();
    }

    /**
     * Instantiates a new product.
     * 
     * @param xmlBlock the XML Block for this product
     */
    public Product(String xmlBlock)
    {
        super(xmlBlock);
    }

    /**
     * Unmarshalling.
     */
    protected boolean unmarshallProduct(XMLReader xmlReader)
    {
        // True means the child was consumed by Item or as partno/manuf. Other namespaces, unknown
        // elements and subcomponent give false.
        try
        {
            if (unmarshallItem(xmlReader))
            {
                return true;
            }
            else
            {
                if (!Namespaces.ADSK_PART_ATOM.equals(xmlReader.getNamespace()))
                {
                    return false;
                }
                else if (xmlReader.isElement("partno"))
                {
                    int attCount = xmlReader.getAttributeCount();
                    if (attCount != 0)
                    {
                        for (int i = 0; i < attCount; i++)
                        {
                            if (xmlReader.getAttributeName(i).equals("rel"))
                            {
                                String rel = StringUtil.trim(xmlReader.getAttributeValue(i));
                                // rel is trimmed and matched case-insensitively.
                                if ("supplier".equalsIgnoreCase(rel))
                                {
                                    supplierPartNo = StringUtil.trim(xmlReader.getText());
                                    return true;
                                }
                                else if ("user".equalsIgnoreCase(rel))
                                {
                                    partNo = StringUtil.trim(xmlReader.getText());
                                    return true;
                                }
                                else if ("agg".equalsIgnoreCase(rel))
                                {
                                    aggPartNo = StringUtil.trim(xmlReader.getText());
                                    return true;
                                }
                                else if ("manuf".equalsIgnoreCase(rel) || manufacturer == null)
                                {
                                    // A partno with any other rel is taken as the manufacturer
                                    // part number only while no manuf element has been read, so
                                    // its result depends on element order.
                                    manufPartNo = StringUtil.trim(xmlReader.getText());
                                    return true;
                                }
                            }
                        }
                        // A partno with no matching rel still counts as consumed, and its text is
                        // dropped.
                        return true;
                    }
                    else
                    {
                        return true;
                    }
                }
                else if (xmlReader.isElement("manuf"))
                {
                    manufacturer = StringUtil.trim(xmlReader.getText());
                    return true;
                }
                else if (xmlReader.isElement("subcomponent"))
                {
                    // Recorded, yet false is returned, so the caller treats the element as
                    // unclaimed; it is not in PART_ATOM, so Part adds nothing more.
                    addSubComponent(new SubComponent(xmlReader.getInnerXml()));
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.warn("Unmarshalling exception.", e);
        }
        return false;
    }

    /**
     * Marshalling. Write the XML Block to xml stream.
     * 
     * @param xmlWriter the XML writer
     * @return boolean if successfully accomplished
     * @throws IOException
     */
    protected boolean marshallProduct(XMLWriter xmlWriter) throws IOException
    {
        // Writes the Item fields, then manuf, then four partno elements in the order manuf, agg,
        // supplier, user. Each partno is written even when its value is null or empty.
        if (!super.marshall(xmlWriter))
        {
            super.marshallItem(xmlWriter);

            XMLUtil.simpleXMLWriterTag(xmlWriter, Namespaces.ADSK_PART_ATOM, "manuf", getManufacturer());

            xmlWriter.startTag(Namespaces.ADSK_PART_ATOM, "partno");
            xmlWriter.attribute("rel", "manuf");
            xmlWriter.text(getManufPartNo());
            xmlWriter.endTag();

            xmlWriter.startTag(Namespaces.ADSK_PART_ATOM, "partno");
            xmlWriter.attribute("rel", "agg");
            xmlWriter.text(getAggPartNo());
            xmlWriter.endTag();

            xmlWriter.startTag(Namespaces.ADSK_PART_ATOM, "partno");
            xmlWriter.attribute("rel", "supplier");
            xmlWriter.text(getSupplierPartNo());
            xmlWriter.endTag();

            xmlWriter.startTag(Namespaces.ADSK_PART_ATOM, "partno");
            xmlWriter.attribute("rel", "user");
            xmlWriter.text(getPartNo());
            xmlWriter.endTag();

            if ((subComponents != null) && !subComponents.isEmpty())
            {
                // Order follows the collection; for the HashSet made by addSubComponent it is
                // unspecified.
                for (SubComponent subcomponent : subComponents)
                {
                    subcomponent.marshall(xmlWriter);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * @return the manufacturer
     */
    public String getManufacturer()
    {
        // Every accessor parses any pending XML first, so getters see parsed values and setters
        // are not overwritten later.
        conditionallyUnmarshall();
        return manufacturer;
    }

    /**
     * @param manufacturer the manufacturer to set
     */
    public void setManufacturer(String manufacturer)
    {
        conditionallyUnmarshall();
        this.manufacturer = manufacturer;
    }

    /**
     * @return the Manufacturer Part Number
     */
    public String getManufPartNo()
    {
        conditionallyUnmarshall();
        return manufPartNo;
    }

    /**
     * @param manufPartNo the Manufacturer Part Number to set
     */
    public void setManufPartNo(String manufPartNo)
    {
        conditionallyUnmarshall();
        this.manufPartNo = manufPartNo;
    }

    /**
     * @return the Part Number
     */
    public String getPartNo()
    {
        conditionallyUnmarshall();
        return partNo;
    }

    /**
     * @param partNo the Part Number to set
     */
    public void setPartNo(String partNo)
    {
        conditionallyUnmarshall();
        this.partNo = partNo;
    }

    /**
     * @return the Supplier Part Number
     */
    public String getSupplierPartNo()
    {
        conditionallyUnmarshall();
        return supplierPartNo;
    }

    /**
     * @param supplierPartNo the Supplier Part Number to set
     */
    public void setSupplierPartNo(String supplierPartNo)
    {
        conditionallyUnmarshall();
        this.supplierPartNo = supplierPartNo;
    }

    /**
     * Gets the type
     * 
     * @return the type of part
     */
    public String getType()
    {
        conditionallyUnmarshall();
        return type;
    }

    /**
     * Sets the type of part.
     * 
     * @param type the type of part
     */
    public void setType(String type)
    {
        conditionallyUnmarshall();
        this.type = type;
    }

    /**
     * @return the Aggregate Part No
     */
    public String getAggPartNo()
    {
        conditionallyUnmarshall();
        return aggPartNo;
    }

    /**
     * @param aggPartNo the Aggregate Part No to set
     */
    public void setAggPartNo(String aggPartNo)
    {
        conditionallyUnmarshall();
        this.aggPartNo = aggPartNo;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evrinex.seek.common.entry.Item#addRefIds(java.lang.String)
     */
    @Override
    public void addRefIds(String refIds)
    {
        conditionallyUnmarshall();
        if (!StringUtil.isEmpty(refIds))
        {
            // Parts are not trimmed, and trailing empty parts are dropped: "a, b," adds "a" and "
            // b", and ",a" adds "" and "a".
            String[] refIdsArray = refIds.split(",");
            // split never returns null; a value of only commas, such as ",", gives a length of 0
            // and is added whole.
            if (refIdsArray == null || refIdsArray.length == 0)
            {
                // nothing was split out...add the whole value
                addRefId(refIds);
            }
            else
            {
                // the refIds is a comma separated list....add each value
                for (int i = 0; i < refIdsArray.length; i++)
                {
                    addRefId(refIdsArray[i]);
                }
            }
        }
    }

    /**
     * Adds a sub component
     * 
     * @param subComponent the sub component
     */
    public void addSubComponent(SubComponent subComponent)
    {
        conditionallyUnmarshall();
        // The set is created on the first add; duplicates collapse according to SubComponent's
        // equals and hashCode.
        if (subComponents == null)
        {
            subComponents = new HashSet<SubComponent>(1);
        }
        subComponents.add(subComponent);
    }

    /**
     * Gets the subcomponents
     * 
     * @return Collection of sub components or null if there are no sub components
     */
    public Collection<SubComponent> getSubComponents()
    {
        // Returns null when nothing was added, otherwise the held collection itself.
        conditionallyUnmarshall();
        return subComponents;
    }

    /**
     * @param subComponents the collection of sub component to set
     */
    public void setSubComponents(Collection<SubComponent> subComponents)
    {
        conditionallyUnmarshall();
        this.subComponents = subComponents;
    }

}
