/*
 * Command-line tool that attaches EBS volumes, whose ids sit in a volume properties file, to EC2
 * instances. main takes three arguments or reads them as one space-separated line. attach checks
 * them and calls the inherited readProperties with the component and instance files. attachVolume
 * then pairs each volume description with an instance and attaches every id listed for it. The
 * first failure ends the run with false; volumes attached before it stay attached.
 */
package com.evrinex.framework.build.ec2;

import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/*
 * Attaches the specified EBS volumes to a given list of ec2 instances.
 *
 */
public class AttachEBSVolume extends EBSVolumeBase
{
	public AttachEBSVolume()
	{
		
	}
	
	public static String usage()
	{
		return "usage: <env name> <component properties file> <ec2-instances file>";
	}
	
	public static void main(String[] args)
	{
		
		if(args == null || args.length <= 0)
		{
			System.out.println("Enter command\n" + AttachEBSVolume.usage() + "\n");
			BufferedReader  reader = new BufferedReader(new InputStreamReader(System.in));
			try 
			{
				String line = reader.readLine();
				// At end of input args becomes null, so the usage line is printed below.
				args = (line == null) ? null : line.split("[ ]");
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				return;
			}
		}
		// Exactly three arguments are accepted, taken in the order component properties, instances
		// file, volume properties.
		if(args != null && args.length == 3)
		{
			String componentPropFile = args[0];			
			String ec2InstFile = args[1];
			String volumePropFile = args[2];
			
						
			AttachEBSVolume attachVolume = new AttachEBSVolume();			
			attachVolume.attach(componentPropFile, ec2InstFile, volumePropFile);
		}
		else
		{
			System.out.println(usage());
		}
	}

	private boolean attach(String componentPropFile, String ec2InstFile, String volumePropFile) 
	{
		if(StringUtil.isEmpty(ec2InstFile) || StringUtil.isEmpty(componentPropFile) ||
				StringUtil.isEmpty(volumePropFile))
		{
			System.out.println("Ec2 instance file or component file or volume property file name cannot be empty");
			return false;
		}
		if(!readProperties(componentPropFile, ec2InstFile))
		{
			return false;
		}
		return attachVolume(volumePropFile);
	}

	private boolean attachVolume(String volumePropFile) 
	{
		// The inherited description map and instance list are read here, so readProperties must
		// have filled them first, as attach does.
		if(ebsVolumeDescriptions == null || ebsVolumeDescriptions.size() <= 0 ||
				instanceList == null || instanceList.size() <= 0)
		{
			System.out.println("Ec2 instances or volume description are not loaded yet");
			return false;
		}
		Properties volumeProperties = PropertiesManager.getProperties(volumePropFile);
		
		if(volumeProperties == null || volumeProperties.size() <= 0)
		{
			System.out.println("No properties found in " + volumePropFile);
			return false;
		}
		String volumeName;
		// Each key must be "server" followed by a 1-based number within instanceList's size:
		// "server3" maps to index 2, while a non-numeric suffix throws NumberFormatException out
		// of this method.
		for (Map.Entry<String, EBSVolumeDescription> entry : ebsVolumeDescriptions.entrySet()){
			String serverName = entry.getKey();
			
			// Server name is "server<number>". So it can be used as 
			// index for the server. 
			// Index is one less than the number. 
			int serverIndex = Integer.parseInt(serverName.substring("server".length())) - 1;
			
			EC2Instance ec2Instance = instanceList.get(serverIndex);
				
			volumeName = entry.getValue().name;
			// Each property name returned for the "ebs." plus volume name prefix has a volume id
			// as its value; all of them go to the same instance and device path.
			List<String> volumePropNames = volumeProperties.getPropertyNames("ebs." + volumeName);
			if(volumePropNames == null || volumePropNames.isEmpty())
			{
				System.out.println("No volume ids found for " + volumeName + " in " + volumePropFile);
				return false;				
			}
			// A false result or an exception ends the whole run at once.
			for(String volumePropName : volumePropNames)
			{
				try
				{
					System.out.println("Attaching volume " + volumeName + "to instance " + ec2Instance.getInstanceId());
					if(ec2Base.attachVolume(ec2Instance.getInstanceId(), volumeProperties.getProperty(volumePropName),entry.getValue().devicePath))
					{
						System.out.println("Sucessfully attached volume " + volumeName + "to instance " + ec2Instance.getInstanceId());
					}				
					else
					{
						System.out.println("Exception caught while attaching volume " + volumeProperties.getProperty(volumePropName) + " to instance " + ec2Instance.getInstanceId());
						return false;
					}
				}
				catch(Exception e)
				{
					System.out.println("Exception caught while attaching volume " + volumeProperties.getProperty(volumePropName) + " to instance " + ec2Instance.getInstanceId() + "\n" + e.getMessage());
					return false;
				}	
			}
		}
		return true;		
	}
	
	
}
