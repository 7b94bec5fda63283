/*
 * Builds the server instance list for an EC2 environment from an XML file on disk.
 * buildServerInstances reads the whole file and hands the text to
 * ServerInstanceXMLMarshaller.fromXML. main passes the environment name, component map file and
 * instance info file to the ServerEnvironment constructor, then calls build.
 */
package com.evrinex.framework.build.push;

import com.evrinex.framework.build.push.xml.ServerInstanceXMLMarshaller;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class EC2ServerEnvironment extends ServerEnvironment {

	public EC2ServerEnvironment(String name, String componentMapFile, String instanceInfoFile) {
		super(name,componentMapFile,instanceInfoFile);		
	}
	
	
	
	protected void buildServerInstances() {
		try {
			BufferedReader in = new BufferedReader ( new FileReader(instanceInfoFile));
			StringBuffer xml = new StringBuffer();
			String str;
			// readLine drops line breaks, so lines are joined with no separator. Text that spans
			// lines inside the XML loses its newlines.
			while ((str = in.readLine()) != null) {
				xml.append(str);
			}
			in.close();
			
			
			instances = ServerInstanceXMLMarshaller.fromXML(xml.toString());
		}  catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] argv) {
		// Fewer than three arguments prints the usage text and returns without building anything.
		if (argv == null || argv.length < 3) {
			System.out.println("Usage: EC2ServerEnvironment <env> <component properties file> <server env xml>. Make sure you have components-<env>.properties and <server env>-instance-<env> xml in the path");
			return;
		}
		EC2ServerEnvironment env = new EC2ServerEnvironment(argv[0],argv[1],argv[2]);
		env.build();
		
	}

}
