package com.evrinex.framework.dwr;

import com.evrinex.framework.security.User;

import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;

/**
 * Finds the logged-on user of the current DWR call.
 */
public final class SecuredDwrHandler
{
	private SecuredDwrHandler()
	{
	}

	/**
	 * Returns the user whose login cookie came with the current DWR request, or null when there
	 * is none or the method is not called from a DWR request.
	 */
	public static User handleDwrRequest()
	{
		WebContext context = WebContextFactory.get();
		if (context == null || context.getHttpServletRequest() == null)
		{
			return null;
		}
		return User.getUserContext(context.getHttpServletRequest(), context.getHttpServletResponse());
	}
}
