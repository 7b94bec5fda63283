/*
 * Reads per-manufacturer contact-me settings from the dynamic properties and answers whether to
 * show contact-me, which page to link and which email address to use. Every public method goes
 * through getManufContactMeInfo, which builds a fresh holder from the current properties on each
 * call. Settings that are absent or empty fall back to the holder's defaults.
 */
package com.evrinex.seek.common.util;

import com.evrinex.framework.util.DynamicPropertiesManager;
import com.evrinex.framework.util.Pair;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.StringUtil;

import java.util.List;

public final class ContactMeUtil {

	private static final String CONTACT_ME_PROPERTY_PREFIX = "com.evrinex.internalservices.contactme.manuf";
	private static final String CONTACT_ME_MANUF_SHOW = "show";
	private static final String CONTACT_ME_MANUF_EMAIL = "email";
	private static final String CONTACT_ME_MANUF_PAGE = "contactMePage";
	private static final String CONTACT_ME_PAGE_FOLDER = "contactme";

	/**
	 * Returns false only for an empty name or when no properties exist for the manufacturer; when
	 * properties exist but none sets "show", the default true is returned.
	 */
	public static boolean canDisplayContactMe(String manufacturer) {
		if (StringUtil.isEmpty(manufacturer)) {
			return false;
		}
		
		ManufContactMeInfoHolder infoHolder = getManufContactMeInfo(manufacturer);
		if (infoHolder == null) {
			return false;
		}

		return infoHolder.show;
	}

	/**
	 * Holds only when exactly one filter is applied and its key is "manufacturer", compared
	 * ignoring case.
	 */
	public static boolean canDisplayContactMe(List<Pair<String, String>> appliedFilters) {
		if (appliedFilters == null || appliedFilters.size() != 1) {
			return false;
		}

		Pair<String, String> filterPair = appliedFilters.get(0);
		if (filterPair == null) {
			return false;
		}

		if (!filterPair.getKey().equalsIgnoreCase("manufacturer")) {
			return false;
		}

		return canDisplayContactMe(filterPair.getValue());
	}
	
	/**
	 * Prefixes the configured page with the folder, so a page "acme.html" becomes
	 * "contactme/acme.html"; null when no settings or no page are found.
	 */
	public static String getManufContactMePage(String manufName) {
		if (StringUtil.isEmpty(manufName)) {
			return null;
		}
		
		String contactPage = null;
		ManufContactMeInfoHolder infoHolder = getManufContactMeInfo(manufName);
		if(infoHolder != null){
			contactPage = infoHolder.contactMePage;
		}
		
		if (StringUtil.isEmpty(contactPage)) {
			return null;
		}
		
		return (CONTACT_ME_PAGE_FOLDER +"/"+ contactPage);
	}
	
	/**
	 * An empty name gives null, but a name with no settings gives an empty string.
	 */
	public static String getManufEmailAddress(String manufName) {
		if (StringUtil.isEmpty(manufName)) {
			return null;
		}
		
		ManufContactMeInfoHolder infoHolder = getManufContactMeInfo(manufName);
		return (infoHolder != null) ? infoHolder.manufEmailAddress: "";
	}
	

	/**
	 * Returns null when there are no properties at all or no property names under the
	 * manufacturer's prefix.
	 */
	private static ManufContactMeInfoHolder getManufContactMeInfo(final String manufName) {
		if (StringUtil.isEmpty(manufName)) {
			return null;
		}
		
		Properties properties = DynamicPropertiesManager.getProperties();
		if (properties == null || properties.isEmpty()) {
			return null;
		}

		// Key is normalised, e.g. " Foo Bar" is looked up under the prefix plus ".foo_bar.".
		List<String> contactMeManufProperties = properties.getPropertyNames(CONTACT_ME_PROPERTY_PREFIX + "."
				+ manufName.trim().toLowerCase().replace(" ", "_") + ".");
		if (contactMeManufProperties == null || contactMeManufProperties.isEmpty()) {
			return null;
		}
		
		ManufContactMeInfoHolder infoHolder = new ManufContactMeInfoHolder();
		infoHolder.manufName = manufName;
		
		// Each name is matched by substring over the whole property name, testing email, then
		// contactMePage, then show, so the first test that matches decides the field.
		for (String contactMeManufProp : contactMeManufProperties) {
			
			String propValue = properties.getProperty(contactMeManufProp);
			// Skipping empty values keeps the holder's defaults in place.
			if(StringUtil.isEmpty(propValue)){
				continue;
			}
			
			if(contactMeManufProp.contains(CONTACT_ME_MANUF_EMAIL)){
				infoHolder.manufEmailAddress = propValue;
			}
			else if(contactMeManufProp.contains(CONTACT_ME_MANUF_PAGE)){
				infoHolder.contactMePage = propValue;
			}
			else if(contactMeManufProp.contains(CONTACT_ME_MANUF_SHOW)){
				// Any value other than "true", ignoring case, turns display off.
				infoHolder.show = Boolean.parseBoolean(propValue);
			}
		}
		
		return infoHolder;
	}
	
	/**
	 * Defaults are empty strings and show set to true, and they apply to any setting the
	 * properties leave out.
	 */
	private static class ManufContactMeInfoHolder {
		private String manufName = "";
		private String contactMePage = "";
		private String manufEmailAddress = "";
		private boolean show = true;
	}
}
