/*
 * Caches, in static maps, the environments and component instances described by files in the root
 * directory's environments folder. The class initializer loads each environment's owners and each
 * component's port and type. The environment list and each environment's instances load lazily on
 * first request. Loading an environment first reads its EC2 instance XML into a map keyed by host
 * name. It then reads its host properties, resolving each component's host name through that map
 * and adding the owners, port and type.
 */
package com.evrinex.csadmin.common;

import com.evrinex.csadmin.common.enums.ComponentType;
import com.evrinex.csadmin.common.enums.EnvironmentType;
import com.evrinex.csadmin.common.model.ComponentInstanceInfo;
import com.evrinex.csadmin.common.model.ComponentStatus;
import com.evrinex.framework.build.push.EC2ServerInstance;
import com.evrinex.framework.build.push.ServerInstance;
import com.evrinex.framework.build.push.xml.ServerInstanceXMLMarshaller;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.DirBrowser;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EnvironmentsInfoHolder
{
	private static final String						EC2_ENV_PROPERTIES_FILE_NAME_PREFIX	= "properties.ec2";

	// under the root dir, where the property files below are loaded from
	private static final String						ENVIRONMENTS_DIR					= com.evrinex.framework.Constants.ROOT_DIR + "/environments";

	private static final String						EC2_HOST_FILE_PREFIX				= "host-";

	private static final String						EC2_HOST_FILE_SUFFIX				= ".properties";

	private static final String						EC2_INSTANCES_FILE_PREFIX			= "ec2-instances";

	private static final String						EC2_INSTANCES_FILE_SUFFIX			= ".xml";

	private static final String						PORTS_PROPERTIES_FILE				= "ports.properties";

	private static final String						ENV_OWNERS_PROPERTIES_FILE			= "environment-owners.properties";

	private static final Logger						LOGGER								= Logger
																								.getLogger(EnvironmentsInfoHolder.class);

	// TODO: We need to come up with a sensible cache
	private final static List<String>				environmentsList							= new ArrayList<String>();

	/**
	 * Environment name to component name to instance. An environment gets an entry only once its
	 * host file yields at least one component.
	 */
	private static final Map<String, Map<String, ComponentInstanceInfo>>	envToCompInstanceMap	= new HashMap<String, Map<String, ComponentInstanceInfo>>();

	/**
	 * Environment name to host name to EC2 instance, filled from the ec2-instances XML and read
	 * while host properties are resolved.
	 */
	private static final Map<String, Map<String, EC2ServerInstance>>		envToEC2InstanceMap		= new HashMap<String, Map<String, EC2ServerInstance>>();

	private static final Map<String, String>		envToOwnersMap						= new HashMap<String, String>();

	/*
	 * Map of Component Name -> Properties (port and type of component)
	 */
	private static final Map<String, ComponentProperties>		compNameToCompPropertiesMap			= new HashMap<String, ComponentProperties>();

	static
	{

		// Both loads run once, when the class initializes. Failures are only logged, leaving the
		// maps empty or partly filled.
		loadOwnersMap();
		loadCompPropertiesMap();
	}


	/**
	 * Returns the shared list itself, not a copy. While it is empty, every call rescans the
	 * folder. Once it is non-empty, it is never reloaded.
	 */
	public static synchronized List<String> getEnvironmentsList()
	{
		// Obtain a view of the loaded environments
		if (environmentsList == null || environmentsList.size() <= 0) {
			try
			{
				loadEnvironmentsList();
			}
			catch (ActionException e)
			{
				LOGGER.error("Exception thrown while looking for environments", e);
				if (environmentsList != null)
				{
					// Clears entries a failed scan may have added, so the next call does a full
					// rescan rather than returning a partial list.
					environmentsList.clear();
				}
			}
		}
		return environmentsList;
	}


	public static Map<String, ComponentInstanceInfo> getComponentInstanceInfoForEnv(final String environmentName)
	{
		try
		{
			// If we did not load instances, lets do so and add it to the cache
			synchronized (envToCompInstanceMap) {
				// Loading runs while holding the lock, so two concurrent first requests for one
				// environment do not both load it. If the load finds no components, no key is
				// stored, so each later call rescans the folder and returns null.
				if (!envToCompInstanceMap.containsKey(environmentName))
				{
					loadCompInstanceInfoForEnv(environmentName);
				}
				return envToCompInstanceMap.get(environmentName);
			}
		}
		catch (Exception e)
		{
			LOGGER.error("Exception occurred while getting information for environment: " + environmentName, e);

		}

		// A null here, or from the get above when loading stored nothing, means no components are
		// known for the environment.
		return null;
	}

	/*
	 * Update the status for the component in the environment
	 */
	public static void updateComponentStatus(final String envName, final String compName, final ComponentStatus compStatus)
	{
		try
		{
			synchronized (envToCompInstanceMap) {
				// Only instances already loaded are updated. This method never triggers a load, so
				// a status for an unloaded environment or unknown component is dropped.
				if (envToCompInstanceMap.containsKey(envName))
				{
					Map<String, ComponentInstanceInfo> compInstMap = envToCompInstanceMap.get(envName);
					if (compInstMap.containsKey(compName))
					{
						compInstMap.get(compName).compStatus = compStatus;
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.error("Exception occurred while getting information for environment: " + envName, e);

		}
		return;
	}

	public static String getOwenrsFromEnvironment(String envName)
	{
		if (envToOwnersMap == null) {
			return null;
		}
		// Keyed by environment name exactly as written in environment-owners.properties; unknown
		// names give null.
		return envToOwnersMap.get(envName);
	}

	private static void loadCompInstanceInfoForEnv(final String environmentName)
	{
		// The XML scan must run first, because the host properties scan resolves each host name
		// through the EC2 map that the XML scan fills.
		try
		{
			// Find the server instance properties
			DirBrowser browser = new DirBrowser(ENVIRONMENTS_DIR, ".xml", new DirBrowser.FileAction() {
				public void execute(DirBrowser browser, File file) throws ActionException
				{
					addToEnvToServerInstanceMap(file, environmentName);
				}
			}, null);
			browser.scanDirectory();

			// Find the host properties of the environment's components
			browser = new DirBrowser(ENVIRONMENTS_DIR, ".properties", new DirBrowser.FileAction() {
				public void execute(DirBrowser browser, File file) throws ActionException
				{
					String fileName = file.getName();
					if (fileName.equals(EC2_HOST_FILE_PREFIX + environmentName + EC2_HOST_FILE_SUFFIX))
					{
						addToEnvToCompInstanceMap(file, environmentName);
					}
				}
			}, null);
			browser.scanDirectory();
		}
		catch (ActionException e)
		{
			LOGGER.error("Exception occurred while loading EC2 instance/host properties filesz", e);
		}

	}

	/*
	 * Populates the environmentName to component instance map with data from the host file
	 */
	private static void addToEnvToCompInstanceMap(final File file, final String environmentName)
	{
		if (file == null || StringUtil.isEmpty(environmentName))
		{
			return;
		}

		Properties hostProperties = PropertiesManager.getProperties("environments/" + file.getName());
		if (hostProperties == null)
		{
			LOGGER.warn(String.format("Could not load host properties for environment %s at %s", environmentName,
					file.getPath()));
			return;
		}

		for (Map.Entry<Object, Object> entry : hostProperties.entrySet())
		{
			String key = (String) entry.getKey();
			String value = (String) entry.getValue(); // value is host name

			if (StringUtil.isEmpty(key) || StringUtil.isEmpty(value))
			{
				continue;
			}

			// The component name is the text before the first dot, e.g. key "web1.host" gives
			// "web1". A key with no dot makes substring(0, -1) throw
			// StringIndexOutOfBoundsException, and a key starting with a dot is skipped below.
			String componentName = key.substring(0, key.indexOf("."));
			if (StringUtil.isEmpty(componentName))
			{
				continue;
			}

			ComponentInstanceInfo compInstInfo = new ComponentInstanceInfo();
			compInstInfo.componentName = componentName;
			compInstInfo.environmentName = environmentName;
			compInstInfo.envType = EnvironmentType.getEnvTypeFromName(environmentName);
			// Null when the environment has no EC2 instances loaded or none has this host name, so
			// callers must check it before dereferencing.
			compInstInfo.serverInstance = getEC2ServerInstForComp(environmentName, value); // Instance name is value

			// Digits are stripped before the lookup, so instance "web1" uses the ports entry for
			// "web".
			ComponentProperties compProperties = getCompProperties(componentName);
			if (compProperties == null)
			{
				LOGGER.warn("Could not load component properties for " + componentName);
			}
			else
			{
				// Without a ports entry, type and port keep whatever defaults
				// ComponentInstanceInfo gives them.
				compInstInfo.compType = compProperties.compType;
				compInstInfo.port = compProperties.port;
			}

			// Assume that the owners would be generally the same for an environment
			compInstInfo.owners = envToOwnersMap.get(environmentName);

			Map<String, ComponentInstanceInfo> compInstMapForEnv = envToCompInstanceMap.get(environmentName);
			if (compInstMapForEnv == null)
			{
				compInstMapForEnv = new HashMap<String, ComponentInstanceInfo>();
				envToCompInstanceMap.put(environmentName, compInstMapForEnv);
			}

			// A repeated component name in the same file replaces the entry processed earlier.
			compInstMapForEnv.put(componentName, compInstInfo);
		}
	}


	/*
	 * Load EC2 instances from a xml. This xml essentially contains information about all the ec2 instances associated
	 * with the environment
	 */
	private static void addToEnvToServerInstanceMap(final File file, final String environmentName)
	{
		if (file == null || StringUtil.isEmpty(environmentName))
		{
			return;
		}
		// Errors below are logged and not rethrown, so execute returns normally and a bad
		// instances file only leaves the map incomplete.
		try
		{
			String fileName = file.getName();
			// Example: environment "qa" matches only "ec2-instances-qa.xml"; every other XML file
			// in the folder is ignored.
			if (fileName.equals(EC2_INSTANCES_FILE_PREFIX + "-" + environmentName + EC2_INSTANCES_FILE_SUFFIX))
			{
				BufferedReader inBufferedReader = null;
				try
				{
					inBufferedReader = new BufferedReader(new FileReader(file.getAbsolutePath()));
					StringBuffer xml = new StringBuffer();
					String str = "";
					// Lines are appended without their line breaks, so the XML is parsed as one
					// joined string.
					while ((str = inBufferedReader.readLine()) != null)
					{
						xml.append(str);
					}
					ArrayList<ServerInstance> instances;
					instances = ServerInstanceXMLMarshaller.fromXML(xml.toString());
					if (instances != null && instances.size() > 0) {
						for (ServerInstance instance : instances)
						{
							Map<String, EC2ServerInstance> instanceMapForEnv = envToEC2InstanceMap.get(environmentName);
							if (instanceMapForEnv == null)
							{
								instanceMapForEnv = new HashMap<String, EC2ServerInstance>();
								envToEC2InstanceMap.put(environmentName, instanceMapForEnv);
							}
							
							// Each parsed instance is cast to EC2ServerInstance, and one of
							// another class throws ClassCastException, which the last catch logs,
							// keeping instances added before it. Instances sharing a host name
							// overwrite each other, and the last one is kept.
							instanceMapForEnv.put(((EC2ServerInstance)instance).getHostName(), (EC2ServerInstance)instance);
						}						
					}
					else {
						LOGGER.warn("Could not deserialize ec2 instances properties file " + file.getAbsolutePath());
					}
				}
				finally
				{
					IOUtils.close(inBufferedReader);
				}
			}
		}
		catch (FileNotFoundException e) {
			LOGGER.error("EC2 instance file could not be found", e);
		}
		catch (IOException e) {
			LOGGER.error("Exception occurred while reading EC2 instance file", e);
		}
		catch (Exception e) {
			LOGGER.error("Unknown exception occurred while reading EC2 instance file", e);
		}
	}


	private static EC2ServerInstance getEC2ServerInstForComp(String envName, String hostName)
	{
		try
		{
			// A missing environment map makes the chained get throw NullPointerException, which
			// becomes a null result below.
			return envToEC2InstanceMap.get(envName)
					.get(hostName);

		}
		catch (NullPointerException e) {
			// Ignore.
		}

		return null;
	}


	/*
	 * Load all environments. Environments in csadmin are determined by files whose names start with properties.ec2
	 */
	private static void loadEnvironmentsList() throws ActionException
	{
		if (environmentsList == null || environmentsList.size() <= 0) {
			// Only names starting with "properties.ec2" count. The environment name is everything
			// after the first dot, e.g. "properties.ec2.qa" gives "ec2.qa".
			DirBrowser browser = new DirBrowser(ENVIRONMENTS_DIR, null, new DirBrowser.FileAction() {
				public void execute(DirBrowser browser, File file) throws ActionException
				{
					String fileName = file.getName();
					if (fileName.startsWith(EC2_ENV_PROPERTIES_FILE_NAME_PREFIX))
					{
						environmentsList.add(fileName.substring(fileName.indexOf(".") + 1));
					}
				}
			}, null);
			browser.scanDirectory();
		}
	}


	private static void loadOwnersMap()
	{
		try
		{
			// Find the environment owners information
			DirBrowser browser = new DirBrowser(ENVIRONMENTS_DIR, ".properties", new DirBrowser.FileAction() {
				public void execute(DirBrowser browser, File file) throws ActionException
				{
					String fileName = file.getName();
					if (fileName.equals(ENV_OWNERS_PROPERTIES_FILE))
					{
						addToEnvToOwnersMap(file);
					}
				}
			}, null);
			browser.scanDirectory();
		}
		catch (ActionException e)
		{
			LOGGER.error("Exception occurred while reading owners properties file", e);
		}
	}

	private static ComponentProperties getCompProperties(String compInstanceName)
	{
		// Removes every digit anywhere in the name, e.g. "web12" and "we1b2" both become "web".
		compInstanceName = compInstanceName.replaceAll("\\d", "");
		return compNameToCompPropertiesMap.get(compInstanceName);
	}


	private static void loadCompPropertiesMap()
	{
		try
		{
			// Find the component types, port information
			DirBrowser browser = new DirBrowser(ENVIRONMENTS_DIR, ".properties", new DirBrowser.FileAction() {
				public void execute(DirBrowser browser, File file) throws ActionException
				{
					String fileName = file.getName();
					if (fileName.equals(PORTS_PROPERTIES_FILE))
					{
						addToCompPropertiesMap(file);
					}
				}
			}, null);
			browser.scanDirectory();
		}
		catch (ActionException e)
		{
			LOGGER.error("Exception occurred while reading ports properties file", e);
		}
	}


	private static void addToEnvToOwnersMap(File file)
	{
		if (file == null)
		{
			return;
		}

		Properties envOwnersProperties = PropertiesManager.getProperties("environments/" + file.getName());
		if (envOwnersProperties == null)
		{
			LOGGER.info("No owners properties defined for environments at " + file.getPath());
			return;
		}

		// Each key is an environment name and each value is that environment's owners string.
		for (Map.Entry<Object, Object> propEntry : envOwnersProperties.entrySet())
		{
			String key = (String) propEntry.getKey();
			String value = (String) propEntry.getValue();

			envToOwnersMap.put(key, value);
		}
	}


	private static void addToCompPropertiesMap(File file)
	{
		if (file == null)
		{
			return;
		}

		Properties ports = PropertiesManager.getProperties("environments/" + file.getName());

		if (ports == null)
		{
			LOGGER.info("No ports properties defined for components at " + file.getPath());
			return;
		}

		for (Map.Entry<Object, Object> propEntry : ports.entrySet())
		{
			String key = (String) propEntry.getKey();
			// Any key containing "debug" anywhere is skipped, so a debug port never replaces a
			// component's main port.
			if (key.contains("debug"))
			{
				continue;
			}
			String port = (String) propEntry.getValue();

			// Example: key "web.port" with value "8080" gives component "web", port "8080" and
			// type WEB. The type comes from the whole key, with "web" checked before "console".
			// Keys sharing the text before the dot overwrite each other, and whichever is
			// processed last is kept.
			String compName = key.substring(0, key.indexOf("."));
			ComponentProperties componentProperties = new ComponentProperties();
			componentProperties.compName = compName;
			componentProperties.port = port;
			componentProperties.compType = key.contains("web") ? ComponentType.WEB : (key.contains("console") ? ComponentType.CONSOLE
					: ComponentType.UNKNOWN);

			compNameToCompPropertiesMap.put(compName, componentProperties);
		}
	}

	/**
	 * Port and type for one component name, stored in compNameToCompPropertiesMap under the text
	 * before the first dot of a ports key.
	 */
	private static class ComponentProperties
	{
		String			compName	= null;

		String			port		= null;

		ComponentType	compType	= ComponentType.UNKNOWN;
	}
}
