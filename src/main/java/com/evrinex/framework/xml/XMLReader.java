package com.evrinex.framework.xml;

import com.evrinex.framework.util.StringUtil;

import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XmlPullParser wrapper that owns its underlying reader and adds some convenience helpers.
 *
 * @see org.xmlpull.v1.XmlPullParser
 */
public class XMLReader implements XmlPullParser, Closeable {

	/**
	 * Wraps one XmlPullParser over a Reader that this object owns and closes.
	 */
	private final static Logger LOGGER = Logger.getLogger(XMLReader.class);

	private static XmlPullParserFactory factory;

	private XmlPullParser xmlPullParser;
	private Reader reader;

	static {
		try {
			// One shared factory: namespace aware and not validating. If it cannot be created, it
			// stays null and every later setInput fails.
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(false);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves the parser and the reader null, so a subclass has to override every method that uses
	 * them.
	 */
	protected XMLReader() {
	}

	public XMLReader(String filename) throws IOException, XmlPullParserException {
		reader = new FileReader(filename);
		try {
			setInput(reader);
		} catch (XmlPullParserException e) {
			// The reader is closed when parser setup fails, because no object is returned that
			// could close it later.
			reader.close();
			throw e;
		}
	}

	/**
	 * The reader passed in is owned from here on: close() closes it.
	 */
	public XMLReader(Reader reader) throws IOException, XmlPullParserException {
		this.reader = reader;
		try {
			setInput(reader);
		} catch (XmlPullParserException e) {
			reader.close();
			throw e;
		}
	}

	public XMLReader(InputStream inStream, String encoding) throws IOException, XmlPullParserException {
		reader = new InputStreamReader(inStream, encoding);
		try {
			setInput(reader);
		} catch (XmlPullParserException e) {
			reader.close();
			throw e;
		}
	}

	protected XmlPullParserFactory getXmlPullParserFactory() throws XmlPullParserException {
		if (factory == null) {
			throw new XmlPullParserException("factory not initialized.");
		}
		return factory;
	}

	/**
	 * Call this while on the START_TAG of an element. It returns that element, its namespaces and
	 * its attributes, plus everything inside it as text, and leaves the parser on the element's
	 * END_TAG.
	 */
	public String getInnerXml() throws IOException, XmlPullParserException {

		StringBuffer innerXML = new StringBuffer();

		int eventType = getEventType();
		boolean wasEmpty = false;
		boolean isRoot = true;
		// Depth inside the element, with the element itself at 1. The loop ends when an END_TAG is
		// reached while the depth is still 1, which is the element's own closing tag.
		int level = 1;
		do {
			if (isRoot) {
				isRoot = false;
				if (xmlPullParser.isEmptyElementTag()) {
					wasEmpty = true;
					innerXML.append(XMLUtil.rootEndElement(getFullName(xmlPullParser.getPrefix(),
							xmlPullParser.getName()), xmlPullParser.getInputEncoding(), getNamespaces(xmlPullParser),
							getAttributes(xmlPullParser)));
				} else {
					innerXML.append(XMLUtil.rootElement(getFullName(xmlPullParser.getPrefix(), xmlPullParser.getName()),
							xmlPullParser.getInputEncoding(), getNamespaces(xmlPullParser),
							getAttributes(xmlPullParser)));
				}
			} else {
				if (eventType == XmlPullParser.START_TAG) {
					level++;
					if (xmlPullParser.isEmptyElementTag()) {
						wasEmpty = true;
						innerXML.append(XMLUtil.fullElement(
								getFullName(xmlPullParser.getPrefix(), xmlPullParser.getName()),
								getAttributes(xmlPullParser), null));
					} else {
						innerXML.append(XMLUtil.startElement(
								getFullName(xmlPullParser.getPrefix(), xmlPullParser.getName()),
								getAttributes(xmlPullParser)));
					}
				} else if (eventType == XmlPullParser.TEXT) {
					innerXML.append(XMLUtil.escape(xmlPullParser.getText()));
				} else if (eventType == XmlPullParser.END_TAG || eventType == XmlPullParser.END_DOCUMENT) {
					level--;
					if (wasEmpty) {
						wasEmpty = false;
					} else {
						innerXML.append(XMLUtil
								.endElement(getFullName(xmlPullParser.getPrefix(), xmlPullParser.getName())));
					}
				}
			}
		} while (((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT)
				&& ((eventType != XmlPullParser.END_TAG) || level != 1));

		// The closing tag of the outer element is written here, because the loop stops before
		// processing it.
		if (!wasEmpty) {
			innerXML.append(XMLUtil.endElement(getFullName(xmlPullParser.getPrefix(), xmlPullParser.getName())));
		}

		return innerXML.toString();

	}

	/**
	 * Collects the namespaces in scope at the current depth, keyed by prefix.
	 *
	 * @param xmlPullParser
	 *        the parser to read the namespaces from
	 * @return the prefix to URI map, or null if there are no namespaces
	 */
	protected Map getNamespaces(XmlPullParser xmlPullParser) throws XmlPullParserException {
		int count = 0;
		// The count at the current depth includes declarations from all outer elements, so the map
		// holds every namespace in scope.
		if ((count = xmlPullParser.getNamespaceCount(xmlPullParser.getDepth())) == 0) {
			return null;
		}
		Map namespaces = new HashMap();
		for (int i = 0; i < count; i++) {
			String prefix = xmlPullParser.getNamespacePrefix(i);
			if (prefix == null) {
				// The default namespace has a null prefix and is stored under "".
				prefix = "";
			}
			namespaces.put(prefix, xmlPullParser.getNamespaceUri(i));
		}
		return namespaces;
	}

	protected Attributes getAttributes(XmlPullParser xmlPullParser) {
		// Null, not an empty set, when the element has no attributes.
		if (xmlPullParser.getAttributeCount() == 0) {
			return null;
		}
		AttributesImpl attributes = new AttributesImpl();
		for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
			attributes.addAttribute(xmlPullParser.getAttributeNamespace(i), xmlPullParser.getAttributeName(i),
					getFullName(xmlPullParser.getAttributePrefix(i), xmlPullParser.getAttributeName(i)),
					xmlPullParser.getAttributeType(i), xmlPullParser.getAttributeValue(i));
		}
		return attributes;
	}

	protected String getFullName(String prefix, String name) {
		// Example: prefix "x" and name "a" give "x:a"; an empty prefix gives "a".
		return StringUtil.isEmpty(prefix) ? name : prefix + ":" + name;
	}

	/**
	 * Skips the current element together with its children, up to its matching end tag.
	 *
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public void skip() throws IOException, XmlPullParserException {
		// Expects to be on a START_TAG. Ends on the matching END_TAG, or returns quietly if the
		// document ends first.
		int level = 1;
		do {
			int eventType = nextTag();

			if (eventType == XmlPullParser.END_DOCUMENT) {
				return;
			} else if (eventType == XmlPullParser.START_TAG) {
				level++;
			} else if (eventType == XmlPullParser.END_TAG) {
				level--;
			}
		} while (level != 0);
	}

	/**
	 * Utility method to check if current element match the tag name provided as parameter.
	 *
	 * @param name
	 *        the name of the tag to be compared with the current tag
	 * @return true if there is an element whit such name on the current cursor position AND THE EVENT IS A START_TAG,
	 *         false otherwise
	 */
	public boolean isElement(String name) {
		try {
			// The tag name is compared without regard to case; a parser error gives false instead
			// of an exception.
			return (xmlPullParser.getEventType() == XmlPullParser.START_TAG && xmlPullParser.getName()
					.equalsIgnoreCase(name));
		} catch (XmlPullParserException e) {
			return false;
		}
	}

	public boolean isElement(String name, String namespace) {
		// The namespace is compared exactly and is case sensitive; an element with no namespace
		// must be matched with "".
		return isElement(name) && xmlPullParser.getNamespace().equals(namespace);
	}

	@Override
	public void setFeature(String name, boolean value) throws XmlPullParserException {
		xmlPullParser.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) {
		return xmlPullParser.getFeature(name);
	}

	@Override
	public void setProperty(String name, Object value) throws XmlPullParserException {
		xmlPullParser.setProperty(name, value);
	}

	@Override
	public Object getProperty(String name) {
		return xmlPullParser.getProperty(name);
	}

	@Override
	public String getInputEncoding() {
		return xmlPullParser.getInputEncoding();
	}

	@Override
	public void defineEntityReplacementText(String name, String replacementText) throws XmlPullParserException {
		xmlPullParser.defineEntityReplacementText(name, replacementText);
	}

	@Override
	public int getNamespaceCount(int depth) throws XmlPullParserException {
		return xmlPullParser.getNamespaceCount(depth);
	}

	@Override
	public String getNamespacePrefix(int pos) throws XmlPullParserException {
		return xmlPullParser.getNamespacePrefix(pos);
	}

	@Override
	public String getNamespaceUri(int pos) throws XmlPullParserException {
		return xmlPullParser.getNamespaceUri(pos);
	}

	@Override
	public String getNamespace(String prefix) {
		return xmlPullParser.getNamespace(prefix);
	}

	@Override
	public int getDepth() {
		return xmlPullParser.getDepth();
	}

	@Override
	public String getPositionDescription() {
		return xmlPullParser.getPositionDescription();
	}

	@Override
	public int getLineNumber() {
		return xmlPullParser.getLineNumber();
	}

	@Override
	public int getColumnNumber() {
		return xmlPullParser.getColumnNumber();
	}

	@Override
	public boolean isWhitespace() throws XmlPullParserException {
		return xmlPullParser.isWhitespace();
	}

	/*
	 * Advances to the next event unless positioned on text; returns null at an end tag or the end of the document.
	 */
	@Override
	public String getText() {
		// Parser errors are logged and give null.
		try {
			int eventType = getEventType();
			if (eventType != TEXT && eventType != END_DOCUMENT) {
				eventType = xmlPullParser.next();
			}
			if ((eventType == XmlPullParser.END_DOCUMENT) || (eventType == XmlPullParser.END_TAG)) {
				return null;
			}
			return xmlPullParser.getText();
		} catch (Exception e) {
			LOGGER.warn(e);
			return null;
		}
	}

	@Override
	public char[] getTextCharacters(int[] holderForStartAndLength) {
		return xmlPullParser.getTextCharacters(holderForStartAndLength);
	}

	@Override
	public String getNamespace() {
		return xmlPullParser.getNamespace();
	}

	@Override
	public String getName() {
		return xmlPullParser.getName();
	}

	@Override
	public String getPrefix() {
		return xmlPullParser.getPrefix();
	}

	@Override
	public boolean isEmptyElementTag() throws XmlPullParserException {
		return xmlPullParser.isEmptyElementTag();
	}

	@Override
	public int getAttributeCount() {
		return xmlPullParser.getAttributeCount();
	}

	@Override
	public String getAttributeNamespace(int index) {
		return xmlPullParser.getAttributeNamespace(index);
	}

	@Override
	public String getAttributeName(int index) {
		return xmlPullParser.getAttributeName(index);
	}

	@Override
	public String getAttributePrefix(int index) {
		return xmlPullParser.getAttributePrefix(index);
	}

	@Override
	public String getAttributeType(int index) {
		return xmlPullParser.getAttributeType(index);
	}

	@Override
	public boolean isAttributeDefault(int index) {
		return xmlPullParser.isAttributeDefault(index);
	}

	@Override
	public String getAttributeValue(int index) {
		return xmlPullParser.getAttributeValue(index);
	}

	@Override
	public String getAttributeValue(String namespace, String name) {
		return xmlPullParser.getAttributeValue(namespace, name);
	}

	@Override
	public int getEventType() throws XmlPullParserException {
		return xmlPullParser.getEventType();
	}

	@Override
	public int next() throws XmlPullParserException, IOException {
		return xmlPullParser.next();
	}

	@Override
	public int nextToken() throws XmlPullParserException, IOException {
		return xmlPullParser.nextToken();
	}

	@Override
	public void require(int type, String namespace, String name) throws XmlPullParserException, IOException {
		xmlPullParser.require(type, namespace, name);
	}

	@Override
	public String nextText() throws XmlPullParserException, IOException {
		return xmlPullParser.nextText();
	}

	@Override
	public int nextTag() throws XmlPullParserException, IOException {
		int eventType;
		// Unlike XmlPullParser.nextTag, this skips text of any kind without failing, and it also
		// stops at END_DOCUMENT.
		while (((eventType = xmlPullParser.next()) != XmlPullParser.START_TAG)
				&& (eventType != XmlPullParser.END_TAG) && (eventType != XmlPullParser.END_DOCUMENT)) {
		}
		return eventType;
	}

	@Override
	public void close() throws IOException {
		// Closes only the reader; the parser is not reset.
		if (reader != null) {
			reader.close();
		}
	}

	@Override
	public synchronized void setInput(Reader reader) throws XmlPullParserException {
		// A new parser is created on every call, so features and properties set earlier are lost.
		xmlPullParser = getXmlPullParserFactory().newPullParser();
		xmlPullParser.setInput(reader);
	}

	@Override
	public void setInput(InputStream inStream, String encoding) throws XmlPullParserException {
		setInput(this.reader);
	}

}
