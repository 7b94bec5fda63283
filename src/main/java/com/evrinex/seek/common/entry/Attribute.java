/*
 * Abstract base for an entry attribute that holds a single value, a range or a list of child
 * values, read from and written to Atom-namespace XML. unmarshallAttribute decides the Form from
 * the element's children and leaves each value child to the subclass's handleValue;
 * marshallAttribute writes the same shape back according to the Form. Every accessor first calls
 * the inherited conditionallyUnmarshall before touching a field. Setting a string value also
 * refreshes the numeric flag and numeric value.
 */
package com.evrinex.seek.common.entry;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLUtil;
import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class Attribute extends Single {
    private static final Logger LOGGER = Logger.getLogger(Attribute.class);

    /**
     * Shape of the value: plain text, a first/last/inc range, or a list of value children.
     */
    public static enum Form {
        Single,
        Range,
        List
    }

    private String name;
    /**
     * Defaults to Single; unmarshalling moves it to Range or List depending on the child elements
     * seen.
     */
    private Form type = Form.Single;
    private Source source;
    /**
     * Child values for the List and Range forms; stays null until one is added or the list is set.
     */
    private List<Attribute> attributesList;
    private String valueUnit;

    public enum Source {
        DESIGN_FILE_ATTRIBUTE("DesignFileAttribute"),
        DEFAULT("Default");

        /**
         * Text compared case-insensitively by translateSource and returned by getSourceDisplay.
         */
        private String display;

        Source(final String display) {
            this.display = display;
        }
    }

    protected Attribute() {
    }

    protected Attribute(final String xmlBlock) {
        super(xmlBlock);
    }

    @Override
    public abstract boolean unmarshall(final XMLReader xmlReader);

    /**
     * Returns false when no child tag follows, storing the element's text as the string value,
     * e.g. <a>12.5</a> sets '12.5' and numeric 12.5. Otherwise it walks Atom-namespace children
     * until the closing tag and returns true; first, last and inc force Range, while values and
     * value give List unless Range was already set, so a range keeps its form when values follow
     * it.
     */
    protected boolean unmarshallAttribute(final XMLReader xmlReader) throws IOException, XmlPullParserException {
        if (type == null) {
            type = Form.Single;
        }

        xmlReader.getName();
        // The text is captured before the cursor moves on and is used only when no child tag
        // follows.
        String text = xmlReader.getText();
        int eventType = xmlReader.next();

        if (eventType == XmlPullParser.START_TAG) {
            do {
                if (xmlReader.getNamespace().equals("http://www.w3.org/2005/Atom")) {
                    if (xmlReader.isElement("first")) {
                        type = Form.Range;
                        setRangeFirst(xmlReader.getText());
                    } else if (xmlReader.isElement("last")) {
                        type = Form.Range;
                        setRangeLast(xmlReader.getText());
                    } else if (xmlReader.isElement("inc")) {
                        type = Form.Range;
                        setRangeIncrement(xmlReader.getText());
                    } else if (xmlReader.isElement("values")) {
                        if (type != Form.Range) {
                            type = Form.List;
                        }
                        // Steps into the values element, hands a value child found at the cursor
                        // to handleValue, then moves on unless already at an end tag.
                        if (xmlReader.getEventType() != XmlPullParser.END_TAG) {
                            xmlReader.nextTag();
                        }
                        if (xmlReader.getEventType() != XmlPullParser.END_TAG && xmlReader.isElement("value")) {
                            handleValue(xmlReader);
                        }
                        if (xmlReader.getEventType() != XmlPullParser.END_TAG) {
                            xmlReader.nextTag();
                        }
                    } else if (xmlReader.isElement("value")) {
                        if (type != Form.Range) {
                            type = Form.List;
                        }
                        handleValue(xmlReader);
                    }
                }
                // Advances off a child not already at its end tag, so the loop condition's nextTag
                // moves on to the next sibling or the closing tag.
                if (xmlReader.getEventType() != XmlPullParser.END_TAG) {
                    xmlReader.nextTag();
                }
            } while (xmlReader.nextTag() != XmlPullParser.END_TAG);

        } else {
            setStringValue(text);
            return false;
        }

        return true;
    }

    /**
     * A null or Single type writes the string value as text, Range writes first, last and inc tags
     * followed by any child list, and List writes only the child list.
     */
    protected boolean marshallAttribute(final XMLWriter xmlWriter) throws IOException {
        if (type == null || type == Form.Single) {
            xmlWriter.text(getStringValue());
        } else if (type == Form.Range) {
            XMLUtil.simpleXMLWriterTag(xmlWriter, "http://www.w3.org/2005/Atom", "first", getRangeFirst());
            XMLUtil.simpleXMLWriterTag(xmlWriter, "http://www.w3.org/2005/Atom", "last", getRangeLast());
            XMLUtil.simpleXMLWriterTag(xmlWriter, "http://www.w3.org/2005/Atom", "inc", getRangeIncrement());
            writeAttributeList(xmlWriter, getAttributesList());

        } else if (type == Form.List) {
            writeAttributeList(xmlWriter, getAttributesList());
        } else {
            return false;
        }

        return true;
    }

    /**
     * Writes nothing for a null or empty list; otherwise one value element per attribute, with
     * displayName and actualValue XML attributes added only when non-empty.
     */
    protected void writeAttributeList(final XMLWriter xmlWriter, final List<Attribute> list) throws IOException {
        if (list != null && !list.isEmpty()) {
            xmlWriter.startTag("values");
            for (Attribute attribute : list) {
                xmlWriter.startTag("value");
                if (!StringUtil.isEmpty(attribute.getDisplayName())) {
                    xmlWriter.attribute("displayName", attribute.getDisplayName());
                }
                if (!StringUtil.isEmpty(attribute.getActualValue())) {
                    xmlWriter.attribute("actualValue", attribute.getActualValue());
                }
                xmlWriter.text(attribute.getStringValue());
                xmlWriter.endTag();
            }
            xmlWriter.endTag();
        }
    }

    protected abstract void handleValue(final XMLReader xmlReader);

    /**
     * Returns 0.0 for empty or unparsable text, so '3.5' gives 3.5 and 'abc' gives 0.0; a caller
     * cannot tell zero from a bad value.
     */
    protected double getNumeric(final String string) {
        if (StringUtil.isEmpty(string)) {
            return 0.0;
        }
        try {
            return Double.parseDouble(string);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }


    @Override
    public String getDisplayName() {
        conditionallyUnmarshall();
        return super.getDisplayName();
    }

    @Override
    public void setDisplayName(final String displayName) {
        conditionallyUnmarshall();
        super.setDisplayName(displayName);
    }

    @Override
    public boolean isNumeric() {
        conditionallyUnmarshall();
        return super.isNumeric();
    }

    @Override
    public void setNumeric(final boolean numeric) {
        conditionallyUnmarshall();
        super.setNumeric(numeric);
    }

    @Override
    public double getNumericValue() {
        conditionallyUnmarshall();
        return super.getNumericValue();
    }

    @Override
    public void setNumericValue(final double numericValue) {
        conditionallyUnmarshall();
        super.setNumericValue(numericValue);
    }

    @Override
    public String getRangeFirst() {
        conditionallyUnmarshall();
        return super.getRangeFirst();
    }

    @Override
    public void setRangeFirst(final String rangeFirst) {
        conditionallyUnmarshall();
        super.setRangeFirst(rangeFirst);
    }

    @Override
    public String getRangeIncrement() {
        conditionallyUnmarshall();
        return super.getRangeIncrement();
    }

    @Override
    public void setRangeIncrement(final String rangeIncrement) {
        conditionallyUnmarshall();
        super.setRangeIncrement(rangeIncrement);
    }

    @Override
    public String getRangeLast() {
        conditionallyUnmarshall();
        return super.getRangeLast();
    }

    @Override
    public void setRangeLast(final String rangeLast) {
        conditionallyUnmarshall();
        super.setRangeLast(rangeLast);
    }

    @Override
    public String getStringValue() {
        conditionallyUnmarshall();
        return super.getStringValue();
    }

    /**
     * Reruns checkNumeric so the numeric flag and value follow the new text.
     */
    @Override
    public void setStringValue(final String stringValue) {
        conditionallyUnmarshall();

        super.setStringValue(stringValue);

        checkNumeric();
    }

    /**
     * Creates the list on first use, so adding works when no list was set.
     */
    public void addAttributesList(final Attribute attribute) {
        conditionallyUnmarshall();
        if (attributesList == null) {
            attributesList = new ArrayList<Attribute>();
        }
        attributesList.add(attribute);
    }

    /**
     * '42' sets numeric value 42.0 and the flag true; '4x' sets the flag false but leaves the old
     * numeric value; an empty value changes neither, keeping any earlier flag.
     */
    protected void checkNumeric() {
        try {
            if (!StringUtil.isEmpty(getStringValue())) {
                setNumericValue(Double.parseDouble(getStringValue()));
                setNumeric(true);
            }
        } catch (NumberFormatException e) {
            setNumeric(false);
        }
    }

    public String getName() {
        conditionallyUnmarshall();
        return this.name;
    }

    public void setName(final String name) {
        conditionallyUnmarshall();
        this.name = name;
    }

    public Source getSource() {
        conditionallyUnmarshall();
        return this.source;
    }

    public String getSourceDisplay() {
        conditionallyUnmarshall();
        if (source != null) {
            return source.display;
        }
        return null;
    }

    public void setSource(final Source source) {
        conditionallyUnmarshall();
        this.source = source;
    }

    /**
     * Maps text to a Source through translateSource, so unknown text becomes DEFAULT rather than
     * null.
     */
    public void setSource(final String string) {
        conditionallyUnmarshall();
        this.source = translateSource(string);
    }

    public Form getType() {
        conditionallyUnmarshall();
        return this.type;
    }

    public void setType(final Form type) {
        conditionallyUnmarshall();
        this.type = type;
    }

    public List<Attribute> getAttributesList() {
        conditionallyUnmarshall();
        return this.attributesList;
    }

    public void setAttributesList(final List<Attribute> attributesList) {
        conditionallyUnmarshall();
        this.attributesList = attributesList;
    }

    public String getValueUnit() {
        conditionallyUnmarshall();
        return this.valueUnit;
    }

    public void setValueUnit(final String valueUnit) {
        conditionallyUnmarshall();
        this.valueUnit = valueUnit;
    }

    /**
     * Matches the design-file display text ignoring case; anything else, including null, gives
     * DEFAULT.
     */
    public Source translateSource(final String source) {
        if (Source.DESIGN_FILE_ATTRIBUTE.display.equalsIgnoreCase(source)) {
            return Source.DESIGN_FILE_ATTRIBUTE;
        }
        return Source.DEFAULT;
    }

    /**
     * A Single form with non-empty text yields a one-element array. Otherwise the child list
     * yields one entry per child, preferring its actualValue over its string value; e.g. children
     * (actual '10', text 'ten') and (no actual, text 'twenty') give ['10', 'twenty']. With
     * neither, the result is null.
     */
    public String[] getValues() {
        if (getType() == Form.Single && !StringUtil.isEmpty(getStringValue())) {
            return new String[] {getStringValue()};
        } else if (getAttributesList() != null && !getAttributesList().isEmpty()) {
            String[] values = new String[getAttributesList().size()];
            int i = 0;
            for (Attribute attribute : getAttributesList()) {
                if (StringUtil.isEmpty(attribute.getActualValue())) {
                    values[i++] = attribute.getStringValue();
                } else {
                    values[i++] = attribute.getActualValue();
                }
            }
            return values;
        } else {
            return null;
        }
    }
}
