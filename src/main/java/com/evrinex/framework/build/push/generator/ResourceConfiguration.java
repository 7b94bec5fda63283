/*
 * Writes host-<env>.properties: a timestamp header, then one line per instance of each role.
 * Instances are numbered from 1 within their role, as role+index.env = hostname. For example, two
 * "web" instances in env "prod" give web1.prod and web2.prod.
 */
package com.evrinex.framework.build.push.generator;

import com.evrinex.framework.build.push.ApplicationServer;
import com.evrinex.framework.build.push.ServerEnvironment;
import com.evrinex.framework.build.push.ServerInstance;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

public class ResourceConfiguration {
	private ServerEnvironment environment;
	
	public ResourceConfiguration(ServerEnvironment environment) {
		this.environment = environment;
	}
	
	public void generate() {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter("host-" + environment.getName() + ".properties")); 
			environment.getApplicationServers();
			HashMap<String, ApplicationServer> appServerRoleMap = environment.getApplicationServerRoleMap();
			out.write("# " + ServerEnvironment.stampIt() + "\r\n\r\n");

			//host of each server, numbered per role
			for (String role: appServerRoleMap.keySet()) {
				ApplicationServer app = appServerRoleMap.get(role);
				// The numbering restarts at 1 for every role, so the same number repeats across
				// roles.
				int index = 1;
				for (ServerInstance i : app.getAttachedServerInstances()) {
					StringBuffer b = new StringBuffer();
					
					b.append(role).append(Integer.toString(index)).append(".").append(environment.getName()); 
					b.append(" = ");
					b.append(i.getHostName());
					b.append("\r\n");
					out.write(b.toString());
					index++;
				}
			}
			out.close();
		}
		catch (IOException e) {
			// The IOException is wrapped unchecked, carrying the file name that failed.
			throw new RuntimeException("Could not write host-" + environment.getName() + ".properties", e);
		}
	}
	
}
