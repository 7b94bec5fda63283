package com.evrinex.framework.util;

import com.evrinex.framework.Constants;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Builds base URLs for a component from property files named after the environment. Every URL ends
 * in "/". When nothing is found, the result is null, not an empty list.
 */
public class ServiceUtil {
	private static final String HOST_PROPERTY_FILE_NAME_PREFIX = "host-";

	private static final String PORTS_PROPERTY_FILE_NAME_PREFIX = "ports";

	private static final String PORT_DEBUG_PROPERTY = "debug";

	private static final String PROD_ENV_NAME = "ec2-production";

	private static final String PRE_PROD_ENV_NAME = "pre-prod";

	private static final String DEFAULT_PROTOCOL = "http://";

	private static final String SECURE_PROTOCOL = "https://";

	private static final String SECURE_PORT = "8443";

	private static final String DEFAULT_LB_PORT = "80";

	private static final String DEFAULT_LB_SECURED_PORT = "443";

	private static final String LB_HTTP_PROTOCOL = "http";

	private static final String LB_TCP_PROTOCOL = "tcp";

	private static final Logger LOGGER = Logger.getLogger(ServiceUtil.class);

	/**
	 * This method will return a random available server url for the given
	 * component in the current environment.
	 * 
	 * @param componentName
	 * @return
	 */
	public static String getRandomServerUrlForComponent(String componentName) {
		return ServiceUtil.getRandomServerUrlForComponent(componentName, Constants.ENV);
	}

	/**
	 * This method will return a random available server url for the given
	 * component. This is used to get server url by explicitly passing
	 * componentName AND environmentName
	 * 
	 * @param componentName
	 * @param environmentName
	 * @return
	 */
	public static String getRandomServerUrlForComponent(String componentName, String environmentName) {
		return ServiceUtil.getRandomServerUrlForComponent(componentName, environmentName,
				DEFAULT_PROTOCOL);
	}

	/**
	 * Picks uniformly among the URLs and returns null when there are none.
	 */
	public static String getRandomServerUrlForComponent(String componentName, String environmentName,
			String protocol) {
		List<String> availableServerUrls = ServiceUtil.getServerUrlsForComponent(componentName,
				environmentName, protocol);

		if (availableServerUrls != null && availableServerUrls.size() > 0) {
			Random random = new Random();

			return availableServerUrls.get(random.nextInt(availableServerUrls.size()));
		}

		return null;
	}

	public static String getRandomServerUrlForComponent(String componentName, boolean isSecure) {
		if (isSecure) {
			return ServiceUtil.getRandomServerUrlForComponent(componentName, Constants.ENV,
					SECURE_PROTOCOL);
		} else {
			return ServiceUtil.getRandomServerUrlForComponent(componentName, Constants.ENV,
					DEFAULT_PROTOCOL);
		}
	}

	/**
	 * Whether a redirect to url stays on our own pages: a relative URL, or an http(s) URL on the
	 * host that took the request or on one of the site's hosts.
	 */
	public static boolean isLocalUrl(HttpServletRequest request, String url) {
		try {
			URI uri = new URI(url);
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}
			String scheme = uri.getScheme();
			String host = uri.getHost();
			if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
				return false;
			}
			// The site's own hosts too, when the page that redirects runs on another host
			List<String> siteUrls = getServerUrlsForComponent("site");
			if (siteUrls != null) {
				for (String siteUrl : siteUrls) {
					if (host.equalsIgnoreCase(new URI(siteUrl).getHost())) {
						return true;
					}
				}
			}
			return host.equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	public static List<String> getServerUrlsForComponent(String componentName) {
		return ServiceUtil.getServerUrlsForComponent(componentName, Constants.ENV);
	}

	public static List<String> getServerUrlsForComponent(String componentName, String environmentName) {
		return ServiceUtil.getServerUrlsForComponent(componentName, environmentName, DEFAULT_PROTOCOL);
	}

