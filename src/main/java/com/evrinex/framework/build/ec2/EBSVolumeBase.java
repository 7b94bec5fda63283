/*
 * Shared loading step for EBS volume tools. readProperties reads the component properties and the
 * instance XML file, then turns each "ebs" property into a volume description stored by server
 * name. It prints the reason and returns false at the first problem. Subclasses should therefore
 * call it before using ebsVolumeDescriptions or instanceList, which both stay null until then; the
 * constructor creates ec2Base for them.
 */
package com.evrinex.framework.build.ec2;

import com.evrinex.framework.api.amazon.ec2.EC2Base;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class EBSVolumeBase {

	static final String EBS_PROP_PREFIX   = "ebs";
	
	/**
	 * Sorted by server name, with one description per server, so a second volume property for the
	 * same server replaces the first.
	 */
	protected SortedMap<String, EBSVolumeDescription> ebsVolumeDescriptions = null;
	protected List<EC2Instance> instanceList = null;
	protected EC2Base ec2Base = null;
	
	protected class EBSVolumeDescription {
		String name = null;
		String id = null;
		String availabilityZone = null;
		String size = null;
		String devicePath = null;
		String server = null;
	}
	
	protected EBSVolumeBase() {
		ec2Base = new EC2Base();
	}

	protected boolean readProperties(String componentPropFile, String ec2InstFile) {	
		Properties properties = PropertiesManager.getProperties(componentPropFile);
		if ( (properties == null) || (properties.size() <= 0) ) {
			System.out.println("No properties found in " + componentPropFile);
			return false;
		}
		
		// Loop for all the ebs configs
		List<String> ebsPropNames = properties.getPropertyNames(EBS_PROP_PREFIX);
		if ( (ebsPropNames == null) || (ebsPropNames.size() <= 0) ) {
			System.out.println("No ebs volume properties found in " + componentPropFile);
			return false;
		}
		
		// The instance file is read before any volume is parsed, so a bad instance file fails the
		// call even when the ebs properties are valid.
		if (!readInstancesFile(ec2InstFile)) {
			return false;
		}
		
		// A failure partway through returns false and leaves the descriptions parsed so far in the
		// map.
		for (String ebsPropName : ebsPropNames) {
			String propValue = properties.getProperty(ebsPropName);
			// assume the value is the device path
			if (StringUtil.isEmpty(propValue)) {
				System.out.println("Device path not set for property " + ebsPropName);
				return false;
			}

			EBSVolumeDescription description = getDescriptionFromProperty(ebsPropName, propValue);
			if (description == null) {
				System.out.println("Could not load volume description from property. Name: " + ebsPropName + " Value: " + propValue);
				return false;
			}

			if (ebsVolumeDescriptions == null) {
				ebsVolumeDescriptions = new TreeMap<String, EBSVolumeDescription>();
			}
			ebsVolumeDescriptions.put(description.server, description);
		}
		
		return true;
	}
	
	
	/**
	 * Fills instanceList from the XML file. Returns false for an empty path, a missing file, or a
	 * file with no instances; other parse errors propagate as unchecked exceptions.
	 */
	private boolean readInstancesFile(String instancesFile) {
		if (StringUtil.isEmpty(instancesFile)) {
			System.out.println("Instances file path is empty. Cannot proceed...");
			return false;
		}
		
		FileReader fileReader = null;
		try {
			fileReader = new FileReader(instancesFile);
			instanceList = EC2Instance.xml2Ec2Instances(fileReader);
		} catch (FileNotFoundException e) {
			System.out.println("Could not find instances file at " + instancesFile);
			return false;
		}
		finally {
			IOUtils.close(fileReader);
		}
		
		if ( (instanceList == null) || (instanceList.size() <= 0) ) {
			System.out.println("No instances found in " + instancesFile);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Splits the name on literal dots and requires exactly five pieces. For example,
	 * "ebs.server1.data.us-east-1a.100" gives server "server1", name "data", zone "us-east-1a" and
	 * size "100", with the property value as the device path. Any other count, such as a zone
	 * containing a dot, returns null; the first piece is never checked.
	 */
	private EBSVolumeDescription getDescriptionFromProperty(String propertyName, String propertyValue) {
		EBSVolumeDescription description = null;
		if (!StringUtil.isEmpty(propertyName)) {
			// Property name will be as follows: ebs.\<server\>.\<name\>.\<availability-zone\>.\<size\>
			String[] configProps = propertyName.split("[.]");
			if ((configProps != null) && (configProps.length == 5)) {
				description = new EBSVolumeDescription();
				description.server = configProps[1];
				description.name = configProps[2];
				description.availabilityZone = configProps[3];
				description.size = configProps[4];
				description.devicePath = propertyValue;
			}
		}

		return description;
	}
}
