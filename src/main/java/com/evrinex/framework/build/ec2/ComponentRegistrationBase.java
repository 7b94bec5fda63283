/*
 * Shared state and steps for tools that add an EC2 instance to, or remove it from, load balancers.
 * readProperties must run first: it loads the load balancer properties, keeps the names found for
 * "lb." plus the component name, and parses the instances XML file.
 * registerOrDeregisterComponentInstance then uses those fields to act on every listed load
 * balancer.
 */
package com.evrinex.framework.build.ec2;

import com.evrinex.framework.api.amazon.ec2.ElbBase;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class ComponentRegistrationBase 
{
	protected Properties lbProperties = null;
	protected List<String> lbPropNames = null;
	protected List<EC2Instance> ec2Instances = null;
	
	
	boolean readProperties(String lbPropertiesFile, String ec2InstancesFile, String componentName)
	{
		lbProperties = PropertiesManager.getProperties(lbPropertiesFile);
		if(lbProperties == null || lbProperties.size() <= 0)
		{
			System.out.println("No properties found under " + lbPropertiesFile);
			return false;
		}
		lbPropNames = lbProperties.getPropertyNames("lb." + componentName);
		if(lbPropNames == null || lbPropNames.isEmpty())
		{
			System.out.println("No load balancer properties found under " + lbPropertiesFile + " for component " + componentName);
			return false;
		}
		FileReader reader = null;
		// Cleared first so a failed read leaves no list from an earlier call.
		ec2Instances = null;
		try
		{
			reader = new FileReader(ec2InstancesFile);
			ec2Instances = EC2Instance.xml2Ec2Instances(reader);
		}
		catch(FileNotFoundException fe)
		{
			System.out.println("Ec2 instances file not found at " + ec2InstancesFile);
			return false;
		}
		finally
		{
			// The reader is closed both on success and when the file is missing.
			IOUtils.close(reader);
		}		
		if(ec2Instances == null || ec2Instances.isEmpty())
		{
			System.out.println("No ec2 instances found under " + ec2InstancesFile);
			return false;
		}	
		return true;
	}
	
	void registerOrDeregisterComponentInstance(String componentHostName, boolean bRegister) throws Exception
	{
		// With nothing loaded the call returns quietly and changes no load balancer.
		if(lbPropNames == null || lbPropNames.isEmpty() || 
				ec2Instances == null || ec2Instances.isEmpty())
		{
			return;
		}
		for(String lbPropName : lbPropNames)
		{
			// The third dot-separated part is the load balancer name, e.g. "lb.web.frontend" gives
			// "frontend".
			String[] nameList = StringUtil.stringToArray(lbPropName, ".");
			String loadBalancerName = nameList[2];
			String instanceId = null;

			for(EC2Instance ec2Inst : ec2Instances)
			{
				if(ec2Inst.getHostname().equals(componentHostName))
				{
					instanceId = ec2Inst.getInstanceId();
					break;
				}
			}
			// The lookup runs on the first pass, so an unknown host name returns before any load
			// balancer call.
			if(StringUtil.isEmpty(instanceId))
			{
				System.out.println("No instance found with the host name " + componentHostName);
				return;
			}
			// Each load balancer gets its own ElbBase and a one-element instance list.
			ElbBase elbBase = new ElbBase();
			List<String> instanceList = new ArrayList<String>();
			instanceList.add(instanceId);
			if(bRegister)
				elbBase.registerInstancesWithLoadBalancer(loadBalancerName, instanceList);
			else
				elbBase.deregisterInstancesFromLoadBalancer(loadBalancerName, instanceList);
		}
	}
}
