/*
 * Models an Atom-namespace attribute element without an id or normalized value. unmarshall reads
 * displayName, the older display, actualValue, unit or units, and source from the start tag, then
 * lets the base class read the children, which calls handleValue for each list entry. When
 * marshall writes fields itself, it writes displayName, actualValue, source and unit, and display
 * is not among them.
 */
package com.evrinex.seek.common.entry;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;

public class PrimitiveAttribute extends Attribute
{
	//members
	//----------------------------------------------

	/**
	 * Constant for logging.
	 */
	private static final Logger LOGGER = Logger.getLogger(PrimitiveAttribute.class);

	//Old API values
	//----------------------------
	private String display=null;


	//methods
	//----------------------------------------------

	/**
	 * Constructor.
	 */
	public PrimitiveAttribute()
	{
		super();
	}
	
	/**
	 * Constructor.
	 */
	public PrimitiveAttribute(String xmlBlock)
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
			if (xmlReader.getEventType() == XmlPullParser.START_TAG)
			{
				// Start tags from other namespaces are refused before any field is set.
				if(!xmlReader.getNamespace().equals(Namespaces.PART_ATOM))
					return false;
				
				setName(xmlReader.getName());
				int attCount = xmlReader.getAttributeCount();
				if (attCount != 0)
				{
					for (int i=0;i<attCount;i++)
					{
						if (xmlReader.getAttributeName(i).equals("displayName") )
						{
							setDisplayName(xmlReader.getAttributeValue(i));
						}
						else if (xmlReader.getAttributeName(i).equals("display") )
						{
							setDisplay(xmlReader.getAttributeValue(i));
						}
						// This is a separate check, but display and displayName never match the
						// names below, so each attribute still sets at most one field.
						if (xmlReader.getAttributeName(i).equals("actualValue") )
						{
							setActualValue(xmlReader.getAttributeValue(i));
						}
						else if (xmlReader.getAttributeName(i).equals("unit") )
						{
							// Both "unit" and "units" fill the value unit; other attribute names
							// are ignored.
							setValueUnit(xmlReader.getAttributeValue(i));
						}
						else if (xmlReader.getAttributeName(i).equals("units") )
						{
							setValueUnit(xmlReader.getAttributeValue(i));
						}
						else if (xmlReader.getAttributeName(i).equals("source") )
						{
							setSource(xmlReader.getAttributeValue(i));
						}
					}
				}
				// The result is whatever the base class reports for the element's content.
				return super.unmarshallAttribute(xmlReader);
			}

			return false;
		}
		catch (Exception e)
		{
			LOGGER.warn("Unmarshalling exception.",e);
		}
		return false;
	}

	/**
	 * Marshalling. 
	 * Write the XML Block to xml stream.
	 * @param xmlWriter the XML writer
	 */
	@Override
	public boolean marshall(XMLWriter xmlWriter)
	{
		boolean retBool = true;
		// Fields are written only when the base marshall reports that it wrote nothing.
		if (!super.marshall(xmlWriter))
		{	
			try
			{
				xmlWriter.startTag(Namespaces.PART_ATOM, getName());
				if (!StringUtil.isEmpty(getDisplayName()))
					xmlWriter.attribute("displayName", getDisplayName());
				if (!StringUtil.isEmpty(getActualValue()))
					xmlWriter.attribute("actualValue", getActualValue());
				if (!StringUtil.isEmpty(getSourceDisplay()))
					xmlWriter.attribute("source", getSourceDisplay());
				if (!StringUtil.isEmpty(getValueUnit()))
					xmlWriter.attribute("unit", getValueUnit());

				// The end tag is written even if the base content write returns false, and that
				// false is returned.
				retBool = super.marshallAttribute(xmlWriter);
				xmlWriter.endTag();
			}	
			catch (IOException e)
			{
				LOGGER.warn("Marshalling exception.",e);
				return false;
			}
		}
		return retBool;
	}

	@Override
	protected void handleValue(XMLReader pullParser)
	{
		// Builds one list entry from the current value element's displayName and actualValue
		// attributes and its text, then appends it.
		PrimitiveAttribute value = new PrimitiveAttribute();
		int attCount = pullParser.getAttributeCount();
		if (attCount != 0)
		{
			for (int i=0;i<attCount;i++)
			{
				if (pullParser.getAttributeName(i).equals("displayName") )
				{
					value.setDisplayName(pullParser.getAttributeValue(i));
				}
				else if (pullParser.getAttributeName(i).equals("actualValue") )
				{
					value.setActualValue(pullParser.getAttributeValue(i));
				}
			}
		}

		value.setStringValue(pullParser.getText());
		addAttributesList(value);
	}

	@Deprecated
	public String getDisplay() 
	{
		conditionallyUnmarshall();
		return display;
	}

	@Deprecated
	private void setDisplay(String display) 
	{
		// Only unmarshall calls this, after the block is cleared, so the parse call here does
		// nothing.
		conditionallyUnmarshall();
		this.display = display;
	}

}
