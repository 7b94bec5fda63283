package com.evrinex.seek.common.taxonomy;

import org.apache.log4j.Logger;

/**
 * This class is extended to support canonical attributes.
 */
public class CanonicalCategory extends TaxonomyCategory {
	static Logger logger = Logger.getLogger(CanonicalCategory.class.getName());
	
	/**
	 * This method maps the id to the canonical attribute.
	 * @param attribute
	 */
	public void addCanonicalAttribute(CanonicalAttribute attribute) {
		// The key comes from convertId2Key, the same conversion that getCanonicalAttributeById
		// uses for lookup.
		attributesById.put(convertId2Key(attribute.getId()), attribute);
	}
	
	/**
	 * Maps a variation name to the canonical attribute; null names are ignored.
	 */
	@Override
	public void addVariation(String name, CanonicalAttribute attribute) {
		if(name == null) {
			return;
		}
		
		// A later variation whose name maps to the same key replaces the earlier mapping.
		attributesByName.put(convertName2Key(name), attribute);
	}
	
	public CanonicalAttribute getCanonicalAttributeById(String id) {
		if(id == null) {
			return(null);
		}
		
		return(attributesById.get(convertId2Key(id)));
	}
}
