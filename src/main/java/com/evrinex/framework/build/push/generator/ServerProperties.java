/*
 * Writes server-<env>.properties: a timestamp header, then for EC2 environments an ec2.instances
 * line, then one id = hostname line for every server instance. PushXML refers to these ids as
 * ${id} properties.
 */
package com.evrinex.framework.build.push.generator;

import com.evrinex.framework.build.push.EC2ServerEnvironment;
import com.evrinex.framework.build.push.EC2ServerInstance;
import com.evrinex.framework.build.push.ServerEnvironment;
import com.evrinex.framework.build.push.ServerInstance;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class ServerProperties {
	private ServerEnvironment environment;
	
	public ServerProperties(ServerEnvironment environment) {
		this.environment = environment;
	}
	
	public void generate() {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter("server-" + environment.getName() + ".properties")); 
			
			//write header
			out.write("# " + ServerEnvironment.stampIt() + "\r\n\r\n");
			
			// The ec2.instances line lists instance ids separated by spaces and ends with a
			// trailing space. For example, two instances give "ec2.instances = i-a i-b ".
			if (environment instanceof EC2ServerEnvironment) {
				out.write("ec2.instances = ");
				for (ServerInstance i : environment.getServerInstances()) {
					// Non-EC2 instances are left out of the id list but still get a host line
					// below.
					if (i instanceof EC2ServerInstance) {
						out.write(((EC2ServerInstance) i).getInstanceId());
						out.write(" ");
					}
				}
				out.write("\r\n\r\n");
			}
			
			//individual servers
			for (ServerInstance i : environment.getServerInstances()) {
					// Each instance's id becomes the property name. If two instances share an id,
					// the file gets two lines with the same key.
					out.write(i.getId()+" = " +i.getHostName()+"\r\n");
			}
			
			out.close();
		}
		catch (IOException e) {
			// Failure to write is rethrown unchecked with the file name.
			throw new RuntimeException("Could not write server-" + environment.getName() + ".properties", e);
		}
	}
	
	

}
