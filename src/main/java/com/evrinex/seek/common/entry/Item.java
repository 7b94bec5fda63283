/*
 * Base for partatom items, holding an id, a title, a supplier, reference ids and two kinds of
 * attribute collections. Subclasses call unmarshallItem for each child element and use its result
 * to decide whether another handler must take the element. marshallItem writes supplier, title,
 * primitive attributes and then normalized attributes. Each collection is created lazily on the
 * first add, so a getter can return null until something is added or set.
 */
package com.evrinex.seek.common.entry;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLUtil;
import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

public abstract class Item extends LazyMarshalled {
	private String id;
	private String title;
	private Collection< String > refIds;
	private String supplier;
	private Collection< NormalizedAttribute > normalizedAttributes;
	private Collection< PrimitiveAttribute > primitiveAttributes;
	
	public Item() {
		super();
	}
	public Item(String xmlBuffer) {
		super(xmlBuffer);
	}

	/**
	 * Consumes only supplier and title elements in the partatom namespace and returns true for
	 * them. Any other element returns false and the reader is left untouched.
	 */
	protected boolean unmarshallItem( XMLReader xmlReader ) {
		if( "urn:schemas-autodesk-com:partatom".equals( xmlReader.getNamespace() ) ) {
			if ( xmlReader.isElement( "supplier" ) ) {
				supplier = StringUtil.trim( xmlReader.getText() );
				return( true );
				
			} else if ( xmlReader.isElement( "title" ) ) {
				title = StringUtil.trim( xmlReader.getText() );
				return( true );
			}
		}
		return( false );
	}
	
	protected boolean marshallItem( XMLWriter xmlWriter ) throws IOException {
		XMLUtil.simpleXMLWriterTag( xmlWriter, "urn:schemas-autodesk-com:partatom", "supplier", getSupplier() );
		XMLUtil.simpleXMLWriterTag( xmlWriter, "urn:schemas-autodesk-com:partatom", "title", getTitle() );
		// The attribute collections are read directly rather than through their getters.
		if(primitiveAttributes != null && !primitiveAttributes.isEmpty()) {
			for(PrimitiveAttribute primitiveAttribute : primitiveAttributes) {
				primitiveAttribute.marshall(xmlWriter);
			}
		}
		if(normalizedAttributes != null && !normalizedAttributes.isEmpty()) {
			for(NormalizedAttribute normalizedAttribute : normalizedAttributes) {
				normalizedAttribute.marshall(xmlWriter);
			}
		}
		return true;
	}	

	public String getSupplier() {
		conditionallyUnmarshall();
		return supplier;
	}
	public void setSupplier(String supplier) {
		conditionallyUnmarshall();
		this.supplier = supplier;
	}

	public void addNormalizedAttribute(NormalizedAttribute normalizedAttribute){
		conditionallyUnmarshall();
		if(normalizedAttributes == null){
			normalizedAttributes = new HashSet<NormalizedAttribute>(1);
		}
		normalizedAttributes.add( normalizedAttribute );
	}
	public Collection<NormalizedAttribute> getNormalizedAttributes(){
		conditionallyUnmarshall();
		return( normalizedAttributes );
	}
	public void setNormalizedAttributes(Collection<NormalizedAttribute> normalizedAttributes){
		conditionallyUnmarshall();
		this.normalizedAttributes = normalizedAttributes;
	}
	
	public void addPrimitiveAttribute(PrimitiveAttribute primitiveAttribute){
		conditionallyUnmarshall();
		if(primitiveAttributes == null){
			primitiveAttributes = new HashSet<PrimitiveAttribute>(1);
		}
		primitiveAttributes.add( primitiveAttribute );
	}

	/**
	 * Takes a raw Collection, so the element type is not checked at compile time, hence the
	 * suppression.
	 */
	@SuppressWarnings("unchecked")
	public void addAllPrimitiveAttributes(Collection addedPrimitiveAttributes)
	{
		conditionallyUnmarshall();
		if ( primitiveAttributes == null ) {
			primitiveAttributes = new HashSet< PrimitiveAttribute > ( 1 );
		}
		primitiveAttributes.addAll( addedPrimitiveAttributes );
	}
		
	public Collection<PrimitiveAttribute> getPrimitiveAttributes(){
		conditionallyUnmarshall();
		return( primitiveAttributes );
	}
	
	public void setPrimitiveAttributes(Collection<PrimitiveAttribute> primitiveAttributes){
		conditionallyUnmarshall();
		this.primitiveAttributes = primitiveAttributes;
	}
	public void setId(String id) { 
		conditionallyUnmarshall();
		this.id = id; 
		}
	public String getId() {
		conditionallyUnmarshall();
		return( id ); 
		}
	
	public String getTitle() { 
		conditionallyUnmarshall();
		return( title ); 
		}
	
	public void setTitle(String title) {	
		conditionallyUnmarshall();
		this.title = title; 
		}
	
	public void addRefId(String refId) {
		conditionallyUnmarshall();
		if(refIds == null) {
			refIds = new HashSet<String>(1);
		}
		refIds.add( refId );
	}
	/**
	 * Splits on commas with no trimming, so "a, b" adds "a" and " b". Empty input is ignored, as
	 * StringUtil.isEmpty reports it.
	 */
	public void addRefIds(String refIds) {
		conditionallyUnmarshall();
		
		if (!StringUtil.isEmpty(refIds)) {
			String[] refIdsArray = refIds.split(",");
			// split never returns null. An input made only of commas, such as ",", yields a
			// zero-length array, so the whole string is added as one id.
			if(refIdsArray != null && refIdsArray.length != 0) {
				for(int i = 0; i < refIdsArray.length; i++) { 
					addRefId(refIdsArray[i]); 
				}
			} else {
				addRefId(refIds);
			}
		}
	}
	
	public void setRefId(Collection<String> refIds) { 
		conditionallyUnmarshall();
		this.refIds = refIds; }
	
	public Collection<String> getRefIds() {
		conditionallyUnmarshall();
		return( refIds );
	}
	
	/**
	 * Joins the ids with commas and removes the trailing one: {"a","b"} gives "a,b" or "b,a",
	 * following HashSet order. Returns null when there are no ids.
	 */
	public String getRefIdsAsString() {
		conditionallyUnmarshall();
		
		if (refIds == null || refIds.isEmpty()) {
			return null;
		}
		
		StringBuffer buffer = new StringBuffer();
		
		for (String refid : refIds) {
			buffer.append(refid).append(",");
		}
		
		// At least one id was appended, so the buffer ends with a comma to remove.
		buffer.delete(buffer.length()-1, buffer.length());
		return buffer.toString();
	}
}
