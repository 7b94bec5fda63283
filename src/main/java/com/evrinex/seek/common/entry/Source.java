package com.evrinex.seek.common.entry;

import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;

/**
 *****************************************************
 * Source class represents the <source> element of Atom XML
 *
 */
public class Source extends EntryHeaders
{
	private static final Logger LOGGER = Logger.getLogger(Source.class);

	public Source() {
		super();
	}
	
	public Source(String xml){
		super(xml);
	}

	/**
	 * Unmarshalling from stream
	 * http://www.w3.org/2005/Atom source element
	 * @return boolean true if successful.  False otherwise.
	 */
	public boolean unmarshall(XMLReader xmlReader)
	{
		// Any exception while reading is logged and turned into a false return. Headers read
		// before the failure stay set on this object.
		try
		{
			// We should be at the <source> element (event 2 is a start tag)
			if (xmlReader.getEventType() != XmlPullParser.START_TAG || !("source".equalsIgnoreCase(xmlReader.getName())) || !xmlReader.getNamespace().equals("http://www.w3.org/2005/Atom")) return false;
						
			// Go over sub elements until the end tag (event 3) of <source>
			while (xmlReader.nextTag() != XmlPullParser.END_TAG)
			{
				// This will unmarshall the common header elements
				unmarshallHeaders(xmlReader);
				
				// We suppose  that each unmarshall of child tags will end on its' end tag. So ensure the parser is not there to proceed (for the next tag...)
				if (xmlReader.getEventType() != XmlPullParser.END_TAG)
				{
					// Steps off a start tag that no header handler consumed, so the loop's nextTag
					// moves on to the following tag.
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
	 * Marshals the source element into the XML writer.
	 * @param xmlWriter
	 * @return boolean true if successful.  False otherwise.
	 */
	@Override
	public boolean marshall(XMLWriter xmlWriter) 
	{
		// See if we have valid XML to use
		if (!super.marshall(xmlWriter))
		{
			// A true result from super means stored XML was written as is; only otherwise is the
			// element rebuilt from the header fields.
			try
			{
				// We're dealing with the <source> element. it resides within Atom NS.
				xmlWriter.startTag("http://www.w3.org/2005/Atom", "source");
		
				marshallHeaders(xmlWriter);
		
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
