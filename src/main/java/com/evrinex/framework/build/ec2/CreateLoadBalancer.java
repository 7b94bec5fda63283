/*
 * Creates Elastic Load Balancing balancers from "lb.<component>..." entries in a component
 * properties file. Each entry value is a list of "key>value" pairs separated by "|". Entries are
 * parsed into one LoadBalancerDescription per balancer name, grouped by component, and repeated
 * entries with the same name add listener protocol and port values. create makes each balancer
 * through ElbBase, keeps its DNS name and configures its health check. writeLBProperties then
 * writes "lb.<component>.<name>=<dns>" lines. main runs readComponentProperties, create,
 * readInstancesFile and writeLBProperties in that order and stops at the first false.
 */
package com.evrinex.framework.build.ec2;

import com.evrinex.framework.api.amazon.ec2.ElbBase;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateLoadBalancer {

	private static final String LOAD_BALANCER_PREFIX = "lb";	
	/**
	 * Component name, then balancer name, then description; both levels are HashMaps, so creation
	 * and output order are unspecified.
	 */
	private Map<String, Map<String, ElbBase.LoadBalancerDescription>> componentToLBPropertiesMap;	
	private Properties componentProperties = null;
	private List<EC2Instance> ec2Instances = null;	
	private ElbBase elbBase = null;
	
	// Load balnacer properties constants
	private static final String LB_NAME = "lbname";
	private static final String LB_PROTOCOL = "protocol";
	private static final String LB_AVAILABLE_ZONE = "availzone";
	private static final String LB_PORT = "lbport";	
	private static final String LB_INSTANCE_PORT = "instport";
	private static final String LB_PING = "ping";
	private static final String LB_PROPERTY_DELIMETER = "|";
	private static final String LB_PROPERTY_KEYVALUE_DELIMETER = ">";
	
	public CreateLoadBalancer() {
		componentToLBPropertiesMap = new HashMap<String, Map<String,ElbBase.LoadBalancerDescription>>();
		elbBase = new ElbBase();
	}
	
	public static String usage(){
		return "usage:\r\n<environment name> <component-file> <ec2-instances file> <load balancer properties file>";
	}
	
	public static void main(String[] args) throws Exception {				
		// With no arguments, reads one line from stdin and splits it on single spaces; end of
		// input gives an empty array, which falls through to the usage message.
		if(args == null || args.length <= 0) {
			System.out.println("Enter command\n" + usage() + "\n");
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			try {
				String line = reader.readLine();
				args = (line == null) ? new String[0] : line.split("[ ]");
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		if(args.length < 4) {
			System.out.println(usage());
			return;
		}
		String environmentName = args[0];
		String componentFile = args[1];
		String ec2InstancesFile = args[2];
		String lbEnvPorpertiesFile = args[3];
		
		CreateLoadBalancer createLoadBalancer = new CreateLoadBalancer();
		boolean isSuccessful = createLoadBalancer.readComponentProperties(componentFile); 
		if(!isSuccessful) {
			return;
		}
		
		// Balancers are created before the instances file is checked, so a bad instances file
		// prevents only the properties output.
		isSuccessful = createLoadBalancer.create(environmentName); 
		if(!isSuccessful) {
			return;
		}
		
		isSuccessful = createLoadBalancer.readInstancesFile(ec2InstancesFile);
		if(!isSuccessful) {
			return;
		}
		
		createLoadBalancer.writeLBProperties(environmentName, lbEnvPorpertiesFile);	
	}
	
	/**
	 * Returns false for an empty path, an empty file or any invalid lb entry; a balancer name that
	 * is too long throws instead.
	 */
	boolean readComponentProperties(String componentFile) throws Exception {
		if(StringUtil.isEmpty(componentFile)) {
			System.out.println("Component file path is empty. Cannot proceed...");
			return false;
		}
		componentProperties = PropertiesManager.getProperties(componentFile);		
		if(componentProperties == null || componentProperties.isEmpty()) {
			System.out.println("No properties found in component properties file " + componentFile);
			return false;
		}
		return loadLBPropertiesMap();
	}
	

	/**
	 * The parsed list is used only by writeLBProperties, which refuses to write when it is empty;
	 * a missing file returns false.
	 */
	boolean readInstancesFile(String instancesFile) {
		if(StringUtil.isEmpty(instancesFile)) {
			System.out.println("Instances file path is empty. Cannot proceed...");
			return false;
		}
		FileReader fileReader = null;
		try {
			fileReader = new FileReader(instancesFile);
			ec2Instances = EC2Instance.xml2Ec2Instances(fileReader);
		} catch (FileNotFoundException e) {
			System.out.println("Could not find instances file at " + instancesFile);
			return false;
		} finally {
			IOUtils.close(fileReader);
		}
		return true;
	}
	
	/**
	 * Returns false as soon as one balancer already exists or a call fails; balancers created
	 * earlier in the same run are left in place.
	 */
	boolean create(String environmentName) {
		if(componentToLBPropertiesMap == null || componentToLBPropertiesMap.isEmpty()) {
			System.out.println("No load balancer properties found in components file");
			return false;
		}
		if(StringUtil.isEmpty(environmentName)) {
			System.out.println("Environnamt cannot be empty");
			return false;
		}
		for(Map.Entry<String,Map<String, ElbBase.LoadBalancerDescription>> entry : componentToLBPropertiesMap.entrySet()) {
			Map<String, ElbBase.LoadBalancerDescription> lbDescriptions =  entry.getValue();
			for(Map.Entry<String, ElbBase.LoadBalancerDescription> lbDescriptionEntry: lbDescriptions.entrySet()) {
				ElbBase.LoadBalancerDescription lbDescription = lbDescriptionEntry.getValue();
				try {					
					System.out.println("Creating load balancer " +  lbDescription.loadBalancerName);
					if(elbBase.isLoadBalancerPresent(lbDescription.loadBalancerName) == false) {
						// The returned DNS name is kept on the description so writeLBProperties
						// can output it; the health check uses the target taken from the "ping"
						// pair.
						lbDescription.dnsName = elbBase.createLoadBalancer(lbDescription);					
						System.out.println("Configuring health check for load balancer " +  lbDescription.loadBalancerName);						
						elbBase.configueHealthCheck(lbDescription);			
					} else {
						System.out.println("Load balancer already present " + lbDescription.loadBalancerName);
						return false;
					}
				} catch(Exception e) {
					System.out.println("Exception caught while creating load balancer " + lbDescription.loadBalancerName + e.getMessage());
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Example: component "web" with balancer "weblb" and DNS name d gives the line
	 * "lb.web.weblb=d" followed by CRLF. The writer uses the platform default charset, and write
	 * errors are only printed.
	 */
	void writeLBProperties(String environmentName, String lbPropertiesFile) {
		if(componentToLBPropertiesMap == null || componentToLBPropertiesMap.isEmpty()) {
			System.out.println("No load balancer properties found in components file");
			return;
		}
		
		if(ec2Instances == null || ec2Instances.isEmpty()) {
			System.out.println("No instances found in instances file");
			return;
		}
		
		StringBuilder strBuilder = new StringBuilder();
		for(Map.Entry<String,Map<String, ElbBase.LoadBalancerDescription>> entry : componentToLBPropertiesMap.entrySet()) {
			Map<String, ElbBase.LoadBalancerDescription> lbDescriptionsMap =  entry.getValue();
			for(Map.Entry<String, ElbBase.LoadBalancerDescription> lbDescriptionEntry: lbDescriptionsMap.entrySet()) {				
				strBuilder.append(LOAD_BALANCER_PREFIX);
				strBuilder.append(".");
				strBuilder.append(entry.getKey());
				strBuilder.append(".");
				strBuilder.append(lbDescriptionEntry.getValue().loadBalancerName);
				strBuilder.append("=");
				strBuilder.append(lbDescriptionEntry.getValue().dnsName);				
				strBuilder.append("\r\n");
			}
		}
		if(strBuilder.length() > 0) {
			Writer writer = null;
			try {
				writer = new OutputStreamWriter(new FileOutputStream(lbPropertiesFile));
				writer.write(strBuilder.toString());					
			} catch(IOException e) {
				System.out.println("Exception caught while writing to " + lbPropertiesFile);
			} finally {
				IOUtils.close(writer);
			}
		}
	}	
	
	private boolean loadLBPropertiesMap() throws Exception {
		List<String> lbPropertyNameList = componentProperties.getPropertyNames(LOAD_BALANCER_PREFIX + ".");
		if(lbPropertyNameList == null || lbPropertyNameList.isEmpty()) {
			System.out.println("No load balancer properties found  in component file");
			return false;
		}
		
		for(String lbPropertyName: lbPropertyNameList) {
			String lbPropertyValue = componentProperties.getProperty(lbPropertyName);
			if(StringUtil.isEmpty(lbPropertyValue)) {
				System.out.println("WARN: An empty property found: " + lbPropertyName);
				return false;
			}
			
			// The name is split on dots and its second part is the component, e.g. "lb.web.1"
			// gives "web"; names with fewer than two parts are rejected.
			String [] splitPropName = StringUtil.stringToArray(lbPropertyName, ".");
			if(splitPropName == null || splitPropName.length < 2) {
				System.out.println("WARN: Property name should be of the form <lb>.<component name>.[optional]<lb index>. This is not a valid property name " + lbPropertyName);
				return false;
			}
			
			String componentName = splitPropName[1];
			Map<String, ElbBase.LoadBalancerDescription> lbDescriptions = componentToLBPropertiesMap.get(componentName);
			if(lbDescriptions == null) {
				lbDescriptions = new HashMap<String, ElbBase.LoadBalancerDescription>();
				componentToLBPropertiesMap.put(componentName, lbDescriptions);
			}
			
			HashMap<String, String> lbPropertiesMap = getLBPropertiesMap(lbPropertyValue);
			if(lbPropertiesMap == null || lbPropertiesMap.isEmpty()) {
				System.out.println("WARN: Could not parse property value for " + lbPropertyName);
				return false;
			}									
			String loadBalancerName = lbPropertiesMap.get(LB_NAME);
			if(StringUtil.isEmpty(loadBalancerName)) {
				System.out.println("ERROR: Load balancer name is missing " + lbPropertyName);
				return false;
			}
			
			// Names of 32 or more characters throw, so the longest name accepted is 31 characters.
			if(loadBalancerName.length() >= 32) {
				throw new Exception("Load balancer name cannot exceed 32 characters " + loadBalancerName);
			}
			
			// A later entry with the same name in the same component reuses this description. Its
			// zone and ping replace the earlier ones, while protocol, balancer port and instance
			// port are appended together. For example, entries for 80>8080 over HTTP and 443>8443
			// over HTTPS give the lists [HTTP, HTTPS], [80, 443] and [8080, 8443], kept in step by
			// index.
			ElbBase.LoadBalancerDescription lbDescription = lbDescriptions.get(loadBalancerName);
			if(lbDescription == null) {
				lbDescription = new ElbBase.LoadBalancerDescription();
				lbDescriptions.put(loadBalancerName, lbDescription);
				lbDescription.loadBalancerName = loadBalancerName;				
			}
			
			String availabilityZone = lbPropertiesMap.get(LB_AVAILABLE_ZONE);
			if(StringUtil.isEmpty(availabilityZone)) {
				System.out.println("ERROR: Availability zone is missing " + lbPropertyName);
				return false;
			}
			lbDescription.availabilityZones = availabilityZone;			
	        
			String ping = lbPropertiesMap.get(LB_PING);
			if(StringUtil.isEmpty(ping)) {
				System.out.println("ERROR: Ping is missing " + lbPropertyName);
				return false;
			}
			lbDescription.healthCheck.target = ping;
			
			if(lbDescription.protocols == null) {
				lbDescription.protocols = new ArrayList<String>();
			}
			
			String lbProtocol = lbPropertiesMap.get(LB_PROTOCOL);
			if(StringUtil.isEmpty(lbProtocol)) {
				System.out.println("ERROR: Protocol is missing " + lbPropertyName);
				return false;
			}
			lbDescription.protocols.add(lbProtocol);
			
			if(lbDescription.loadBalancerPorts == null) {
				lbDescription.loadBalancerPorts = new ArrayList<String>();
			}
			
			String lbPort = lbPropertiesMap.get(LB_PORT);
			if(StringUtil.isEmpty(lbPort)) {
				System.out.println("ERROR: Load balancer port is missing " + lbPropertyName);
				return false;
			}
			lbDescription.loadBalancerPorts.add(lbPort);
			
			if(lbDescription.instancePorts == null) {
				lbDescription.instancePorts = new ArrayList<String>();
			}
			String lbInstancePort = lbPropertiesMap.get(LB_INSTANCE_PORT);
			if(StringUtil.isEmpty(lbInstancePort)) {
				System.out.println("ERROR: Load balancer instance port is missing " + lbPropertyName);
				return false;
			}
			lbDescription.instancePorts.add(lbInstancePort);									
		}
		return true;
	}
	
	/**
	 * Example: "lbname>weblb|protocol>HTTP|lbport>80|instport>8080|availzone>z1|ping>HTTP:8080/"
	 * gives six entries. Any pair that does not split into exactly two parts makes the whole value
	 * invalid, and a repeated key keeps its last value.
	 */
	private HashMap<String, String> getLBPropertiesMap(String lbPropertyValue) {
		if(StringUtil.isEmpty(lbPropertyValue)) {
			System.out.println("LB property value is empty or null");
			return null;
		}
		String [] keyPairs = StringUtil.stringToArray(lbPropertyValue, LB_PROPERTY_DELIMETER);		
		if(keyPairs == null || keyPairs.length <= 0) {			
			System.out.println("Property value is not in correct format " + lbPropertyValue);
			return null;
		}
		
		HashMap<String, String> lbPropertyMap = new HashMap<String, String>();
		for(String keyPair : keyPairs) {
			String [] propNameAndValue = StringUtil.stringToArray(keyPair, LB_PROPERTY_KEYVALUE_DELIMETER);
			if(propNameAndValue == null || propNameAndValue.length != 2) {
				System.out.println("Key pair in property value is not in correct format " + keyPair);
				return null;
			}
			lbPropertyMap.put(propNameAndValue[0], propNameAndValue[1]);			
		}
		return lbPropertyMap;
	}
}
