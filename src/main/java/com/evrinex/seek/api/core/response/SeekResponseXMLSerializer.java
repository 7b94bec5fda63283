/*
 * Converts SeekResponse objects to and from XML, JSON and bytes through one XStream instance,
 * configured once in the static initializer. JSON passes through XML by way of org.json, and the
 * byte methods wrap the XML string methods. As a result, every format shares the same aliases,
 * converters and type permissions.
 */
package com.evrinex.seek.api.core.response;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.taxonomy.PrunedCategory;
import com.evrinex.seek.histogram.AttributeInfo;
import com.evrinex.seek.indexer.template.model.Taxonomy;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class SeekResponseXMLSerializer {
	private static final Logger LOGGER = Logger.getLogger(SeekResponseXMLSerializer.class);

	private static final XStream xstream;
	static {
		xstream = new XStream(new DomDriver());		
		// Permissions start by denying every type. They then allow nulls, primitives, arrays, the
		// listed value classes, any Collection, Map or Map.Entry subtype, and any class under
		// com.evrinex packages. Any other class named in the input makes XStream throw an
		// XStreamException.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypes(new Class[] { String.class, Date.class, BigDecimal.class, BigInteger.class });
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypeHierarchy(Map.Entry.class);
		xstream.allowTypesByWildcard(new String[] { "com.evrinex.**" });
		// Aliases set the element names that are both written and accepted, so renaming one
		// changes the format in both directions.
		xstream.alias("entry", Entry.class);
		xstream.alias("SeekResponse", SeekResponse.class);
		xstream.alias("ErrorResponse", ErrorResponse.class);
		xstream.alias("ErrorCode", ErrorCode.class);
		xstream.alias("GenerateKeysResponse", GenerateKeysResponse.class);
		
		// Field aliases rename single fields per class. For example, privateKey is written as
		// SecretPrivateKey in GenerateKeysResponse but as PrivateKey in GetPrivateKeyResponse.
		xstream.aliasField("AccessKey", GenerateKeysResponse.class, "accessKey");
		xstream.aliasField("SecretPrivateKey", GenerateKeysResponse.class, "privateKey");
		
		xstream.alias("GetAccessKeyResponse", GetAccessKeyResponse.class);
		xstream.aliasField("AccessKey", GetAccessKeyResponse.class, "accessKey");		

		xstream.alias("GetPrivateKeyResponse", GetPrivateKeyResponse.class);
		xstream.aliasField("PrivateKey", GetPrivateKeyResponse.class, "privateKey");		

		xstream.alias("GetChildrenPrunedResponse", GetChildrenPrunedResponse.class);
		xstream.alias("GetPathPrunedResponse", GetPathPrunedResponse.class);
		xstream.alias("GetSiblingsPrunedResponse", GetSiblingsPrunedResponse.class);
		xstream.alias("prunedCategory", PrunedCategory.class);
		
		xstream.alias("FiltersResponse", FiltersResponse.class);
		// The converters nested in these two response classes are registered here, and XStream
		// consults them for the types they accept.
		xstream.registerConverter(new FiltersResponse.FiltersResponseConverter());

		xstream.alias("GetAttributesResponse", GetAttributesResponse.class);
		xstream.registerConverter(new GetAttributesResponse.GetAttributesResponseConverter());
		
		xstream.alias("GetTaxonomiesResponse", GetTaxonomiesResponse.class);
		// Implicit collections write each list item directly as a taxonomy or AttributeInfo
		// element, with no wrapping list element.
		xstream.addImplicitCollection(GetTaxonomiesResponse.class, "taxonomies", "taxonomy", Taxonomy.class);
		
		xstream.alias("GetAttributesInfoResponse", GetAttributesInfoResponse.class);
		xstream.addImplicitCollection(GetAttributesInfoResponse.class, "attributesInfo", "AttributeInfo", AttributeInfo.class);
		
		// totalResults is written as an attribute of the root element, for example
		// <GetTaxonomiesResponse totalResults="2">.
		xstream.useAttributeFor(SeekResponse.class, SeekResponse.RESULT_COUNT_FIELD_NAME);
	}
	
	// XML
	public static SeekResponse fromXML(String xml) {
			if (StringUtil.isEmpty(xml)) {
				return null;
			}
		
		SeekResponse seekResponse = null;
		try {
			// If the root element maps to a type that is not a SeekResponse, the cast throws a
			// ClassCastException, which is not caught here.
			seekResponse = (SeekResponse) xstream.fromXML(xml);
		} catch (XStreamException e) {
			LOGGER.error(xml, e);
			return null;
		}

		
		return seekResponse;

	}
	
	public static String toXML(SeekResponse seekResponse) {		
			
		if (seekResponse == null) {
			// Return empty string 
			return "";
		}
			
		try {
			// A mapping failure gives null, whereas a null response gives an empty string.
			return xstream.toXML(seekResponse);
		} catch (XStreamException e) {
			LOGGER.error(e);
			// something went wrong
			return null;
		}
	}
	
	// JSON
	public static SeekResponse fromJSON(String json) throws JSONException {		
		if (StringUtil.isEmpty(json)) {
			return null;
		}
		
		// org.json turns the JSON object into XML and XStream then reads it. The single top-level
		// key must therefore be a registered alias such as GetTaxonomiesResponse, and JSON and
		// XStream errors propagate to the caller.
		return (SeekResponse) xstream.fromXML(XML.toString(new JSONObject(json)));		
	}
  	
	public static String toJSON(SeekResponse seekResponse) throws JSONException {
		
		if (seekResponse == null) {
			// Return empty string 
			return "";
		}
  		
  		// org.json turns attributes into ordinary keys, so totalResults appears beside the other
  		// fields inside the root object.
  		return XML.toJSONObject(xstream.toXML(seekResponse)).toString();
  	}
  	
  	
  	 
  	// Stream
  	public static byte[] toBytes(SeekResponse seekResponse) {
  		return toBytes(seekResponse, Constants.DEFAULT_ENCODING);
  	}
  	
  	public static byte[] toBytes(SeekResponse seekResponse, String encoding) {
  		byte[] bytes = null;
  		
  		try {
  			// A null or empty encoding falls back to the default, and an unsupported name falls
  			// back to the platform charset.
  			if (StringUtil.isEmpty(encoding)) {
  				encoding = Constants.DEFAULT_ENCODING;
  			}
  			
			bytes = toXML(seekResponse).getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			
			LOGGER.warn("Could not serialize seek response using default encoding " + Constants.DEFAULT_ENCODING, e);				
			bytes = toXML(seekResponse).getBytes();
		}

  		return bytes;
  	}
  	
  	public static SeekResponse fromBytes(byte[] bytes) {
  		SeekResponse seekResponse = null;
  		
  		if (bytes != null && bytes.length > 0) {
  			String responseStr = null;
  			try {
				// This overload always decodes with the default encoding; the two-argument form
				// takes another charset.
				responseStr = new String(bytes, Constants.DEFAULT_ENCODING);
			} catch (UnsupportedEncodingException e) {
				LOGGER.warn("Could not deserialize seek response using default encoding " + Constants.DEFAULT_ENCODING, e);
				responseStr = new String(bytes);
			}				
  			
  			if (!StringUtil.isEmpty(responseStr)) {
  				return fromXML(responseStr);
  			}
  		}
  		
  	
  		return seekResponse;
  	}
  	
  	/** Decodes with the given encoding; null or empty bytes give null. */
  	public static SeekResponse fromBytes(byte[] bytes, String encoding) {
  		if (bytes == null || bytes.length == 0) {
  			return null;
  		}
  		// Charset.forName throws an unchecked exception for an unknown or null name, instead of
  		// falling back as the other overload does.
  		return fromXML(new String(bytes, Charset.forName(encoding)));
  	}
}
