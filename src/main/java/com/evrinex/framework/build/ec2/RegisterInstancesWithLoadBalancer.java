/*
 * Registers the instance ids given after a load balancer name with that balancer in one call;
 * fewer than two arguments exits silently.
 */
package com.evrinex.framework.build.ec2;

import com.evrinex.framework.api.amazon.ec2.ElbBase;

import java.util.ArrayList;

public class RegisterInstancesWithLoadBalancer {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			return;
		}
		
		ElbBase elb = new ElbBase();
		String elbName = args[0];
		ArrayList<String> instances = new ArrayList<String>();
		
		for (int i = 1; i < args.length; ++i) {
			instances.add(args[i]);
		}
			
		elb.registerInstancesWithLoadBalancer(elbName, instances);			 
	}
}
