package com.evrinex.framework.build.push;

import com.evrinex.framework.util.DirBrowser;

import java.io.File;

/**
 * Main class for generating helper push scripts
 */
public class ScriptGeneratorMain {
	
	/**
	 * EnvFinder generates push scripts for each properties.ec2* file found in the current directory
	 * @see com.evrinex.framework.util.DirBrowser
	 */
	private static class EnvFinder implements DirBrowser.FileAction {
		public void execute(DirBrowser browser, File file) {
			String filename = file.getName();
			if(filename.startsWith("properties.ec2")){
				// Everything after the first dot becomes the environment name. For example,
				// "properties.ec2-qa" has its dot at index 10, so this gives "ec2-qa".
				String environment=filename.substring(filename.indexOf(".")+1);				
				System.out.println("Generating push scripts for env :"+environment);
				String[] params = new String[3];
				params[0]=environment;
				params[1]="component-"+environment+".properties";
				// Relative names, resolved against the working directory.
				params[2]="ec2-instances-"+environment+".xml";
				EC2ServerEnvironment.main(params);
			}
		}
	}
	
	public static void main(String[] argv) {
		try {
			// Any exception that reaches here ends the run with exit code 1.
			DirBrowser browser=new DirBrowser(".", null, new EnvFinder(),null);
			browser.scanDirectory();
		}
		catch(Exception e) {
			System.out.println("Error generating push scripts :" + e.getMessage());
			System.exit(1);
		}
	}
}
