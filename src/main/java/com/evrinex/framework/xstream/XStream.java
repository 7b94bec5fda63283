package com.evrinex.framework.xstream;

import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.Reader;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Provides utility methods for working with XStream.
 */
public final class XStream {
    private final static DomDriver driver = new DomDriver();
    private final static Hashtable omitFields = new Hashtable();
    private final static Hashtable aliases = new Hashtable();

    /**
     * Private constructor.
     */
    private XStream() {
    }

    /**
     * Set a field that will not be marshalled into XML. This can be used to omit any stored properties in your model.
     * 
     * @param objectName
     *            Name of the field that is omitted.
     * @param objectClass
     *            Class that contains the field.
     */
    public static void omitField(final String objectName, final Class objectClass) {
        omitFields.put(objectClass.getName() + "#" + objectName, new Object[] { objectClass, objectName });
    }

    /**
     * Add an alias object.
     * 
     * @param alias
     *            Name of the alias
     * @param objectClass
     *            Class whose name will be changed.
     */
    public static void alias(String alias, Class objectClass) {
        aliases.put(alias, objectClass);
    }

    /**
     * Sets the aliases into the passed in XStream.
     * 
     * @param xstream
     *            the XStream on which to set the aliases.
     */
    private static void setAliases(com.thoughtworks.xstream.XStream xstream) {
        Iterator i = aliases.keySet().iterator();

        while (i.hasNext()) {
            String alias = (String) i.next();
            xstream.alias(alias, (Class) aliases.get(alias));
        }
    }

    /**
     * Sets any omitted fields into the passed in XStream.
     * 
     * @param xstream
     *            the XStream on which to omit the fields.
     */
    private static void setOmitFields(com.thoughtworks.xstream.XStream xstream) {
        Iterator i = omitFields.values().iterator();

        while (i.hasNext()) {
            Object[] field = (Object[]) i.next();
            xstream.omitField((Class) field[0], (String) field[1]);
        }
    }

    /**
     * Gets a com.thoughtworks.xstream.XStream with the appropriate aliases and omitFields set.
     * 
     * @return the com.thoughtworks.xstream.XStream with the appropriate aliases and omitFields set.
     */
    public static com.thoughtworks.xstream.XStream getXStream() {
        com.thoughtworks.xstream.XStream xstream;

        xstream = new com.thoughtworks.xstream.XStream(driver);
        xstream.allowTypesByWildcard(new String[] { "com.evrinex.**" });
        setAliases(xstream);
        setOmitFields(xstream);

        return xstream;
    }

    /**
     * Converts an object to XML text.
     * 
     * @param obj
     *            the object to convert
     * @return an xml representation of the object
     */
    public static String toXML(Object obj) {
        return getXStream().toXML(obj);
    }

    /**
     * Converts xml to an object.
     * 
     * @param xml
     *            the xml in String form to convert
     * @return the object represented by the XML
     */
    public static Object fromXML(String xml) {
        return getXStream().fromXML(xml);
    }

    /**
     * Converts an xml reader object to an object.
     * 
     * @param reader
     *            contains the xml to convert
     * @return the object represented by the XML
     */
    public static Object fromXML(Reader reader) {
        return getXStream().fromXML(reader);
    }
}
