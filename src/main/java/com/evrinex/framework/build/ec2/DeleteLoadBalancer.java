/*
 * Deletes every load balancer named in a properties file. Each property name that the Properties
 * object lists under "lb." is split on "." and the piece at index 2 is used as the balancer name,
 * e.g. "lb.web.frontElb" deletes "frontElb". Deletions run one after another, so an exception from
 * ElbBase stops the rest, and a balancer named by two properties is deleted twice.
 */
package com.evrinex.framework.build.ec2;

import com.evrinex.framework.api.amazon.ec2.ElbBase;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.util.List;

public class DeleteLoadBalancer {

	public static void main(String[] args) throws Exception {
		if ( (args == null) || (args.length != 1) ) {
			System.out.println(usage());
			return;
		}
		
		String lbPropertiesFile = args[0];
		Properties lbProperties = PropertiesManager.getProperties(lbPropertiesFile);
		if ( (lbProperties == null) || (lbProperties.size() <= 0) ) {
			System.out.println("no properties found under " + lbPropertiesFile);
			return;
		}
		
		List<String> lbPropNames = lbProperties.getPropertyNames("lb.");
		if ( (lbPropNames == null) || (lbPropNames.isEmpty()) ) {
			System.out.println("no properties found under " + lbPropertiesFile);
			return;
		}
		
		ElbBase elbBase = new ElbBase();
		for (String lbProp : lbPropNames) {
			String [] lbPropList = StringUtil.stringToArray(lbProp, ".");
			// A name with fewer than three pieces throws ArrayIndexOutOfBoundsException here.
			String elbName = lbPropList[2];
			
			elbBase.deleteLoadBalancer(elbName);
		}

	}
	
	public static String usage() {
		return "usage: <load balancer properties file>";
	}
}
