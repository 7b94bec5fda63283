/*
 * Carries flag details in package-visible fields and converts them to and from XML through one
 * shared XStream instance, which the static block configures before any call.
 */
package com.evrinex.site.community;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.Date;

/**
 * Holds flagged content information for XML serialization.
 */
class FlaggedContentInfoHolder {
	String reasonForFlag = null;
	String comments = null;
	Date timeStamp = null;
	String contentOwnerEmailAddress = null;
	String flaggedUrl = null;
	String contentOwnerUserName = null;

	private static final XStream xstream = new XStream(new DomDriver());

	static {

		// Makes the root element FlaggedContentInformation instead of the full class name.
		xstream.alias("FlaggedContentInformation", FlaggedContentInfoHolder.class);
		// Adds types under com.evrinex packages to those fromXml may create.
		xstream.allowTypesByWildcard(new String[] { "com.evrinex.**" });
	}

	static FlaggedContentInfoHolder fromXml(String xml) {
		return (FlaggedContentInfoHolder) xstream.fromXML(xml);
	}

	String toXml() {
		return xstream.toXML(this);
	}
}
