package com.evrinex.seek.api.core;

import com.evrinex.framework.exception.FactoryException;
import com.evrinex.framework.util.StringUtil;

/**
 * IFormatter factory. This class picks the formatter implementation for the given API version and format.
 * 
 * @exclude_app_com
 * 
 */
public class FormatterFactory {
	/**
	 * Instantiates the formatter class for the given version and format.
	 * 
	 * @param version
	 * @param format
	 * @return IFormatter
	 * @throws FactoryException
	 */
	public static final IFormatter getFormatter(String version, Format format)
			throws FactoryException {
		IFormatter formatter = null;
		// Version cannot be empty
		if (StringUtil.isEmpty(version))
			throw new FactoryException("Version cannot be empty");
		// Formatter implementation for a specific version
		String formatterClassName = "com.evrinex.seek.api.impl." + version + "."
				+ "formatters" + "." + format.name();

		// For version "v2" and JSON this loads com.evrinex.seek.api.impl.v2.formatters.JSON, so
		// the version must be a valid package segment. The class needs a public no-argument
		// constructor.
		try {
			formatter = (IFormatter) Class.forName(formatterClassName)
					.newInstance();
		} catch (ClassNotFoundException e) {
			// Every reflection failure is rethrown as FactoryException, including a class that
			// does not implement IFormatter.
			throw new FactoryException(e);
		} catch (InstantiationException e) {
			throw new FactoryException(e);
		} catch (IllegalAccessException e) {
			throw new FactoryException(e);
		} catch (ClassCastException e) {
			throw new FactoryException(e);
		}
		return formatter;
	}

}
