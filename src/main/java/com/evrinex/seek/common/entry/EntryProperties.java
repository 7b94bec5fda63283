package com.evrinex.seek.common.entry;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLUtil;
import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;

/**
 * The Properties Class contains the <code>Map</code> object <code>properties<code>
 * which stores the entryProperty name/values.
 */
public class EntryProperties extends LazyMarshalled{

	/**
	 * Log4j logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(EntryProperties.class);
	/**
	 * Created empty by both constructors, so it is non-null unless setProperties passes null.
	 */
	private Map< String, String > properties;

	public EntryProperties() {
		super();
		this.properties = new HashMap< String, String >();
	}
	
	public EntryProperties(String xmlBuffer) {
		super( xmlBuffer );
		this.properties = new HashMap< String, String >();
	}

	/**
	 * Reads the property name/values while the XML document is being parsed.
	 * 
	 * If the XML document contains the urn:schemas-autodesk-com:partatom namespace
	 * prefixed tag named <code>properties<code> then those name/values will be added to the map.
	 * 
	 * @param xmlReader		The <code>XMLReader<code> that provides the ability to navigate the document.
	 * @return boolean  A boolean value indicating success or failure.
	 */
	public boolean unmarshall(XMLReader xmlReader) {
		// Elements outside the partatom namespace are left untouched and return false.
		if( "urn:schemas-autodesk-com:partatom".equals( xmlReader.getNamespace() ) ){
			try {
				// If the namespace matches but the element is not properties, the loop does not
				// run and true is still returned.
				while ( xmlReader.isElement( "properties" ) && xmlReader.getEventType() != XmlPullParser.END_TAG ) {
					xmlReader.nextTag();
					while ( xmlReader.isElement( "property" ) && xmlReader.getEventType() != XmlPullParser.END_TAG ) {
						String name = null;
						String value = null;
						// Collects the name and value children of one property. Other children are
						// passed over.
						while ( xmlReader.nextTag() != XmlPullParser.END_TAG ) {
							
							if ( xmlReader.isElement( "name" ) ) {
								name = StringUtil.trim( xmlReader.getText() );
								
							} else if ( xmlReader.isElement( "value" ) ) {
									value = StringUtil.trim( xmlReader.getText() );

							}
							if ( xmlReader.getEventType() != XmlPullParser.END_TAG ) {
								xmlReader.nextTag();
							}
						}
						// A property without a name is dropped. A missing value is stored as null.
						// A repeated name keeps the last value.
						if ( name != null ) {
							properties.put( name, value);
						}
						// Moves past the finished property before checking for the next one.
						xmlReader.nextTag();
					}
				}
				return( true );
				
			}  catch ( Exception e ) {
				LOGGER.warn( "Unmarshalling exception while extracting properties", e );
			}
		}
		return( false );
	}

	/**
	 * The map of properties will be written out to the XML document
	 * inside of the Properties Type if it does not contain a reference to another
	 * instance of the class.
	 * 
	 * @param outxml	  			The <code>XMLWriter</code> instance. 
	 * @return boolean  A boolean value indicating success or failure.
	 */
	@Override
	public boolean marshall(XMLWriter outxml) {
		
		try {
			// The properties element is written only when super.marshall returns false. Otherwise
			// only a newline is emitted.
			if( ! super.marshall( outxml ) ){
				outxml.startTag("urn:schemas-autodesk-com:partatom", "properties" );
				
				Map< String, String > localProperties = getProperties();
				// Properties are written in hash-map order.
				for( String name : localProperties.keySet() ) {
					String value = localProperties.get( name );
					outxml.startTag("urn:schemas-autodesk-com:partatom", "property" );
					XMLUtil.simpleXMLWriterTag( outxml, "urn:schemas-autodesk-com:partatom", "name", name );
					XMLUtil.simpleXMLWriterTag( outxml, "urn:schemas-autodesk-com:partatom", "value", value );
					outxml.endTag();
					
				}
				outxml.endTag();
			} else {
				outxml.text("\n");
				
			}
			return true;
		}
		catch (IOException e) { 
			LOGGER.warn( "Exception thrown while mashalling the properties object.", e );
		}
		return false;
	}

	/**
	 * Method getProperties
	 *
	 * 
	 * @return		The map of properties. An empty map will be returned if no
	 * properties have been set.
	 */
	
	public Map< String, String > getProperties() {
		conditionallyUnmarshall();
		return properties;
	}
	
	/**
	 * Sets the properties. Calling this will overwrite all the properties.
	 * 
	 */
	public void setProperties( Map< String, String > properties ) {
		conditionallyUnmarshall();
		// Stores the given map itself. getProperty expects a non-null map.
		this.properties = properties;
	}
	
	/**
	 * Gets the property value for the provided name or null
	 * if it doesn't exist on the map.
	 * 
	 * @param name The name of the property.
	 * 
	 * @return The value stored for that name or null.
	 */
	public String getProperty( String name ) {
		conditionallyUnmarshall();
		return properties.get( name );
	}
}
