/*
 * Removes one deployed component's server from its load balancers by reusing
 * RegisterComponentWithLoadBalancer. readProperties must succeed first; then
 * registerOrDeregisterComponentInstance is called with false, where the register tool passes true.
 */
package com.evrinex.framework.build.ec2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DeregisterComponentFromLoadBalancer {

	public static void main(String[] args) throws Exception {
		// With no arguments, the command is read as a single line from standard input and split at
		// each single space. Two spaces in a row therefore yield an empty argument and upset the
		// count of four.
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
		
		if (args.length != 4) {
			System.out.println(usage());
			return;
		}

		String lbPropertiesFile = args[0];
		String componentName = args[1];
		String deployServerHost = args[2];
		String ec2InstancesFile = args[3];
		
		RegisterComponentWithLoadBalancer registerComponentWithLoadBalancer = new RegisterComponentWithLoadBalancer();
		if (!registerComponentWithLoadBalancer.readProperties(lbPropertiesFile, ec2InstancesFile, componentName)) {
			return;
		}
		
		registerComponentWithLoadBalancer.registerOrDeregisterComponentInstance(deployServerHost, false);
	}
	
	public static String usage() {
		return "usage:<load balancer properties file> <component name> <server host> <ec2 Instances file>";
	}

}
