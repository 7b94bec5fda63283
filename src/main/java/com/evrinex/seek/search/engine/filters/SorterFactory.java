/*
 * Picks an ISorter by type name and creates a new one on each call, falling back to an optional
 * default type.
 */
package com.evrinex.seek.search.engine.filters;

import com.evrinex.framework.exception.FactoryException;
import com.evrinex.framework.util.StringUtil;

public final class SorterFactory {

	public static ISorter getSorter(final String sorterType) throws FactoryException {
		return getSorter(sorterType, null);
	}
	
	/**
	 * A null name uses the default. An empty name with a default fails valueOf and also takes the
	 * default. Names are upper-cased, so name gives a NameSorter. Unknown names throw only when no
	 * default is given.
	 */
	public static ISorter getSorter(final String sorterType, SorterType defaultSorterType) throws FactoryException {
		if (StringUtil.isEmpty(sorterType) && defaultSorterType == null) {
			throw new FactoryException("Sorter type cannot be empty");
		}
		SorterType type = null;
		if (sorterType == null) {
			type = defaultSorterType;
		} else {
			try {
				type = SorterType.valueOf(sorterType.toUpperCase());
			} catch (IllegalArgumentException e) {
				if (defaultSorterType == null) {
					throw new FactoryException("Invalid sorter type", e);
				}
				type = defaultSorterType;
			}
		}
		
		switch (type) {
			case SPREAD:
				return new SpreadSorter();
			case NAME:
				return new NameSorter();
			default:
				throw new FactoryException("Could not determine type of sorter from " + sorterType);
		}
	}
}
