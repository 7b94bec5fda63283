/*
 * Reads and writes a family element in the partatom namespace, which holds type, id and refids
 * attributes, nested parts and product-level children. unmarshall reads the attributes first. It
 * then sorts each child into a part, a product value handled by unmarshallProduct, an
 * Atom-namespace attribute, or a skipped element. marshall writes the same pieces back through
 * Product's marshalling, with the parts last.
 */
package com.evrinex.seek.common.entry;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;

public class Family extends Product {

	/**
	 * Log4j logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(Family.class);
	

	private Collection< Part > parts;
	
	public Family() {
	}
	public Family(String xmlBuffer) {
		super(xmlBuffer);
	}

	/**
	 * Parses the XML document and initializes the local properties with the values from
	 * the document.
	 */
	public boolean unmarshall(XMLReader xmlReader) {
		try {
			// Returns false unless the reader sits on a family start tag (name matched ignoring
			// case) in the partatom namespace.
			if ( xmlReader.getEventType()==XmlPullParser.START_TAG && 
				 "family".equalsIgnoreCase( xmlReader.getName() ) &&
				 xmlReader.getNamespace().equals( "urn:schemas-autodesk-com:partatom" ) ) {
				
				int attrCount = xmlReader.getAttributeCount();
				if (attrCount != 0){
					for(int iAttr = 0; iAttr < attrCount; iAttr++) {
						if(xmlReader.getAttributeName(iAttr).equals("type")) {
							setType(StringUtil.trim(xmlReader.getAttributeValue(iAttr)));
						}
						else if(xmlReader.getAttributeName(iAttr).equals("id")) {
							setId(StringUtil.trim(xmlReader.getAttributeValue(iAttr)));
						}
						else if(xmlReader.getAttributeName(iAttr).equals("refids")) {
							// refids holds a comma-separated list, which addRefIds splits into
							// separate ids.
							addRefIds(StringUtil.trim(xmlReader.getAttributeValue(iAttr)));
						}
					}
				}
				
				while( xmlReader.nextTag() != XmlPullParser.END_TAG ) {
					if ( xmlReader.isElement("part", "urn:schemas-autodesk-com:partatom") ) {
						addPart( new Part( xmlReader.getInnerXml() ) );					
					} else {
						// unmarshallProduct always runs first. Only when it declines and the
						// element is in the Atom namespace does the element become an attribute.
						if ( ! unmarshallProduct( xmlReader ) && ( xmlReader.getNamespace().equals( "http://www.w3.org/2005/Atom" ) ) ){
							
							String partXML = xmlReader.getInnerXml();
							int idPosition = 0;

							// Any "id=" in the inner XML, ignoring case, selects
							// NormalizedAttribute. This includes a longer name ending that way,
							// such as "refid=".
							if( ( idPosition = partXML.toLowerCase().indexOf( "id=" ) ) != -1 ) { 
								addNormalizedAttribute( new NormalizedAttribute( partXML ) );
							} else {
								addPrimitiveAttribute( new PrimitiveAttribute( partXML ) );
							}
						} else if ( xmlReader.getEventType() == XmlPullParser.START_TAG ) {
							// Other start tags, or product children that left the reader on a
							// start tag, are skipped whole.
							xmlReader.skip();
						}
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
	 * Writes the local properties data as XML to the given writer.
	 *  
	 * @param xmlWriter		The <code>XMLWriter</code> instance.
	 * 
	 * @return boolean  A boolean value indicating success or failure.
	 */
	@Override
	public boolean marshall(XMLWriter xmlWriter) {
		// The family element is written only when super.marshall returns false; otherwise this
		// returns false without writing.
		if (! super.marshall(xmlWriter)){
			try{
				xmlWriter.startTag( "urn:schemas-autodesk-com:partatom", "family" );
	
				if(!StringUtil.isEmpty(getType()))
					xmlWriter.attribute("type", getType()); 
				
				if(!StringUtil.isEmpty(getId()))
					xmlWriter.attribute("id", getId());
				
				// getRefIdsAsString returns null for no ids, and StringUtil.isEmpty then leaves
				// the attribute out.
				String refIds = getRefIdsAsString();
				if(!StringUtil.isEmpty(refIds))
					xmlWriter.attribute("refids", refIds);
				
									
				// marshallProduct writes the product content only when this second super.marshall
				// call returns false.
				if ( ! super.marshall( xmlWriter ) ) {
					super.marshallProduct( xmlWriter );
					
				}
		
				if ( getParts() != null && ! getParts().isEmpty() ) { 
					for( Part part : parts ) {
						part.marshall( xmlWriter );
					}
				}
	
				// end family;
				xmlWriter.endTag();
				
				return( true );
			}
			catch (IOException e) { 
				LOGGER.warn( "marshalling exception.", e );
				return false;
			}
		} else
			return false;
	}

	public Collection< Part > getParts() {
		conditionallyUnmarshall();
		return parts;
	}

	public void setParts(Collection< Part > parts) {
		conditionallyUnmarshall();
		this.parts = parts;
	}

	public void addPart( Part part ) {
		conditionallyUnmarshall();
		if ( parts == null ) {
			// Parts are kept in a HashSet, so output order need not match read order.
			parts = new HashSet< Part >( 2 );
		}
		parts.add( part );
	}
}
