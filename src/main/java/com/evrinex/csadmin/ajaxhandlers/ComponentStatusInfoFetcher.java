/*
 * Answers an AJAX request with the XML status of one component in one environment. When it cannot
 * find or probe the component, it returns the XML of a default ComponentStatus instead. The
 * component's type, host and port come from EnvironmentsInfoHolder's map for that environment. The
 * type picks the status checker, which then probes that host and port.
 */
package com.evrinex.csadmin.ajaxhandlers;

import com.evrinex.csadmin.common.EnvironmentsInfoHolder;
import com.evrinex.csadmin.common.model.ComponentInstanceInfo;
import com.evrinex.csadmin.common.model.ComponentStatus;
import com.evrinex.csadmin.common.monitor.statuschecker.ComponentStatusCheckerFactory;
import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ComponentStatusInfoFetcher extends AjaxHandler
{

	private static final String		COMP_NAME		= "COMP_NAME";

	private static final Logger		LOGGER			= Logger.getLogger(ComponentStatusInfoFetcher.class);


	@Override
	public String handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
		// Each catch below assigns a default status, so a failed lookup or probe still produces
		// XML.
		ComponentStatus compStatus = null;
		try
		{
			String environmentName = request.getParameter("ENV_NAME");
			String compName = request.getParameter(COMP_NAME);
			if (StringUtil.isEmpty(compName)
					|| StringUtil.isEmpty(environmentName))
			{
				// Missing parameters: report an unknown status
				return new ComponentStatus().toXML();
			}
			// A null at any step raises the NullPointerException caught below: an environment
			// whose lookup returns null, a component name missing from its map, or an instance
			// with no matched server instance.
			try
			{
				ComponentInstanceInfo compInst = EnvironmentsInfoHolder
						.getComponentInstanceInfoForEnv(environmentName).get(
								compName);
				compStatus = ComponentStatusCheckerFactory
						.getComponentStatusChecker(compInst.compType)
						.getComponentStatus(
								compInst.serverInstance.getHostName(),
								compInst.port);
			}
			catch (NullPointerException ignore)
			{
				// No instances found
				compStatus = new ComponentStatus();
			}
		}
		catch (Exception e)
		{
			LOGGER.error("Exveption occurred while querying component status", e);
			compStatus = new ComponentStatus();
		}
		return compStatus.toXML();
	}

}
