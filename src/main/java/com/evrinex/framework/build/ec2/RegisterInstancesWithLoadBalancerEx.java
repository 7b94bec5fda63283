/*
 * Registration counterpart of DeregisterInstancesFromLoadBalancerEx, with the same argument
 * handling and the same InstanceRegistrationBase lookup. Arguments come from the command line or
 * from one space-split line of standard input. Only the first three are used.
 */
package com.evrinex.framework.build.ec2;

import com.evrinex.framework.api.amazon.ec2.ElbBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

public class RegisterInstancesWithLoadBalancerEx extends InstanceRegistrationBase {
	public static void main(String[] args) throws Exception {
		if ((args == null) || (args.length <= 0)) {
			System.out.println("Enter command\n" + usage() + "\n");
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			try {
				String line = reader.readLine();
				args = (line == null) ? new String[0] : line.split("[ ]");
			}
			catch (IOException e) {
				e.printStackTrace();
				return;			
			}
		}
		
		if (args.length < 3) {
			System.out.println("Enter command\n" + usage() + "\n");
			return;
		}

		String lbPropertiesFile = args[0];
		String componentPropertiesFile = args[1];
		String ec2InstancesFile = args[2];
		
		registerInstances(lbPropertiesFile, componentPropertiesFile, ec2InstancesFile);
	}
	
	public static String usage() {
		return "usage:\r\n" +
				"<Load balancer properties file> <component-file> <ec2-instances file>";
	}
	
	/**
	 * Registers each balancer's instance ids in turn. A null or empty map, already reported by the
	 * lookup, means nothing is done. Map iteration order is unspecified, and an exception for one
	 * balancer leaves the later ones untouched.
	 */
	private static void registerInstances(String lbPropertiesFile, String componentPropertiesFile, String ec2InstancesFile)
		throws Exception
	{
		ElbBase elb = new ElbBase();
		Map<String, List<String>> instances = getInstancesForRegistration(lbPropertiesFile, 
																		  componentPropertiesFile, 
																		  ec2InstancesFile);
		if ((instances == null) || (instances.isEmpty())) {
			return;
		}
		
		for(Map.Entry<String, List<String>> entry : instances.entrySet()) {
			elb.registerInstancesWithLoadBalancer(entry.getKey(), entry.getValue());
		}
	}
}
