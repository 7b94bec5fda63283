/*
 * Decides for each feed whether a link type may be rendered, and looks up a configured file
 * extension for a link's type. A static initializer parses the non-renderable type list from
 * properties once, at class load, into a map from name to set of types, which isRenderable then
 * only reads.
 */
package com.evrinex.seek.common.util;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Link;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class LinkUtil {
	/**
	 * Keyed by feed id or DEFAULT; each value is the set of link types that are not to be
	 * rendered.
	 */
	private static final HashMap<String, Collection> nonRenderableTypeMap = new HashMap<String, Collection>();
	private static final String NON_RENDERABLE_DEFAULT_NAME = "DEFAULT";
	
	// property format: name;type,type,...|name;type,...
	static {
		String nonRenderableLinkTypesRaw = PropertiesManager.getProperties().getProperty("com.evrinex.search.nonrenderable.linktypes");
		
        if (!StringUtil.isEmpty(nonRenderableLinkTypesRaw)) {
        	String[] nonRenderableLinkTypeBucket = nonRenderableLinkTypesRaw.split("[|]");
        	String[] nonRenderableLinkTypeSubBucket; 
        	      	
        	for (int i=0; i<nonRenderableLinkTypeBucket.length; i++) {
        		nonRenderableLinkTypeSubBucket = nonRenderableLinkTypeBucket[i].split("[;]");
        		
        		// Segments without exactly one ';' are skipped, and a later segment with the same
        		// name replaces an earlier one.
        		if (nonRenderableLinkTypeSubBucket.length == 2) {   
        			String name = nonRenderableLinkTypeSubBucket[0];
        			String[] nonRenderableLinkTypes = nonRenderableLinkTypeSubBucket[1].split("[,]");

        			// Split drops trailing empty strings, so a type list of only commas yields no
        			// types and adds no entry.
        			if (nonRenderableLinkTypes.length != 0) {
        				Collection collection = new HashSet();        			
	        			for (int k=0; k<nonRenderableLinkTypes.length;k++)
	        				collection.add(nonRenderableLinkTypes[k]);
        				nonRenderableTypeMap.put(name, collection);
        			}
        		}
        	}        	
        }		
	}
    
	
	/**
	 * returns the extension configured for the link's type, or an empty string
	 * @param link
	 * @return
	 */
    public static String getLinkExtension(Link link) {
        String extension = "";
        
        // The type is lowercased for the key, so PDF reads reverse.extension.pdf; a missing
        // property yields an empty string.
        if (!StringUtil.isEmpty(link.getType()))
            extension = PropertiesManager.getProperties().getProperty("reverse.extension."+ link.getType().toLowerCase(),"");
        
        return extension;
    }

	public static boolean isRenderable(String linkType, String feedId) {
		if (!nonRenderableTypeMap.isEmpty()) {
			// A feed's own list replaces the DEFAULT list rather than adding to it: with
			// DEFAULT;pdf|feedA;dwg, pdf is renderable for feedA but not for feedB.
			Collection collection = nonRenderableTypeMap.get(feedId);
			
			//retun the default non renderable list if none exists
			if (collection == null)
				collection = nonRenderableTypeMap.get(NON_RENDERABLE_DEFAULT_NAME);
				
			//renderable unless listed as non renderable
			if (collection != null)
				return !collection.contains(linkType);
		}
		
		// Also reached when the property was empty or neither the feed nor DEFAULT has a list.
		return true;
	}
}
