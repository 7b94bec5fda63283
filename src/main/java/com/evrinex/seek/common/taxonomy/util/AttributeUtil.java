package com.evrinex.seek.common.taxonomy.util;

import com.evrinex.framework.util.StringUtil;

public final class AttributeUtil {
    private AttributeUtil() {
    }

    /**
     * @description here we will remove all whitespaces and replace / with "or", remove _ and then converts the attribute name to lowercase to make sure that both key and value in hashtable are converted uniquely
     * @param string
     * @return String
     */
    public static String convertString2Key(String string) {
        if (!StringUtil.isEmpty(string)) {
            // Example: " Length / Width_Max" becomes "lengthorwidthmax".
            return string.trim().replaceAll("\\s", "").replace("/", "or").replace("_", "").toLowerCase();
        }
        // Input that StringUtil.isEmpty accepts yields null, not an empty key.
        return null;
    }

}
