/*
 * Adds one deployed component's server to its load balancers. It takes four arguments, or one
 * space-split line of standard input when given none. It then calls readProperties from
 * ComponentRegistrationBase and, only if that returns true, registerOrDeregisterComponentInstance
 * with true. DeregisterComponentFromLoadBalancer drives the same two calls with false.
 */
package com.evrinex.framework.build.ec2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RegisterComponentWithLoadBalancer extends ComponentRegistrationBase {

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
		
		// Exactly four arguments are required; extra arguments print the usage text rather than
		// being ignored.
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
		
		registerComponentWithLoadBalancer.registerOrDeregisterComponentInstance(deployServerHost, true);
	}
	
	public static String usage() {
		return "usage:<load balancer properties file> <component name> <server host> <ec2 Instances file>";
	}
}
