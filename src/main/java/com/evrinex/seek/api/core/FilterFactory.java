/*
 * Creates version-specific IFilter objects by reflection. The class name is built from the version
 * and the Filter's toString, and the class's one-Object constructor is called with the filter
 * value.
 */
package com.evrinex.seek.api.core;

import com.evrinex.framework.exception.FactoryException;
import com.evrinex.framework.util.StringUtil;

import java.lang.reflect.InvocationTargetException;

public class FilterFactory {
	
	private static final String FILTER_SUFFIX = "Filter";
	
	/**
	 * Example: REL with version "v1" loads com.evrinex.seek.api.impl.v1.filters.RelFilter. That
	 * class needs a public constructor taking one Object. filter must be non-null. Every
	 * reflection failure is rethrown as FactoryException.
	 */
	public static final IFilter getFilter(Filter filter, String version, Object filterValue) throws FactoryException {
		// An empty version is rejected before any class lookup.
		if(StringUtil.isEmpty(version))
			throw new FactoryException("Version name cannot be empty");
		
		try {
			StringBuilder filterClassName = new StringBuilder();			
			filterClassName.append("com.evrinex.seek.api.impl.");
			filterClassName.append(version);
			filterClassName.append(".");
			filterClassName.append("filters");
			filterClassName.append(".");
			filterClassName.append(filter.toString());
			filterClassName.append(FILTER_SUFFIX);
			// getConstructor finds only a public constructor whose single parameter type is
			// exactly Object. A constructor taking a narrower type is not found and ends in
			// NoSuchMethodException.
			return (IFilter)Class.forName(filterClassName.toString()).getConstructor(new Class[]{Object.class}).newInstance(filterValue);
		}
		catch(ClassNotFoundException e) {
			throw new FactoryException(e);
		} catch (InstantiationException e) {
			throw new FactoryException(e);
		} catch (IllegalAccessException e) {
			throw new FactoryException(e);
		} catch (ClassCastException e) {
			throw new FactoryException(e);
		} catch (NoSuchMethodException e) {
			throw new FactoryException(e);
		} catch (InvocationTargetException e) {
			throw new FactoryException(e);
		}
	}
}
