/*
 * Builds a static pool of connections from the XML file resource.conf under Constants.ROOT_DIR and
 * lends them out by resource type and name. The static initializer runs Initializer.init and then
 * initializeResources, which loads only once. For each driver type it reads the elements for the
 * current environment and expands any numeric range in their names. It then creates INSTANCE
 * connection objects per expanded name by reflection and checks each into the shared ResourcePool.
 * checkOut, checkIn and releaseResources just delegate to that pool, so callers must check in
 * every connection they check out.
 */
package com.evrinex.framework.rm;

import com.evrinex.framework.Constants;
import com.evrinex.framework.Initializer;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StopWatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ResourceManager {
	private static boolean initialized = false;
	public static final int RESOURCE_TYPE_NET = 0;
	public static final int RESOURCE_TYPE_PIPE = 1;

	private static final String CONFIG_FILE_RESOURCE = "resource.conf";
	
	private static ResourcePool resourcePool = new ResourcePool();
	/**
	 * Indexed by the RESOURCE_TYPE constants; loadDriverList fills each slot with the driver whose
	 * id equals its index.
	 */
	private static Resource[] resourceList = new Resource[2];
	
	static {
		Initializer.init();		
		initializeResources();
	}
	
	
	private static void loadDriverList() {
		// Add driver configuration
		resourceList[RESOURCE_TYPE_NET] = new Resource(RESOURCE_TYPE_NET, "NET", "com.evrinex.framework.rm.NETConnection");
		resourceList[RESOURCE_TYPE_PIPE] = new Resource(RESOURCE_TYPE_PIPE, "PIPE", "com.evrinex.cv.rm.PipeConnection");
	}	
	
	/**
	 * Replaces the text from the first "[" through the first "]" with rangeValue, so
	 * ("node[1..20].search.example", 3) gives "node3.search.example". Text without "[" is returned
	 * unchanged, and "[" without "]" throws.
	 */
	static String substituteRange(String paramValue, int rangeValue) throws RMException {
		int start = 0, end = 0;
		start = paramValue.indexOf("[");
		if (start != -1) {
			end = paramValue.indexOf("]");
			if (end == -1 ) {
				throw new RMException("Invalid parameter value: " + paramValue);
			}
			if (end == paramValue.length()) {
				paramValue = paramValue.substring(0, start) + rangeValue;
			} else {
				paramValue = paramValue.substring(0,start) + rangeValue + paramValue.substring(end+1, paramValue.length());			
			}
		}

		return paramValue;
	}
	
	public synchronized static void initializeResources() {
		if( !initialized ) {
			try {
				loadDriverList();
				BufferedReader reader = new BufferedReader(new FileReader(Constants.ROOT_DIR + File.separator
						+ CONFIG_FILE_RESOURCE));
				Logger.getLogger(ResourceManager.class).info("Loading RM Config from: "
						+ Constants.ROOT_DIR + File.separator
						+ CONFIG_FILE_RESOURCE);
	
				String nextLine = null;
				String fileContent = new String();
				try {
					// Lines are joined without separators, so any whitespace text nodes that
					// remain come from indentation within lines.
					while ((nextLine = reader.readLine()) != null) {
						fileContent += nextLine;
					}
				} finally {
					reader.close();
				}
	
				StringReader in = new StringReader(
						fileContent);
				DOMParser domParser = new DOMParser();
				// External entities are switched off so the parser does not load outside content
				// referenced by the file.
				domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				domParser.parse(new InputSource(in));
	
				Element element = domParser.getDocument().getDocumentElement();
				// Tag names are "<driver name>-<ENV>", so env "prod" selects NET-PROD; when no
				// such tag exists, the DEFAULT_ENV tag is read instead.
				String env = System.getProperty("env");
	
				if (env == null) {
					env = "LOCAL";
				}
	
				String resource=null;
				for (int count = 0; count < resourceList.length; count++) {
					resource  = resourceList[count].name + "-" + env.toUpperCase();
					NodeList resources  = element.getElementsByTagName(resource);
					int length = resources.getLength();
					
					if (length >0)
						Logger.getLogger(ResourceManager.class).info("#### Loading Information for "
								+ resource + " ####");
					else
					{
						resource  = resourceList[count].name + "-" + Constants.DEFAULT_ENV;
						Logger.getLogger(ResourceManager.class).info("#### Loading default env in progress for "
								+ resource + "...");
						resources  = element.getElementsByTagName(resource);
						length = resources.getLength();
						if (length >0)
							Logger.getLogger(ResourceManager.class).info("#### Loading Default env Information for "
									+ resource + " ####");
					}
					
					NodeList subElements;
					for (int i = 0; i < length; i++) {
						Node resourceNode = resources.item(i);
						// NAME may hold a range such as "node[1..3]"; the digits between "[" and
						// ".." give startRange 1, and those between the dots and "]" give endRange
						// 3.
						String resourceName = resourceNode.getAttributes().getNamedItem("NAME").getNodeValue();
						
						int start = 0, end = 0;
						int startRange = 0, endRange = 0;
						start = resourceName.indexOf("[");
						if (start != -1) {
							end = resourceName.indexOf("..", start);
							if (end == -1 ) {
								throw new RMException("Invalid entry: " + resourceName);
							}
							startRange = Integer.parseInt(resourceName.substring(start+1, end));
							start = end + 1;
							end = resourceName.indexOf("]",start);
							if (end == -1 ) {
								throw new RMException("Invalid entry: " + resourceName);
							}
							endRange = Integer.parseInt(resourceName.substring(start+1, end));
						}
						int resourceInstance = new Integer(resourceNode.getAttributes().getNamedItem("INSTANCE").getNodeValue());
						subElements = resourceNode.getChildNodes();
						String connectionParams[] = null;
						// Without a range both bounds stay 0, so the loop runs once and
						// substituteRange leaves the name unchanged.
						for (int k = startRange; k <= endRange; k++) {
							// Children are read at odd positions 1, 3, 5, which are the parameter
							// elements when each is separated by a whitespace text node; seven
							// children give three parameters.
							connectionParams = new String[(subElements
									.getLength() - 1) / 2];
							int index = 0;
							String newResourceName = substituteRange(resourceName, k);
							for (int j = 1; j < subElements.getLength(); j=j+2) {
								subElements.item(j).getNodeName();
								// An element with no text is skipped without advancing index, so
								// later values move into its position and the last slot stays
								// null.
								if (subElements.item(j).getFirstChild() != null) {
									String paramValue = subElements.item(j).getFirstChild().getNodeValue();
									paramValue = PropertiesManager.replaceSystemProperties(paramValue);
									connectionParams[index++] = substituteRange(paramValue, k);
								}
							}
							// INSTANCE identical connections are made for each name, all sharing
							// one parameter array; a failure on one is logged and the rest are
							// still created.
							for (int j = 1; j <= resourceInstance; j++) {
								try {
									IConnection connection = (IConnection) Class.forName(
											resourceList[count].driverClass)
											.newInstance();
									connection
											.setConnectionParams(connectionParams);
									checkIn(resourceList[count].id, newResourceName, connection);
									Logger.getLogger(ResourceManager.class).info("Adding " + j + " instance of "
											+ resourceList[count].name
											+ " connection - " + newResourceName);
								} catch (Exception e) {
									Logger.getLogger(ResourceManager.class).error("Failed to create " + j + " instance of "
											+ resourceList[count].name
											+ " connection - " + newResourceName + ". " +  e.getMessage());
								}
							}
						}
					}
				}
			} catch (Exception e) {								
				Logger.getLogger(ResourceManager.class).error("Failed to initialize resource from " + CONFIG_FILE_RESOURCE + ". " +  e.getMessage(), e);
			}
			// Set even after a failed load, so later calls do not reread the file.
			initialized = true;
		}
	}

	/**
	 * Checks out a resource.  Specify resourceType and resourceName to specify the resource type and name.
	 * @param resourceType
	 * @param resourceName
	 * @throws RMException
	 */
	public static IConnection checkOut(int resourceType, String resourceName)
			throws RMException {		
		return resourcePool.checkOut(resourceType, resourceName);		
	}


	/**
	 * Checks in a resource.  Specify resourceType and resourceName to specify the resource type and name.
	 * @param resourceType
	 * @param resourceName
	 * @param connection
	 */
	public static void checkIn(int resourceType, String resourceName,
			IConnection connection) {
		// A null connection is ignored, so a finally block can check in whether or not checkOut
		// succeeded.
		if(connection != null) {
			resourcePool.checkIn(resourceType, resourceName, connection);
		}
	}
	
	/**
	 * Releases the pool's collection of resources
	 */
	public static void releaseResources() {
		resourcePool.releaseResources();
	}
	
	/**
	 * Demo: sends one command to "search-engine", returns the connection, then prints a
	 * substituteRange example.
	 */
	public static void main(String[] argv) {
		try {
			StopWatch watch = new StopWatch();
			watch.start();
			for (int i = 1; i < 2; i++) {
				INETConnection conn = (INETConnection) ResourceManager
						.checkOut(ResourceManager.RESOURCE_TYPE_NET,
								"search-engine");
				try {
					conn.sendCommand("Search sample");
					System.out.println(conn.getResponseBytes());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						ResourceManager.checkIn(
								ResourceManager.RESOURCE_TYPE_NET, "search-engine", conn);
					}
				}
			}

			watch.stopNPrint();
			
			System.out.println(ResourceManager.substituteRange("node[1..20].search.example", 3));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
