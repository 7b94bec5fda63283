/*
 * Returns XML describing the component instances of one named environment, or of every environment
 * when the name is "All". Each component key is prefixed with its environment name. That lets maps
 * from several environments merge into one without overwriting components that share a name. A
 * missing name, an empty environment list or any exception yields an empty string instead of XML.
 */
package com.evrinex.csadmin.ajaxhandlers;

import com.evrinex.csadmin.common.EnvironmentsInfoHolder;
import com.evrinex.csadmin.common.model.ComponentInstanceInfo;
import com.evrinex.csadmin.common.xml.ComponentInstanceInfoXMLMarshaller;
import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * AJAX REST API for retrieving the environment and component instances for a given environment. This API can also be
 * used to retrieve the component instances from all of the environments.
 * 
 */
public class EnvironmentsInfoFetcher extends AjaxHandler
{
	public static final String			ENV_NAME	= "ENV_NAME";

	public static final String			ENV_ALL		= "All";

	private static final Logger			LOGGER		= Logger.getLogger(EnvironmentsInfoFetcher.class);


	@Override
	public String handleRequest(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException,
			IOException
	{
		try
		{
			String environmentName = request.getParameter(ENV_NAME);

			// An empty or absent name returns an empty string. The "All" check after it is exact
			// and case-sensitive, so "all" is looked up as an ordinary environment name.
			if (StringUtil.isEmpty(environmentName))
			{
				return "";
			}
			else if (environmentName.equals(ENV_ALL))
			{
				List<String> envNames = EnvironmentsInfoHolder.getEnvironmentsList();
				if (envNames != null && envNames.size() > 0)
				{
					Map<String, ComponentInstanceInfo> componentInstMap = new HashMap<String, ComponentInstanceInfo>();
					for (String envName : envNames)
					{
						// Example: component "web1" in environment "qa" becomes key "qa_web1". If
						// any environment's lookup returns null, iterating it throws, and the
						// outer catch turns the whole response into an empty string.
						componentInstMap.putAll(updateCompInstMapWithEnvName(envName, EnvironmentsInfoHolder
								.getComponentInstanceInfoForEnv(envName)));
					}
					return ComponentInstanceInfoXMLMarshaller.toXML(componentInstMap);
				}
				else
				{
					return "";
				}
			}

			return ComponentInstanceInfoXMLMarshaller
					.toXML(updateCompInstMapWithEnvName(environmentName,
							EnvironmentsInfoHolder.getComponentInstanceInfoForEnv(environmentName)));
		}
		catch (Exception e)
		{
			LOGGER.error("Exception occurred while querying list of environments", e);
			return "";
		}
	}


	// Prefixes each component name with its environment name
	private Map<String, ComponentInstanceInfo> updateCompInstMapWithEnvName(String environmentName,
			Map<String, ComponentInstanceInfo> componentInstMap)
	{
		// Builds a new map, so the map cached by EnvironmentsInfoHolder keeps its unprefixed keys.
		Map<String, ComponentInstanceInfo> updatedCompInstMap = new HashMap<String, ComponentInstanceInfo>();

		for (Map.Entry<String, ComponentInstanceInfo> entry : componentInstMap.entrySet())
		{
			updatedCompInstMap.put(environmentName + "_" + entry.getKey(), entry.getValue());
		}
		return updatedCompInstMap;
	}

}
