/*
 * Resolves the link parameter to an entry under the data path and returns that entry's part
 * attributes as a hand-built JSON string. Any text before the data path is cut off, and the
 * canonical path must lie inside the data directory before the entry is loaded. The entry must
 * have an item, after which AttributesUtil supplies a map from part key to that part's attribute
 * map, which getJsonResponse writes out. Every failure, including any exception, yields an empty
 * string after a log message.
 */
package com.evrinex.seek.api.entry;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.exception.PropertyException;
import com.evrinex.framework.util.PathUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Item;
import com.evrinex.seek.common.util.AttributesUtil;
import com.evrinex.seek.common.util.EntryUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/** Returns the part attributes of the entry at the given link parameter as JSON.
 */
public class GetLinkMetaData extends AjaxHandler {

    public static final String LINK_PARAM               = "link";
    public static final String JSON_ATTRIBUTES_ARRAY_NAME       = "attributes";
    public static final String JSON_PART_NAME           = "parts";
    public static final String JSON_PART_ATTRIBUTES_ARRAY_NAME  = "partattributes";
    public static final String JSON_PART_TITLE          = "title";
    public static final String ATTRIBUTES_NAME          = "name";
    public static final String ATTRIBUTES_VALUE         = "value";

    /**
     * Key read from each part's attribute map to title that part in the JSON output.
     */
    public static final String PART_TITLE_ATTRIBUTE     = "title";

    private static final Logger LOGGER = Logger.getLogger(GetLinkMetaData.class);

    @Override
    public String handleRequest(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

        try {
            String linkParamValue = request.getParameter(LINK_PARAM);

            // For MEtadata request , link id should not be null.
            if (StringUtil.isEmpty(linkParamValue)) {
                LOGGER.warn(String.format("Request didn't have %s parameter set", LINK_PARAM));
                return "";
            }

            Entry metaDataEntry = null;
            
            // The actual path for meta data entry should be later than Data Path/
            int dataPathIndex = linkParamValue.indexOf(PathUtil.getDataPath());
            if(dataPathIndex > 0){
                linkParamValue = linkParamValue.substring(dataPathIndex);
            }
            // Checked after trimming, on canonical paths, so ".." segments are resolved before the
            // comparison.
            if (!isWithinDataPath(linkParamValue)) {
                LOGGER.warn("Requested path is outside of the data path " + linkParamValue);
                return "";
            }
            try {

                // A persistence failure is logged and answered with an empty string here,
                // separately from the outer catch.
                metaDataEntry = EntryUtil.retrieveEntry(linkParamValue);
            } catch (PersistenceException e) {
                LOGGER.error("Could not retrive entry from given path", e);
                return "";
            }
            if (metaDataEntry == null) {
                LOGGER.error("Could not retrive entry from given path " + linkParamValue);
                return "";
            }

            Item item = metaDataEntry.getItem();
            // Without an item there is no part information to return.
            if (item == null) {
                LOGGER.error("Meta data for entry does not contain any part information " + linkParamValue);
                return "";
            }
 
            // TreeMap keys keep the parts, and each part's attributes, in sorted key order in the
            // output.
            TreeMap<String, TreeMap<String, String>> attributesMap = AttributesUtil.getAttributes(metaDataEntry);
            return getJsonResponse(attributesMap);
            
        } catch (Exception e) {
            // Any other exception is logged, and the method falls through to the empty-string
            // return below.
            LOGGER.error(e);
        }

        return "";
    }

    /**
     * Resolves the path to canonical form and accepts it only if it equals the canonical data
     * directory or lies beneath it. With base "/srv/data", "/srv/data/a" passes, while
     * "/srv/data2/a" and "/srv/data/../etc" fail.
     */
    private static boolean isWithinDataPath(final String path) throws IOException, PropertyException {
        String dataPath = PathUtil.getDataPath();
        File base = new File(dataPath).getCanonicalFile();
        File target = new File(path);
        // Relative paths are resolved against the data directory, except that one already starting
        // with the data path text is canonicalised as given.
        if (!target.isAbsolute() && !path.startsWith(dataPath)) {
            target = new File(base, path);
        }
        String basePath = base.getPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator makes the prefix test match whole path segments only.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
    }

    /** Writes every remaining character below 0x20 as a JSON unicode escape. */
    private static String escapeControlChars(final String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds {"attributes":{"parts":[{"title":...,"partattributes":[{"name":...,"value":...}]}]}}.
     * Parts with a null or empty map are skipped, and i counts only the parts written, so commas
     * fall only between emitted parts.
     */
    private static String getJsonResponse(TreeMap<String, TreeMap<String, String>> attributes) {

        StringBuffer jsonResponse = new StringBuffer();
        jsonResponse.append("{\"attributes\":");
        
         int i = 0;
        jsonResponse.append("{\"parts\":[");
            for (Map.Entry<String, TreeMap<String, String>> part : attributes.entrySet()) {

                TreeMap<String, String> partAttributes = part.getValue();
                if ((partAttributes != null) && !partAttributes.isEmpty()) {

                    String partTitle = null;
                    partTitle = partAttributes.get(PART_TITLE_ATTRIBUTE);
                    // With no title attribute, the part's map key serves as its title.
                    if(StringUtil.isEmpty(partTitle)){
                        partTitle = part.getKey(); 
                        
                    }
                    
                    if( i > 0){
                        jsonResponse.append( ",");
                    }
                    // Backslashes are doubled before quotes are escaped, so the added escape
                    // characters are not escaped again.
                    jsonResponse.append( "{\"" + JSON_PART_TITLE + "\":\""  + partTitle.replace("\\", "\\\\").replace("\"", "\\\"") + "\",");
                    jsonResponse.append("\"" + JSON_PART_ATTRIBUTES_ARRAY_NAME + "\":[");
                        int j =0;
                        for (Map.Entry<String, String> attributeEntry : partAttributes.entrySet()) {
                            
                            String name = AttributesUtil.rectifyAttributeName(attributeEntry.getKey());
                            
                            String value = attributeEntry.getValue();
        
                            value = value.replace("\\", "\\\\");
                            value = value.replace("\n", "\\n");
                            value = escapeControlChars(value);
                            value = value.replace("\"", "\\\"");
                            jsonResponse.append("{");
                            jsonResponse.append("\"" + ATTRIBUTES_NAME + "\":");
                            jsonResponse.append( "\"" + name  + "\",");
                            
                            jsonResponse.append("\"" + ATTRIBUTES_VALUE + "\":");
                            jsonResponse.append( "\"" + value + "\"");
                            jsonResponse.append("}");
                            
                            // j runs over every entry in the map, including the title attribute,
                            // so a comma follows each attribute except the last.
                            if( j < (partAttributes.size() -1)){
                                jsonResponse.append( ",");
                            }
                            j++;
                        }
                    jsonResponse.append ("]");
                    jsonResponse.append("}");
                    i++;
                }
            }
            
            jsonResponse.append("]}");
            jsonResponse.append("}");
            
            return jsonResponse.toString();
        }
    }
