/*
 * Terminates every instance listed in an instance XML file, one instance per EC2 call, after an
 * optional yes/no prompt. It then prints the ids and host names that were terminated, and the host
 * names that failed along with their reasons.
 */
package com.evrinex.framework.build.ec2;

import com.evrinex.framework.api.amazon.ec2.EC2Base;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class TerminateInstances {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println(usage());
            return;
        }
        
        boolean bPrompt = false;
        String instanceFile = args[0];
        if (args.length > 1) {
            // Any second argument containing "prompt", such as "-prompt", turns on the
            // confirmation.
            if (args[1].toLowerCase().contains("prompt")) {
                bPrompt = true;
            }
        }
        // The file is loaded before the question, so a missing file throws FileNotFoundException
        // out of main before any prompt.
        List<EC2Instance> insts = loadInstanceFile(instanceFile);
        EC2Base ec2 = new EC2Base();
        
        // The question is printed even without the prompt flag, followed by a note that yes is
        // assumed.
        System.out.println("INFO: Do you really want to terminate instances? (Y/N)");
        if (bPrompt) {
            // Only the first byte read is checked: 'n' or 'N' exits with status -1, and anything
            // else continues, including "yes", an empty line or end of input.
            int yn = System.in.read();            
            if (yn == 'n' || yn == 'N') System.exit(-1);
        } else {
            System.out.println("INFO: No prompt, supposed as Yes.");
        }
        
        StringBuilder terminatedInstances = new StringBuilder();
        StringBuilder notTerminatedInstances = new StringBuilder();
        if (insts != null) {
            for(EC2Instance i : insts) {
                List<String> ids = new ArrayList<String>();
                ids.add(i.getInstanceId());
                // Each instance is terminated on its own, so a failure for one is recorded and the
                // loop goes on to the next.
                try {
                    ec2.terminateInstances(ids);
                    // Entries are written as "id:host;".
                    terminatedInstances.append(i.getInstanceId()).append(":").append(i.getHostname()).append(";");
                } catch (Exception e) {
                    notTerminatedInstances.append(i.getHostname())
                                          .append(", reason[").append(e.getMessage()).append("];")
                                          .append("\r\n");
                }
            }           
        }

        System.out.println("INFO: Terminate over, the termiated instances as - " + terminatedInstances.toString());
        if (notTerminatedInstances.length() > 0) {
            System.out.println("WARN: Fail to termiate instances - " + notTerminatedInstances.toString());
        }
    }

    private static Object usage() {
        return "terminate the instances by the instance-<ec2>.xml file, uages:\r\n" +
        "instance-<ec2>.xml -prompt";
    }

    static List<EC2Instance> loadInstanceFile(String instanceFile) throws FileNotFoundException {
        FileReader reader = new FileReader(instanceFile);
        return EC2Instance.xml2Ec2Instances(reader);
    }
}