	public static List<String> getServerUrlsForComponent(String componentName, String environmentName,
			String protocol) {
		List<String> serverUrls = null;

		if (!StringUtil.isEmpty(componentName) && !StringUtil.isEmpty(environmentName)) {
			// check if the load balancer url exists, if yes, we dont need to
			// construct urls
			// based on component property files
			String lbUrl = ServiceUtil.getLoadBalancerUrl(componentName, environmentName, protocol);

			// protocol is prepended as given, so it must include "://".
			if (!StringUtil.isEmpty(lbUrl)) {

				// lb url exists, so construct the server url based on the given
				// protocol
				String serverUrl = protocol + lbUrl + "/";
				serverUrls = new ArrayList<String>();
				serverUrls.add(serverUrl);
				return serverUrls;
			}

			// lb url does not exist or is not found

			Map<String, String> componentHostPropertyNames = null;
			componentHostPropertyNames = ServiceUtil.getPropertyMapForComponent(
					ServiceUtil.HOST_PROPERTY_FILE_NAME_PREFIX + environmentName, componentName,
					environmentName);

			if (componentHostPropertyNames != null && componentHostPropertyNames.size() > 0) {
				Map<String, String> portsPropertyNames = null;
				portsPropertyNames = ServiceUtil.getPropertyMapForComponent(
						ServiceUtil.PORTS_PROPERTY_FILE_NAME_PREFIX, componentName, environmentName);

				if (portsPropertyNames != null && portsPropertyNames.size() > 0) {
					String componentPort = null;
					boolean addComponentPort = ServiceUtil.canAddPort(environmentName);

					// set component port only if it is required in the url. if
					// it is requested
					// with https protocol, we always set it to 8443.
					if (addComponentPort) {
						if (!protocol.equalsIgnoreCase(ServiceUtil.SECURE_PROTOCOL)) {
							// The port comes from the first entry whose key lacks "debug". The
							// entries come from a HashMap, so with several non-debug ports the
							// choice follows hash order.
							for (Map.Entry<String, String> portProperty : portsPropertyNames.entrySet()) {
								// at times the ports.properties file has "debug"
								// port. by convention,
								// make sure that we dont use that port as the
								// regular port
								if (!portProperty.getKey().contains(ServiceUtil.PORT_DEBUG_PROPERTY)) {
									componentPort = portProperty.getValue();
									break;
								}
							}
						} else {
							// requesting a secure url, always set it to
							// 8443 as the server url
							componentPort = ServiceUtil.SECURE_PORT;
						}
					}
					// When a port is required but none was found, the whole lookup returns null
					// rather than URLs without a port.
					if (StringUtil.isEmpty(componentPort) && addComponentPort) {
						ServiceUtil.LOGGER.info("Could not find port for" + componentName);
						return null;
					}

					// get all hosts for the given component name - assign ports
					// from the ports.properties file
					for (Map.Entry<String, String> componentHostProperty : componentHostPropertyNames.entrySet()) {
						String componentHostUrl = componentHostProperty.getValue();

						componentHostUrl = protocol + componentHostUrl;

						if (addComponentPort) {
							componentHostUrl = componentHostUrl + ":";
							componentHostUrl = componentHostUrl + componentPort;
						}

						componentHostUrl = componentHostUrl + "/";
						if (serverUrls == null) {
							serverUrls = new ArrayList<String>();
						}
						serverUrls.add(componentHostUrl);
					}
				}
			}
		}
		return serverUrls;
	}

