/*
 * Shared lookup for the bulk register and deregister tools. getInstancesForRegistration builds a
 * map from load balancer name to the instance ids that serve its component. It joins three inputs:
 * "lb." property names in the balancer file give the component and balancer names, "server"
 * properties in the component file say which server numbers carry which components, and the
 * instance XML file maps server numbers to instances by position.
 */
package com.evrinex.framework.build.ec2;

import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class InstanceRegistrationBase {

	protected static Map<String, List<String>> getInstancesForRegistration(String lbPropertiesFile, String componentPropertiesFile, String ec2InstancesFile)
		throws Exception 
	{
		// The map is created only on the first match, so null is returned both for bad input and
		// when no balancer gets any instance.
		Map<String, List<String>> elbNameToInstancesMap = null;
		
		Properties componentProperties = PropertiesManager.getProperties(componentPropertiesFile);
		if ((componentProperties == null) || (componentProperties.isEmpty())) {
			System.out.println("No properties found in component properties file " + componentPropertiesFile);
			return null;
		}
		
		Properties lbProperties = PropertiesManager.getProperties(lbPropertiesFile);
		if ((lbProperties == null) || (lbProperties.isEmpty())) {
			System.out.println("No properties found in load balancer properties file " + lbPropertiesFile);
			return null;
		}
		
		List<EC2Instance> ec2Instances = null;
		FileReader fileReader = null;
		try {
			fileReader = new FileReader(ec2InstancesFile);
			ec2Instances = EC2Instance.xml2Ec2Instances(fileReader);
		} catch (FileNotFoundException e) {
			System.out.println("Could not find instances file at " + ec2InstancesFile);
			ec2Instances = null;
		}
		finally {
			IOUtils.close(fileReader);
		}
		
		if ((ec2Instances == null) || (ec2Instances.isEmpty())) {
			System.out.println("No instances found in file at " + ec2InstancesFile);
			return null;
		}
		
		List<String> lbPropertyNames = lbProperties.getPropertyNames("lb.");
		if ((lbPropertyNames == null) || (lbPropertyNames.isEmpty())) {
			System.out.println("Load balancer property file does not contain any load balancer properties " + lbPropertiesFile);
			return null;
		}

		for (String lbProp : lbPropertyNames) {
			String [] list = StringUtil.stringToArray(lbProp, ".");
			// The pieces at index 1 and 2 of the dot-split name are the component and the
			// balancer, e.g. "lb.web.frontElb"; fewer pieces throw ArrayIndexOutOfBoundsException.
			String componentName = list[1];
			String elbName = list[2];
			
			List<String> instances = new ArrayList<String>();
			List<String> serverNames = componentProperties.getPropertyNames("server");
			for(String serverName : serverNames) {
				String value = componentProperties.getProperty(serverName);
				// This is a substring test, so component "web" also matches a value such as
				// "webadmin".
				if (!value.contains(componentName)) {
					continue;
				}
				
				// server numbers are 1-based, instance list is 0-based
				int serverIndex = Integer.parseInt(serverName.substring("server".length())) - 1;
				// Numbers outside 1 to the instance count are reported and skipped rather than
				// failing the whole lookup.
				if ((serverIndex < 0) || (serverIndex >= ec2Instances.size())) {
					System.out.println("No instance found for " + serverName + " in file at " + ec2InstancesFile);
					continue;
				}
				String instanceId = ec2Instances.get(serverIndex).getInstanceId();
				instances.add(instanceId);
			}
			
			if ((instances == null) || instances.isEmpty()) {
				System.out.println("No instances found to be load balanced");
				continue;
			}
			
			if (elbNameToInstancesMap == null) {
				elbNameToInstancesMap = new HashMap<String, List<String>>();
			}
			// A second property naming the same balancer replaces the earlier list rather than
			// merging with it.
			elbNameToInstancesMap.put(elbName, instances);
		}
		
		return elbNameToInstancesMap;
	}

}
