/*
 * Builds one Remote Desktop connection file for each Windows machine listed in an instance XML
 * file, and can also launch them. main encrypts the password once through an external program and
 * loads the instances through EC2Instance. It skips any instance whose os is null or does not
 * contain "win", writes a file for each remaining one under the base directory, and then, if
 * asked, starts mstsc on every file it wrote.
 */
package com.evrinex.framework.build.ec2;

import com.evrinex.framework.util.IOUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * create multiple rdp for windows images to help operate on windows conveniently
 */
public class CreateWindowRDP {
		
	// main routine
	public static void main(String[] args) throws Exception {
		// 1 check and init parameters
		if (args.length < 4) {
			System.out.println(usage());
			return;
		}
		
		String instanceFile = args[0];
		String password = args[1];
		String rdpEncryptExe = args[2];
		String basedir = args[3];			
	
		// Any fifth argument containing "open" in any case, such as "--open" or "OPEN", turns on
		// launching; further arguments are ignored.
		boolean bOpen = false;
		if (args.length > 4) {
			if(args[4].toLowerCase().contains("open")) {
				bOpen = true;
			}
		}
				
		// 2. encrypt password at first.
		String encryptedPasswd = encryptedPasswd(rdpEncryptExe, password);

		// 3. generate rdp files for each win32 server
		List<EC2Instance> insts = loadInstanceFile(instanceFile);		
		List<String> rdpFiles = new ArrayList<String>();
		if (insts != null) {
			for(EC2Instance i : insts) {
				// The test is case-sensitive: an os of "windows" passes and "Windows" does not.
				// Instances built with the three-argument EC2Instance constructor default to
				// "unix" and are skipped.
				if (i.getOs()==null || !i.getOs().contains("win")) {
					System.out.println("INFO: ingore not-win32 machines - " + i.getHostname());
					continue;									
				}
				
				System.out.println("INFO: creating rdp file for machine - " + i.getHostname());
				// The file is named after the host, so two instances with the same host name write
				// to the same file and the later one wins, though both paths are added to the
				// list.
				String rdpFile = basedir + "/" + i.getHostname() + ".rdp";
				String rdpConent = toRDPContent(encryptedPasswd, i.getHostname());
				FileWriter fw = new FileWriter(rdpFile);
				fw.write(rdpConent);
				fw.close();
				rdpFiles.add(rdpFile);
				System.out.println("INFO: done! find your rdp file at - " + rdpFile);					
			}
			
			// 4. open them
			if (bOpen) {
				System.out.println("INFO: use rdp files to connect the instances.");
				for(String rdpFile : rdpFiles) {
					// cmd /K keeps the command window open after it starts mstsc for that file.
					Runtime.getRuntime().exec("cmd /K mstsc /console " + rdpFile);
				}
			}
		}
	}

	/**
	 * Runs the encryption program with the password as its only argument and returns all of its
	 * standard output lines joined with no separator, so line breaks are dropped. Standard error
	 * goes to this process's console. Output is read to the end before waitFor, so the child
	 * cannot stall on a full pipe. If the wait is interrupted, the interrupt flag is restored and
	 * the text read so far is returned.
	 */
	private static String encryptedPasswd(String encryptExe, String password)
		throws IOException {
		Process p = new ProcessBuilder(encryptExe, password).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuffer sb = new StringBuffer();
		String l = null;
		try {
			while((l=reader.readLine()) != null) { sb.append(l); }
		} finally {
			reader.close();
		}
		try {
			p.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
			
		return sb.toString();
	}
	
	/**
	 * Produces CRLF-terminated lines: the host as the full address, a fixed administrator user
	 * name, an empty alternate shell, and the encrypted text as the binary "password 51" field.
	 */
	private static String toRDPContent(String encryptedPassword, String dns) {
		StringBuffer content = new StringBuffer();
		content.append("full address:s:").append(dns).append("\r\n");
		content.append("username:s:administrator\r\n");
		content.append("alternate shell:s:\r\n");
		content.append("password 51:b:").append(encryptedPassword).append("\r\n");
		return content.toString();
	}

	private static String usage() {
		return "create rdp and start window instance by the instance-<ec2>.xml file, uages:\r\n" +
			"instance-<ec2>.xml <password> <rdp-encrypt-exe> <rdp-template-file> <rdp-dir> --open";
	}	
	
	static List<EC2Instance> loadInstanceFile(String instanceFile) throws FileNotFoundException {
		FileReader reader = new FileReader(instanceFile);
		try {
			return EC2Instance.xml2Ec2Instances(reader);
		} finally {
			IOUtils.close(reader);
		}
	}
}
