/*
 * Parses the allowed-products property once at class load into ALLOWED_PRODUCT_VALUES, mapping
 * each key to a set of allowed names. Entries are separated by "|" and each has the form
 * "key>name,name". For example, "part>door,window|x>y" gives part to {door, window} and x to {y}.
 * If the property is missing or empty, the map stays empty.
 */
package com.evrinex.seek.common;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The constants used throughout SEEK.
 *
 */

public class SeekConstants {

	public static final String ALLOWED_PRODUCTS_PROPERTY_NAME = "com.evrinex.seek.partatom.allowed.product.values";
	public static final String ALLOWED_PRODUCTS_PROPERTY_VALUE = PropertiesManager.getProperties().getProperty(ALLOWED_PRODUCTS_PROPERTY_NAME);
	public static final Map<String, Set<String>> ALLOWED_PRODUCT_VALUES = new HashMap<String, Set<String>>();
	
	static {
		if (!StringUtil.isEmpty(ALLOWED_PRODUCTS_PROPERTY_VALUE)){
			String[] products = ALLOWED_PRODUCTS_PROPERTY_VALUE.split("[|]");
			if (products != null && products.length > 0){
				String[] productAndNames;
				for (String product:products){
					if (StringUtil.isEmpty(product)){
						continue;
					}
					productAndNames = product.split(">");
					// Entries with no ">" or more than one, or with an empty side, are skipped. A
					// repeated key replaces the earlier set.
					if (productAndNames != null && productAndNames.length == 2 && !StringUtil.isEmpty(productAndNames[0]) && 
							!StringUtil.isEmpty(productAndNames[1])){
						String[] possibleProductNames = productAndNames[1].split(",");
						if (possibleProductNames != null && possibleProductNames.length > 0){
							HashSet<String> productNamesSet = new HashSet<String>();
							for (String productName:possibleProductNames){
								productNamesSet.add(productName);
							}
							ALLOWED_PRODUCT_VALUES.put(productAndNames[0], productNamesSet);
						}
					}
				}
			}
		}
	}
}
