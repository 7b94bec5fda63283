package com.evrinex.seek.api.core.response;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class will be used for Response classes that don't have JSON implementation. 
 *
 */
public class CustomSerializableResponse extends SeekResponse
{
    private static final Logger LOGGER = Logger.getLogger(CustomSerializableResponse.class);

    protected CustomSerializableResponse() {
    }
    
    /**
     * 
     * @param totalResults
     */
    protected CustomSerializableResponse(int totalResults)
    {
        super(totalResults);
    }
    
    /* 
     * @see com.evrinex.seek.api.core.response.SeekResponse#toBytes()
     */
    @Override
    public byte[] toBytes() {
    	// Returns null when toXML yields nothing.
    	return toBytes(Constants.DEFAULT_ENCODING);
    }
    
    /* 
     * Converts the XML form of this response to bytes in the given encoding.
     * @see com.evrinex.seek.api.core.response.SeekResponse#toBytes()
     */
    @Override
    public byte[] toBytes(String encoding)
    {
    	// An empty or null encoding falls back to the default encoding.
    	if(StringUtil.isEmpty(encoding)){
    		encoding = Constants.DEFAULT_ENCODING;
    	}
        String xml = toXML();
        if(StringUtil.isEmpty(xml)) {
            // Returns null rather than an empty array for an empty or null XML string, and also
            // for an unsupported encoding.
            return null;
        }
        try
        {
            return xml.getBytes(encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            LOGGER.error(e);
            return null;
        }
    }
    

    /* 
     * Converts the XML form of this response to JSON.
     * @see com.evrinex.seek.api.core.response.SeekResponse#toJSON()
     */
    @Override
    public String toJSON() {
        String xml = toXML();
        if(StringUtil.isEmpty(xml)) {
            // Unlike toBytes, failures here give an empty string, never null.
            return "";
        }
        try
        {
        	JSONObject obj = XML.toJSONObject(xml);
            return obj.toString();
        }
        catch (JSONException e)
        {
            LOGGER.error(e);
            return "";
        }
    }
    
    /**
     * Method to convert xml bytes to an xml string.
     * @param bytes An array of bytes containing the XML to be converted to a string.
     * @param encoding The encoding of the XML encoded in the bytes[] parameter.
     * @return The resulting XML string.
     */
    protected static String fromBytesToXML(byte[] bytes, String encoding){
    	String xml = null;
    	// Null or empty input gives null, the same as an unsupported encoding.
    	if(bytes != null && bytes.length > 0){
			try {
				xml = new String(bytes, encoding);  
        	}
        	catch(UnsupportedEncodingException usupExp){
        		LOGGER.error(usupExp);
        		return null;
        	}
    	}
    	
    	return xml;
    }
    
    /**
     * Helper method to find nodes in a xml document or fragment given the xpath
     * @param xpathQuery
     * @param domObject - the XML document or fragment to read from
     * @return list of nodes matching the xpath
     * @throws XPathExpressionException
     */
    protected static List<Node> xpathToNodeList(String xpathQuery, Object domObject)
    throws XPathExpressionException {
    	XPathFactory xpathFactory = XPathFactory.newInstance();
    	XPath xpath = xpathFactory.newXPath();
    	NodeList nodeList = (NodeList)xpath.evaluate(xpathQuery, domObject, XPathConstants.NODESET);
    	// The NodeList is copied into a plain List so callers can use ordinary iteration.
    	List<Node> nodeArray = new ArrayList<Node>();
    	for(int i=0; i<nodeList.getLength(); i++){
    		nodeArray.add(nodeList.item(i));
    	}
    	
    	return nodeArray;
    }

    /**
     * Helper method to find nodes in a xml document or fragment given the xpath
     * @param xpathQuery
     * @param domObject - the XML document or fragment to read from
     * @return A node object.
     * @throws XPathExpressionException
     */
    protected static Node xpathToNode(String xpathQuery, Object domObject)
    throws XPathExpressionException {
    	XPathFactory xpathFactory = XPathFactory.newInstance();
    	XPath xpath = xpathFactory.newXPath();
    	// With XPathConstants.NODE the result is null when nothing matches.
    	return (Node)xpath.evaluate(xpathQuery, domObject, XPathConstants.NODE);
    }
    
    /**
     * Method to read DOM nodes attributes
     * @param xpathQuery
     * @param domObject
     * @return
     * @throws XPathExpressionException
     */
    protected static NamedNodeMap xpathToAttributes(String xpathQuery, Object domObject)
    throws XPathExpressionException {
    	Node node = xpathToNode(xpathQuery, domObject);
    	if(node != null){
    		return node.getAttributes();
    	}
    	
    	return null;
    }
    
    /**
     * Helper method to read the node's value of a node given the xpath and the node's attribute name
     * @param xpathQuery
     * @param attributeName
     * @param domObject
     * @return
     * @throws XPathExpressionException
     */
    protected static String xpathToAttribute(String xpathQuery, String attributeName, Object domObject)
    throws XPathExpressionException {
    	if(StringUtil.isEmpty(attributeName)) {
    		// An empty attribute name gives "". A missing node or a missing attribute gives null,
    		// so callers can tell these cases apart.
    		return "";
    	}
    	NamedNodeMap namedNodeMap = xpathToAttributes(xpathQuery, domObject);
    	if(namedNodeMap != null) {
    		Node attribute = namedNodeMap.getNamedItem(attributeName);
    		return attribute == null? null : attribute.getNodeValue();
    	}
    	
    	return null;
    }

	protected static String serializeNode(Node node) throws Exception {
		if(node == null){
			return "";
		}
		
		StringWriter writer = new StringWriter();
		StreamResult streamResult = new StreamResult(writer);
		try{		
			// Write the DOM node to the string writer
			DOMSource domSource = new DOMSource(node);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer serializer = tf.newTransformer();
			// The encoding appears only in the XML declaration, because the result is returned as
			// a String.
			serializer.setOutputProperty(OutputKeys.ENCODING, Constants.DEFAULT_ENCODING);
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.transform(domSource, streamResult);
	
			writer.flush();
			return writer.toString();
		}
		finally{
			com.evrinex.framework.util.IOUtils.close(writer);
		}		
	}

	protected static Document getDocumentFromXml(String xml) {
		if(StringUtil.isEmpty(xml)){
			return null;
		}

		ByteArrayInputStream xmlByteStream = null;
		
    	try {
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        	// do not resolve external entities or DTDs
        	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        	factory.setExpandEntityReferences(false);
    		DocumentBuilder builder = null;
    			builder = factory.newDocumentBuilder();
    		// The text is encoded with the default encoding before parsing, so any encoding named
    		// in its XML declaration should match it.
    		xmlByteStream = new ByteArrayInputStream(xml.getBytes(Constants.DEFAULT_ENCODING));
    			return builder.parse(xmlByteStream);    		
    	}
    	catch (Exception e) {
    		// Parse and configuration errors are only logged, and the caller receives null.
    		LOGGER.error(e);
    	}
    	finally{
    		IOUtils.close(xmlByteStream);
    	}
		return null;
	}
}
