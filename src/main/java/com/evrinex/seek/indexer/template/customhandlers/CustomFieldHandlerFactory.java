package com.evrinex.seek.indexer.template.customhandlers;

import com.evrinex.framework.exception.FactoryException;
import com.evrinex.framework.util.StringUtil;

public final class CustomFieldHandlerFactory
{
	/**
	 * Loads clazz by fully qualified name and builds it with its no-argument constructor. A
	 * missing class, a failed construction or a wrong type all end as FactoryException.
	 */
	public static ICustomFieldHandler getCustomFieldHandler(String clazz) throws FactoryException
	{
		// throw exception if clazz is null or empty
		if (StringUtil.isEmpty(clazz))
		{
			throw new FactoryException("Clazz could not be empty or null");
		}

		Class customHandlerClass = null;
		Object customHandlerObject = null;
		
		// initialize class object for clazz
		try
		{
			customHandlerClass = Class.forName(clazz);
		}
		catch (ClassNotFoundException e)
		{
			throw new FactoryException(e);
		}

		// instantiate custom handler object
		try
		{
			customHandlerObject = customHandlerClass.newInstance();
		}
		catch (IllegalAccessException e)
		{
			throw new FactoryException(e);
		}
		catch (InstantiationException e)
		{
			throw new FactoryException(e);
		}

		// throw exception if custom handler does not implement ICustomFieldHandler
		if (!(customHandlerObject instanceof ICustomFieldHandler))
		{
			throw new FactoryException("The clazz is not a valid ICustomFieldHandler. Clazz = " + clazz);
		}

		return (ICustomFieldHandler) customHandlerObject;
	}
}
