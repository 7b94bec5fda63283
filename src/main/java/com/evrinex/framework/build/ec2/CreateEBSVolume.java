/*
 * Command-line tool that creates EBS volumes for the descriptions loaded by the inherited
 * readProperties and appends their ids to a volume properties file. main takes three arguments or
 * one space-separated line, and create checks the two input names and loads them. createVolume
 * then creates each volume not already recorded, collecting "ebs.<name>=<id>" lines that are
 * written in one append at the end.
 */
package com.evrinex.framework.build.ec2;

import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Map;

/*
 * Creates a EBS volume to be attached to given set of instances and 
 * dumps the volume information in a property file.
 *
 */
public class CreateEBSVolume extends EBSVolumeBase 
{
	public CreateEBSVolume()
	{
		
	}
	
	public static String usage()
	{
		return "usage: <component properties file> <ec2-instances file> <output volume properties file>";
	}
	
	public static void main(String[] args)
	{
		if(args == null || args.length <= 0)
		{
			System.out.println("Enter command\n" + CreateEBSVolume.usage() + "\n");
			BufferedReader  reader = new BufferedReader(new InputStreamReader(System.in));
			try 
			{
				String line = reader.readLine();
				// At end of input the usage is printed and nothing runs.
				if(line == null)
				{
					System.out.println(usage());
					return;
				}
				args = line.split("[ ]");
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				return;
			}
		}
		if(args != null && args.length == 3)
		{
			String componentPropFile = args[0];			
			String ec2InstFile = args[1];
			String volumePropFile = args[2];
			
						
			CreateEBSVolume createEBSVolume = new CreateEBSVolume();			
			// Any false result from create, including a partial failure, is reported with this
			// line.
			if(!createEBSVolume.create(componentPropFile, ec2InstFile, volumePropFile))
			{
				System.out.println("Could not create volume for " + componentPropFile);
			}
		}
		else
		{
			System.out.println(usage());
		}
	}

	/**
	 * Creates the volume and saves the volume ids in given properties file.
	 */
	private boolean create(String componentPropFile, String ec2InstFile, String volumePropFile) 
	{
		// Only the two input file names are checked; the output file name goes straight to
		// createVolume.
		if(StringUtil.isEmpty(ec2InstFile) || StringUtil.isEmpty(componentPropFile))
		{
			System.out.println("Ec2 instance file or component file cannot be empty");
			return false;
		}
		if(!readProperties(componentPropFile, ec2InstFile))
		{
			return false;
		}				
		return createVolume(volumePropFile);
	}
	
	private boolean createVolume(String volumePropFile) 
	{
		if(ebsVolumeDescriptions == null || ebsVolumeDescriptions.size() <= 0 ||
				instanceList == null || instanceList.size() <= 0)
		{
			System.out.println("Ec2 instances or volume description are not loaded yet");
			return false;
		}		
		
        StringBuilder strBuilder = new StringBuilder();		
        boolean failed = false;
		for (Map.Entry<String, EBSVolumeDescription> entry : ebsVolumeDescriptions.entrySet())
		{		
			EBSVolumeDescription volumeDescription = entry.getValue();
			
			System.out.println("Creating volume : " + volumeDescription.name);
			
			// A key "ebs.<name>" in the output file counts as an existing volume.
			if(checkIfVolumeExists(volumePropFile, volumeDescription.name)) 
			{
				System.out.println("Volume with name " + volumeDescription.name + " already exists");
				continue;
			}

			try
			{
				// The new id is stored on the description object, so it reaches the line built
				// below.
				volumeDescription.id = ec2Base.createVolume(volumeDescription.availabilityZone, volumeDescription.size);

				System.out.println("Successfully created volume : " + volumeDescription.name);
			}
			catch(Exception e)
			{
				System.out.println("Exception caught while creating volume  " + volumeDescription.name + e.getMessage());
				// Stops creating further volumes; those created earlier in this run are still
				// recorded.
				failed = true;
				break;
			}
			
			// Each created volume adds one line, e.g. a volume named data adds "ebs.data="
			// followed by its id and CRLF.
			strBuilder.append("ebs.");
			strBuilder.append(volumeDescription.name);
			strBuilder.append("=");
			strBuilder.append(volumeDescription.id);
			strBuilder.append("\r\n");
		}
		System.out.println("Writing volume information to " + volumePropFile);
		// No file is opened when nothing was created, e.g. when every volume already existed.
		if(strBuilder.length() > 0)
		{
			Writer writer = null;
			try 
			{
				// The file is appended to, so lines from earlier runs are kept.
				writer = new OutputStreamWriter(new FileOutputStream(volumePropFile, true));
				writer.write(strBuilder.toString());	
			}
			catch (IOException e) 
			{
				System.out.println("Exception caught while writing to " + volumePropFile + e.getMessage());
				return false;
			}
			finally
			{
				IOUtils.close(writer);
		    }
		}	
		// A creation failure still returns false after the earlier volumes' lines are written; a
		// write failure returns false before this point.
		return !failed;
	}

	private boolean checkIfVolumeExists(String volumePropFile, String volumeName) 
	{
		// The file is reloaded for every volume, and lines from this run are written only after
		// the loop, so only earlier runs are seen here.
		Properties properties = PropertiesManager.getProperties(volumePropFile);
		if(properties == null || properties.size() <= 0)
		{
			return false;
		}
		
		// Matches the exact key "ebs." plus the volume name; each key is cast to String.
		Enumeration<?> enumeration = properties.keys();
		while(enumeration.hasMoreElements())
		{
			 String key = (String)enumeration.nextElement();
			 if(key.equals("ebs." + volumeName))
			 {
				 return true;
			 }
		}
		return false;
		
	}  
}
