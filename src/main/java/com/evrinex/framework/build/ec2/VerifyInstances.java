/*
 * Reads an instance list file named on the command line and asks EC2 about each instance in turn,
 * printing what comes back. main parses the arguments, loads the list through
 * TerminateInstances.loadInstanceFile, then calls checkSatus once per instance with a running
 * 1-based index. With the erroronalive flag, any instance that still has a public DNS name ends
 * the process with status -2.
 */
package com.evrinex.framework.build.ec2;

import com.evrinex.framework.api.amazon.ec2.AwsServiceException;
import com.evrinex.framework.api.amazon.ec2.EC2Base;
import com.evrinex.framework.util.StringUtil;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class VerifyInstances {
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println(usage());
			return;
		}
		//parse the input
		String instanceFile = args[0];
		boolean errorOnAlive = false;
		// The match ignores case and looks for a substring, so both "--erroronalive" and
		// "erroronalive" turn the flag on.
		if (args.length > 1 && args[1].toLowerCase().contains("erroronalive"))
			errorOnAlive = true;
		
		List<EC2Instance> insts = null;
		try {
			// Only a missing file is handled here. Any other failure from loading escapes main.
			insts = TerminateInstances.loadInstanceFile(instanceFile);
		} 
		catch (FileNotFoundException e) {
			System.out.println("Instances file not found at location " + instanceFile);
			return;
		}
		
		EC2Base ec2 = new EC2Base();
		// A null list is skipped quietly and the tool exits normally.
		if (insts != null) {
			System.out.println("INFO: Check status, machine count - " + insts.size());
			int j = 0;
			for (EC2Instance i : insts) {
				// Pre-incrementing makes the first instance "No.1".
				checkSatus(ec2, i.getInstanceId(), ++j, errorOnAlive);
			}
		}
	}
	
	private static String usage() {
		return "usage: verify the instances by instance-<env>.xml, check if the instances status is alive. Use erroronalive to exit without non-zero.\r\n"
				+"instance-<env>.xml --erroronalive";
	}
	
	/**
	 * Queries one id at a time. Any exception is printed; without the flag it is swallowed, so the
	 * remaining instances are still checked, and with the flag the tool exits with -2, unless the
	 * service no longer knows the id.
	 */
	private static void checkSatus(EC2Base ec2, String id, int index, boolean errorOnAlive) {
		try {
			List<String> ids = new ArrayList<String>();
			ids.add(id);
			List<EC2Base.Reservation> reservations = ec2.describeInstances(ids);
			// An empty answer counts as "not existing" and never triggers the error exit.
			if (reservations == null || reservations.size() == 0) {
				System.out.println("INFO: not exist machine - " + id);
				return;
			}
			for (EC2Base.Reservation r : reservations) {
				for (EC2Base.Instance i : r.instances) {
					System.out.println("No."+ index +":"+i.toString());
					// "Alive" means only that publicDns is not empty. An instance with no public
					// DNS passes even when it is listed.
					if (errorOnAlive && !StringUtil.isEmpty(i.publicDns)) {
						System.out.println("ERROR: find machine - " + i.id + "is still alive - " + i.publicDns);
						// Exiting here stops at the first live instance, so the instances after it
						// are not checked.
						System.exit(-2);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (errorOnAlive && !(e instanceof AwsServiceException
					&& ((AwsServiceException) e).getAwsErrorText().contains("InvalidInstanceID.NotFound"))) {
				System.exit(-2);
			}
		}
	}
}
