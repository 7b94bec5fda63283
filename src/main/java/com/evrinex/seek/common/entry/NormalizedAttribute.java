/*
 * Models an Atom-namespace attribute element that carries an id, a unit id and a normalized value
 * on top of the base attribute fields. unmarshall reads these from the start tag's attributes,
 * then lets the base class read the children, which calls handleValue for each list entry.
 * marshall writes the same attributes back and uses writeAttributeList for list entries. Each
 * accessor forces the lazy parse first. Equality and hashing use only the name and display name.
 */
package com.evrinex.seek.common.entry;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;

public class NormalizedAttribute extends Attribute
{
	//members
	//----------------------------------------------

	/**
	 * Constant for logging.
	 */
	private static final Logger LOGGER = Logger.getLogger(NormalizedAttribute.class);

	/**
	 * Attribute identifier
	 */
	private String id;

	/**
	 * Attribute unit identifier
	 */
	private String valueUnitId;

	/**
	 * Attribute normalized value
	 */
	private String normalizedValue;

	//methods
	//----------------------------------------------

	/**
	 * Constructor.
	 */
	public NormalizedAttribute()
	{
		super();
	}

	/**
	 * Constructor.
	 */
	public NormalizedAttribute(String xmlBlock)
	{
		super(xmlBlock);
	}

