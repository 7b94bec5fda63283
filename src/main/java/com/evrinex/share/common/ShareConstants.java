/*
 * Builds the allowed thumbnail and design-file extension lists from configuration properties,
 * splitting each on "|", and copies them into sets for lookups.
 */
package com.evrinex.share.common;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

public class ShareConstants {

	/**
	 * Static fields initialize in textual order, so both arrays are filled before the static block
	 * below copies them into sets.
	 */
	public static final String[] allowedThumbFileExtensions = StringUtil.stringToArray(PropertiesManager.getProperties().getProperty("com.evrinex.share.allowed.thumbnail.extensions"), "|");

	public static final String[] allowedDesignFileExtensions = StringUtil.stringToArray(PropertiesManager.getProperties().getProperty("com.evrinex.share.allowed.designfile.extensions"), "|");
    
    public static final String META_DATA_FILE_EXTN = ".meta";

	public static final Set<String> ALLOWED_THUMB_EXTN_SET;
	public static final Set<String> ALLOWED_DESIGN_EXTN_SET;

	static {
		// Duplicate extensions collapse in the set, and lookups against it are exact and
		// case-sensitive.
		ALLOWED_THUMB_EXTN_SET = new HashSet<String>();
		for (String thumbExtn : allowedThumbFileExtensions) {
			ALLOWED_THUMB_EXTN_SET.add(thumbExtn);
		}
		ALLOWED_DESIGN_EXTN_SET = new HashSet<String>();
		for (String designExtn : allowedDesignFileExtensions) {
			ALLOWED_DESIGN_EXTN_SET.add(designExtn);
		}
	}

}