	/**
	 * This method is used to get the load balancer url to access
	 * the given component
	 * 
	 * @param componentName
	 * @param environmentName
	 * @return
	 */
	private static String getLoadBalancerUrl(String componentName, String environmentName,
			String protocol) {
		if (StringUtil.isEmpty(componentName) || StringUtil.isEmpty(environmentName)) {
			return null;
		}

		// Reads "lb-<env>.properties". Only the first name returned for "lb.<component>" is used.
		String lbPropertiesFile = "lb-" + environmentName + ".properties";
		Properties lbProperties = PropertiesManager.getProperties(lbPropertiesFile);

		if (lbProperties != null && !lbProperties.isEmpty()) {
			// we have loaded load balancer properties. Now, check if the given
			// component
			// has a load balancer that supports this component

			// properties names will be prefixed with "lb." in the property
			// files
			List<String> lbPropsForComponent = lbProperties.getPropertyNames("lb." + componentName);
			if (lbPropsForComponent != null && !lbPropsForComponent.isEmpty()) {
				String lbUrl = lbProperties.getProperty(lbPropsForComponent.get(0));
				if (StringUtil.isEmpty(lbUrl)) {
					return null;
				} else {

					// map the lb url through the cname properties, if a
					// mapping exists

					String cnamePropFile = "cname-" + environmentName + ".properties";
					// A non-empty entry in "cname-<env>.properties" keyed by the lb url replaces
					// it before any port is appended.
					Properties cnameProperties = PropertiesManager.getProperties(cnamePropFile);
					String cnameMappedUrl = null;

					if (cnameProperties != null && !cnameProperties.isEmpty()) {
						cnameMappedUrl = cnameProperties.getProperty(lbUrl);
					}

					lbUrl = StringUtil.isEmpty(cnameMappedUrl) ? lbUrl : cnameMappedUrl;

					// try to get the port for the load balance
					String lbPort = getLoadBalancerPort(environmentName, componentName, protocol);

					if (!StringUtil.isEmpty(lbPort)) {
						lbUrl = lbUrl + ":" + lbPort;
					}

					return lbUrl;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the port to append to an lb url, or "" for none. Values of the "lb.<component>"
	 * names in "component-<env>.properties" hold '|'-separated "key>value" pairs. For example,
	 * "protocol>http|lbport>8080" gives "8080" for an http request. Port 80 for http, or 443 for
	 * tcp on an https request, counts as the default and gives "".
	 */
	private static String getLoadBalancerPort(String environmentName, String componentName,
			String protocol) {
		String lbPort = "";
		// if it is for prod or pre-prod, we dont add port. hence we send back
		// an empty value
		if (!ServiceUtil.canAddPort(environmentName)) {
			return "";
		}

		// load the component properties for the environment
		String componentPropFile = "component-" + environmentName + ".properties";
		Properties componentProperties = PropertiesManager.getProperties(componentPropFile);

		if (componentProperties != null && !componentProperties.isEmpty()) {
			List<String> componentLbPropNames = componentProperties.getPropertyNames("lb."
					+ componentName);
			if (componentLbPropNames != null && !componentLbPropNames.isEmpty()) {
				String nonDefaultPort = "";
				boolean defaultPortFound = false;

				for (String compLbProp : componentLbPropNames) {
					// get the component's lb property
					String lbPropValue = componentProperties.getProperty(compLbProp);
					if (StringUtil.isEmpty(lbPropValue)) {
						continue;
					}

					// split the property based on protocol
					String[] propPairs = StringUtil.stringToArray(lbPropValue, "|");

					// iterate each pipe based segment
					if (propPairs != null && propPairs.length > 0) {
						String lbProtocol = null;
						// Reset for each property value, so a partial pair in one value never
						// combines with the next.
						lbPort = "";
						for (int i = 0; i < propPairs.length; i++) {
							// Once a value has both a protocol and an lbport, its later segments
							// are ignored.
							if (!StringUtil.isEmpty(lbPort) && !StringUtil.isEmpty(lbProtocol)) {
								break;
							}
							String[] keyValue = StringUtil.stringToArray(propPairs[i], ">");
							if (keyValue != null && keyValue.length == 2) {
								if (keyValue[0].equals("protocol")) {
									lbProtocol = keyValue[1];
								} else if (keyValue[0].equals("lbport")) {
									lbPort = keyValue[1];
								}
							}
							if (!StringUtil.isEmpty(lbPort) && !StringUtil.isEmpty(lbProtocol)) {

								// this is the property value pair for the
								// requested protocol.
								if (protocol.startsWith(lbProtocol)
										&& !protocol.equalsIgnoreCase(ServiceUtil.SECURE_PROTOCOL)) {
									// this is over http. check if the port is
									// the default port
									if (!lbPort.equals(ServiceUtil.DEFAULT_LB_PORT)) {
										// A later non-default match replaces an earlier one, so
										// the last one wins.
										nonDefaultPort = lbPort;
									} else {
										// default port found
										defaultPortFound = true;
										// This ends only the inner loop. defaultPortFound stays
										// true, so a default port in any value overrides every
										// non-default port.
										break;
									}
								} else {
									// requesting for secured url. check if the
									// tcp protocol matches the requested
									// protocol
									if (lbProtocol
											.equalsIgnoreCase(ServiceUtil.LB_TCP_PROTOCOL)
											&& protocol.equalsIgnoreCase(ServiceUtil.SECURE_PROTOCOL)) {
										if (!lbPort.equals(ServiceUtil.DEFAULT_LB_SECURED_PORT)) {
											nonDefaultPort = lbPort;
										} else {
											// default port found
											defaultPortFound = true;
											break;
										}
									}
								}
							}
						}
					}
				}

				if (!defaultPortFound) {
					lbPort = !StringUtil.isEmpty(nonDefaultPort) ? nonDefaultPort : "";
				} else {
					lbPort = "";
				}

			} else {
				ServiceUtil.LOGGER.warn("No load balancer properties found for component "
						+ componentName);
			}
		} else {
			ServiceUtil.LOGGER.warn("No properties found under component file "
					+ componentPropFile);
		}

		return lbPort;

	}

	/**
	 * This method is used to check whether the lb url requires the port to be
	 * added.
	 * 
	 * @param environmentName
	 * @return
	 */
	private static boolean canAddPort(String environmentName) {
		// The name match ignores case, and environmentName must not be null.
		if (!environmentName.equalsIgnoreCase(ServiceUtil.PROD_ENV_NAME)
				&& !environmentName.equalsIgnoreCase(ServiceUtil.PRE_PROD_ENV_NAME)) {
			return true;
		}

		return false;
	}

	/**
	 * Collects entries whose key has a '.' and whose part before the first '.' starts with
	 * componentName, so "site" also matches "site2.host". Empty values are skipped. Returns null
	 * when nothing matches or the file is empty.
	 */
	private static Map<String, String> getPropertyMapForComponent(String propertyFile,
			String componentName, String environmentName) {
		Properties componentProperties = null;
		componentProperties = PropertiesManager.getProperties(propertyFile + ".properties");

		if (componentProperties != null && componentProperties.size() > 0) {
			Map<String, String> componentPropertyNames = null;

			for (Map.Entry<Object, Object> propertyNameValue : componentProperties.entrySet()) {
				String propertyName = (String) propertyNameValue.getKey();
				String propertyValue = (String) propertyNameValue.getValue();

				if (propertyName.contains(".") && !StringUtil.isEmpty(propertyValue)) {
					String componentInProperty = propertyName.substring(0, propertyName.indexOf("."));

					// check if this property refers to the given component
					if (!StringUtil.isEmpty(componentInProperty)
							&& componentInProperty.startsWith(componentName)) {
						if (componentPropertyNames == null) {
							componentPropertyNames = new HashMap<String, String>();
						}

						componentPropertyNames.put(propertyName, propertyValue);
					}
				}
			}

			return componentPropertyNames;

		} else {
			// The message names the environment even when the missing file is the ports file.
			ServiceUtil.LOGGER.info(String.format(
					"Could not find the properties file for environment %s", environmentName));
		}
		return null;
	}

	/**
	 * A manual check against local property files. It prints URLs and mismatch messages instead of
	 * failing.
	 */
	public static void main(String[] args) {

		String serverUrl = ServiceUtil.getRandomServerUrlForComponent("crawler", "ec2-seek-qa-sf2");
		System.out.println(serverUrl);

		List<String> urls = ServiceUtil.getServerUrlsForComponent("crawler", "ec2-seek-qa-sf2");
		if (urls != null && urls.size() == 4) {
			System.out.println(urls);

			urls = ServiceUtil.getServerUrlsForComponent("share-site");
			if (urls != null && urls.size() == 1) {
				if (urls.get(0).equals("http://localhost:9013/")) {
				} else {
					System.out.println("Incorrect local share site url returned");
				}

				System.out.println(urls);

				serverUrl = ServiceUtil.getRandomServerUrlForComponent("site", "prod");

				if ("http://site.example/".equals(serverUrl)) {

				} else {
					System.out.println("Incorrect prodcution site url returned");
				}

				System.out.println(serverUrl);

				serverUrl = ServiceUtil.getRandomServerUrlForComponent("site");
				System.out.println(serverUrl);

				serverUrl = ServiceUtil.getRandomServerUrlForComponent("site", "pre-prod");
				System.out.println(serverUrl);

				serverUrl = ServiceUtil.getRandomServerUrlForComponent("share-site", "pre-prod");
				System.out.println(serverUrl);

				serverUrl = ServiceUtil.getRandomServerUrlForComponent("share-site", "prod");
				System.out.println(serverUrl);

				serverUrl = ServiceUtil.getRandomServerUrlForComponent("share-site",
						"ec2-production");
				System.out.println(serverUrl);

				serverUrl = ServiceUtil.getRandomServerUrlForComponent("share-site",
						"ec2-production", "https://");
				System.out.println(serverUrl);

				serverUrl = ServiceUtil.getRandomServerUrlForComponent("share-site",
						"ec2-production", "http://");
				System.out.println(serverUrl);

				serverUrl = ServiceUtil.getRandomServerUrlForComponent("site", "ec2-production");
				System.out.println(serverUrl);

				serverUrl = ServiceUtil
						.getRandomServerUrlForComponent("site", "ec2-production", "https://");
				System.out.println(serverUrl);

				serverUrl = ServiceUtil.getRandomServerUrlForComponent("login", "ec2-production");
				System.out.println(serverUrl);
			} else {
				System.out.println("local host is not returning 1 share site server url");
			}
		} else {
			System.out.println("ec2-seek-qa-sf2 is not returning 4 crawlers");
		}
	}
}