	/**
	 *	Equals.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof NormalizedAttribute))
		{
			return false;
		}
		NormalizedAttribute lhs =  this;
		NormalizedAttribute rhs = (NormalizedAttribute)o;

		// Null names and display names count as empty, so null and "" compare equal; id, values
		// and units play no part.
		String rhName = rhs.getName() == null ? "" : rhs.getName();
		String lhName = lhs.getName() == null ? "" : lhs.getName();
		String rhDisplay = rhs.getDisplayName() == null ? "" : rhs.getDisplayName();
		String lhDisplay = lhs.getDisplayName() == null ? "" : lhs.getDisplayName();

		return ((lhName.equals(rhName)) && (lhDisplay.equals(rhDisplay)));
	}

	/**
	 * HashCode.
	 */
	@Override
	public int hashCode()
	{
		String name = getName() == null ? "" : getName();
		String display = getDisplayName() == null ? "" : getDisplayName();

		int hashCode = name.hashCode();
		// XOR of the two hashes, which matches equals; an identical name and display name, e.g.
		// "w" and "w", give 0.
		hashCode = hashCode ^ display.hashCode();

		return hashCode;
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
				// Start tags from any other namespace are refused with false before any field is
				// set.
				if(!xmlReader.getNamespace().equals(Namespaces.PART_ATOM))
					return false;
				
				setName(xmlReader.getName());
				int attCount = xmlReader.getAttributeCount();
				if (attCount != 0)
				{
					for (int i=0;i<attCount;i++)
					{
						if (xmlReader.getAttributeName(i).equals("id") )
						{
							// id and valueUnitId go straight to fields; setNormalizedValue's
							// conditionallyUnmarshall does nothing here because the block is
							// already cleared.
							id = xmlReader.getAttributeValue(i);
						}
						else if (xmlReader.getAttributeName(i).equals("displayName") )
						{
							setDisplayName(xmlReader.getAttributeValue(i));
						}
						else if (xmlReader.getAttributeName(i).equals("actualValue") )
						{
							setActualValue(xmlReader.getAttributeValue(i));
						}
						else if (xmlReader.getAttributeName(i).equals("normalizedValue") )
						{
							setNormalizedValue(xmlReader.getAttributeValue(i));
						}
						else if (xmlReader.getAttributeName(i).equals("valueUnitId") )
						{
							valueUnitId = xmlReader.getAttributeValue(i);
						}
						else if (xmlReader.getAttributeName(i).equals("unit") )
						{
							// Both "unit" and "units" fill the value unit, and attribute names not
							// listed are ignored.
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
		// Fields are written only when the base marshall reports that it wrote nothing, such as
		// after the stored block has been parsed.
		if (!super.marshall(xmlWriter))
		{	
			try
			{
				xmlWriter.startTag(Namespaces.PART_ATOM, getName());
				if (!StringUtil.isEmpty(getId()))
					xmlWriter.attribute("id", getId());
				if (!StringUtil.isEmpty(getDisplayName()))
					xmlWriter.attribute("displayName", getDisplayName());
				if (!StringUtil.isEmpty(getActualValue()))
					xmlWriter.attribute("actualValue", getActualValue());
				if (!StringUtil.isEmpty(getNormalizedValue()))
					xmlWriter.attribute("normalizedValue", getNormalizedValue());
				if (!StringUtil.isEmpty(getSourceDisplay()))
					xmlWriter.attribute("source", getSourceDisplay());
				if (!StringUtil.isEmpty(getValueUnitId()))
					xmlWriter.attribute("valueUnitId", getValueUnitId());
				if (!StringUtil.isEmpty(getValueUnit()))
					xmlWriter.attribute("unit", getValueUnit());

				// The end tag is written even when the base content write returns false, and that
				// false is passed back to the caller.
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
	protected void writeAttributeList(XMLWriter xmlWriter, List<Attribute> listAtt) throws IOException
	{
		// A null or empty list writes nothing. Otherwise each entry becomes a value element under
		// one values element, with normalizedValue written only for NormalizedAttribute entries.
		if (listAtt != null && !listAtt.isEmpty())
		{
			xmlWriter.startTag("values");
			for (Attribute attribut : listAtt)
			{
				xmlWriter.startTag("value");
				if (!StringUtil.isEmpty(attribut.getDisplayName()))
					xmlWriter.attribute("displayName", attribut.getDisplayName());
				if (!StringUtil.isEmpty(attribut.getActualValue()))
					xmlWriter.attribute("actualValue", attribut.getActualValue());
				if(attribut instanceof NormalizedAttribute)
				{
					NormalizedAttribute tmpAtt = (NormalizedAttribute)attribut;
					if(!StringUtil.isEmpty(tmpAtt.getNormalizedValue()))
						xmlWriter.attribute("normalizedValue", tmpAtt.getNormalizedValue());
				}
				xmlWriter.text(attribut.getStringValue());
				xmlWriter.endTag();
			}
			xmlWriter.endTag();
		}
	}

	@Override
	public String[] getValues()
	{
		// A Single attribute with a string value returns only its normalized value, or null if
		// that is empty.
		if (getType() == Attribute.Form.Single && !StringUtil.isEmpty(getStringValue()))
		{
			if (!StringUtil.isEmpty(getNormalizedValue()))
			{
				return new String[] { getNormalizedValue() };
			}
		}
		else if (getAttributesList() != null && !getAttributesList().isEmpty())
		{
			// For a list, the non-empty normalized values of NormalizedAttribute entries are
			// gathered. The array may be empty: two entries without normalizedValue give length 0.
			List<String> listNormalizeValue = new ArrayList<String>();
			for (Attribute attributMultiple : getAttributesList())
			{
				if (attributMultiple instanceof NormalizedAttribute)
				{
					if (!StringUtil.isEmpty(((NormalizedAttribute) attributMultiple).getNormalizedValue()))
						listNormalizeValue.add(((NormalizedAttribute) attributMultiple).getNormalizedValue());
				}
			}
			return listNormalizeValue.toArray(new String[0]);
		}
		return null;
	}

	@Override
	protected void handleValue(XMLReader pullParser)
	{
		// Builds one list entry from the current value element's displayName, actualValue and
		// normalizedValue attributes and its text, then appends it.
		NormalizedAttribute value = new NormalizedAttribute();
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
				else if (pullParser.getAttributeName(i).equals("normalizedValue") )
				{
					value.setNormalizedValue(pullParser.getAttributeValue(i));
				}
			}
		}
		value.setStringValue(pullParser.getText());
		addAttributesList(value);
	}


	public String getId()
	{
		// Accessors parse first so that a value set here is not later overwritten when the stored
		// XML is parsed.
		conditionallyUnmarshall();
		return id;
	}

	public void setId(String id)
	{
		conditionallyUnmarshall();
		this.id = id;
	}

	public String getValueUnitId()
	{
		conditionallyUnmarshall();
		return valueUnitId;
	}

	public void setValueUnitId(String valueUnitId)
	{
		conditionallyUnmarshall();
		this.valueUnitId = valueUnitId;
	}

	public String getNormalizedValue()
	{
		conditionallyUnmarshall();
		return normalizedValue;
	}

	public void setNormalizedValue(String normalizedValue)
	{
		conditionallyUnmarshall();
		this.normalizedValue = normalizedValue;
	}

	@Override
	public NormalizedAttribute clone()
	{
		conditionallyUnmarshall();
		// The copy gets only id and valueUnitId; other fields are left as the no-argument
		// constructor makes them.
		NormalizedAttribute newNormalizedValue = new NormalizedAttribute();
		newNormalizedValue.setId(this.id);
		newNormalizedValue.setValueUnitId(this.valueUnitId);
		return newNormalizedValue;
	}

}
