package com.evrinex.seek.common.entry;

import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;

/**
 * Entry contains the top level (header) values for a Feed Element.
 *
 */
public class Feed extends EntryHeaders {
	
	/**
	 * Log4j logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(Feed.class);
	
	/**
	 * Parses the XML document and initializes the local properties with the values from
	 * the document.
	 */
	public boolean unmarshall(XMLReader xmlReader) {
		try {
			if ( xmlReader.getEventType()==XmlPullParser.START_TAG && 
				 "feed".equalsIgnoreCase( xmlReader.getName() ) &&
				 xmlReader.getNamespace().equals( "http://www.w3.org/2005/Atom" ) ) {
				while( xmlReader.nextTag() != XmlPullParser.END_TAG ) {
					// Returns with the reader still on the entry's start tag.
					if ( xmlReader.getEventType()==XmlPullParser.START_TAG && 
						 "entry".equalsIgnoreCase( xmlReader.getName() ) &&
						 xmlReader.getNamespace().equals( "http://www.w3.org/2005/Atom" ) ) {
						// Stop at the first entry; only the feed headers are read.
						return( true );
				
					} else {
							// A failed header is logged inside unmarshallHeaders, and reading
							// continues with the next element.
							unmarshallHeaders( xmlReader );
					}
					if ( xmlReader.getEventType() != XmlPullParser.END_TAG ) {
						xmlReader.nextTag();
					}	
				}
				return( true );
			} else {
				return( false );
			}
		} catch ( Exception e ) {
			LOGGER.warn( "Unmarshalling exception.", e );
			return( false );
		}
	}

	/**
	 * Writes the feed start tag and the header values as XML to the given writer.
	 * 
	 * @param xmlWriter		The <code>XMLWriter</code> instance.
	 */
	@Override
	public boolean marshall(XMLWriter xmlWriter) {
		if ( ! super.marshall( xmlWriter ) ) {
			try {
				// Only the start tag and the headers are written. This method writes no end tag
				// for the feed.
				xmlWriter.startTag( "http://www.w3.org/2005/Atom", "feed" );
					
				marshallHeaders( xmlWriter );
			
				return( true );
			}
			catch (IOException e) { 
				LOGGER.warn( "Exception thrown while mashalling the feed object. feed id: '" + getId() + "'." , e );
				return( false );
			}
		}
		
		// Also reached when super.marshall returns true.
		return( false );
	}
}
