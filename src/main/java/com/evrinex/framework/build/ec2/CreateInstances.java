/*
 * Reads a component properties file whose "server<N>" keys list the servers, and makes one
 * EC2Instance record per server in ascending index order. It then takes defaults and per-server
 * overrides from an environment properties file. runInstances launches one EC2 instance per record
 * through EC2Base and fills in any missing AMI, OS, type and instance id. It then polls every 10
 * seconds until every record has a public DNS hostname. main reads the arguments, optionally asks
 * for confirmation, and writes the records as XML to a file or to stdout. readProperties must run
 * before runInstances, because it sets the server map, the defaults and the security groups.
 */
package com.evrinex.framework.build.ec2;

import com.evrinex.framework.api.amazon.ec2.EC2Base;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CreateInstances {
	/**
	 * Maps each record to the reservation returned when it was launched; pollStates reads the
	 * instance ids to query from here.
	 */
	private Map <EC2Instance, EC2Base.Reservation> resolvedServers;
	/**
	 * @param keypairname the EC2 key pair name used for the new instances
	 */
	public CreateInstances(String keypairname){
		keypairName = keypairname;
		resolvedServers = new HashMap <EC2Instance, EC2Base.Reservation>();
		instances = new ArrayList<EC2Instance> ();
		server2Instance = new HashMap <ServerUnit, EC2Instance>();
		ec2 = new EC2Base();
	}
	
	/**
	 * Read in and initialize the information, this routine does NOT create any machine
	 * @param componentFile
	 * @param envPropertyFile
	 */
	public void readProperties(String componentFile, String envPropertyFile) throws Exception{		
		// parseServers must come first, because parseServerSpecification walks the server2Instance
		// map that it fills.
		parseServers(componentFile);		
		System.out.println("Info: Load servers info over, server count - "+instances.size());
		parseDefault(envPropertyFile);
		parseServerSpecification(envPropertyFile);
	}
	
	public String getDefaultAMI(){
		return this.defaultAmi;
	}
	
	public String getDefaultOs(){
		return defaultOs;
	}
	
	public String getDefaultType(){
		return defaultType;
	}
	/**
	 * 
	 * @param serverIndex the server index, 0 based.
	 * @return null if not valid index, otherwise a EC2Instance corresponding to that server.
	 */
	public EC2Instance getInstance(int serverIndex){
		if(serverIndex < instances.size() && serverIndex >=0){
			return instances.get(serverIndex);
		}else return null;
	}
	
	/**
	 * Linear scan of a HashMap, so if two ServerUnits share a serverNo, which record is returned
	 * is unspecified; returns null when nothing matches.
	 */
	public EC2Instance getInstance(String serverNo){
		for(Map.Entry<ServerUnit, EC2Instance> e: server2Instance.entrySet()){
			if(e.getKey().serverNo.equals(serverNo)){
				return e.getValue();
			}
		}
		return null;
	}
	/**
	 * This is initializing routine
	 * @param componentFile
	 */
	private void parseServers(String componentFile){
		// The loader returns servers sorted by numeric index, so index 0 of instances is the
		// lowest-numbered server.
		List <ServerUnit> servers = loadServersFromComponentFile(componentFile);
		for(ServerUnit su:servers){
			EC2Instance i = new EC2Instance();
			instances.add(i);
			server2Instance.put(su, i);			
		}		
	}
		
	private void parseDefault(String envPropertyFile) throws Exception{
		Properties envProps = PropertiesManager.getProperties(envPropertyFile);
		
		defaultAmi = envProps.getProperty("default.ami");
		// The AMI is looked up in the properties file first, then in the DEFAULT_AMI system
		// property; if both are missing the process exits with status -1.
		if(defaultAmi == null){
			System.out.println("Warning: not given the defaul ami in file - "+envPropertyFile+", try to read it from system properties...");
			defaultAmi = System.getProperty("DEFAULT_AMI");
			if(defaultAmi == null){
				System.out.println("Error: System properties also doesn't give ami, use -DDEFAUTL_AMI=.. to specify it! Exiting..");
				System.exit(-1);
			}
		}
		System.out.println("INFO: use default ami as "+defaultAmi);
		
		defaultOs = envProps.getProperty("default.os", "unix");
		System.out.println("Info: use default os as "+defaultOs);
		
		defaultType = envProps.getProperty("default.type","m1.small");
		System.out.println("Info: use default instance type as "+defaultType);
		
		String defaultGroups = envProps.getProperty("ec2.securitygroups","default");
		// Splits on commas or semicolons and trims each part, e.g. "web, db;admin" gives [web, db,
		// admin]; a missing key yields the single group "default".
		String [] groupsArray = defaultGroups.split(",|;");
		securitygroups  = new ArrayList <String>();
		for(String s: groupsArray){			
			securitygroups.add(s.trim());
		}
		System.out.println("Info: use security groups as "+defaultGroups);		
	}
	
	private void parseServerSpecification(String envPropertyFile) throws Exception{	
		Properties envProps = PropertiesManager.getProperties(envPropertyFile);
		// Only the keys <serverNo>.ami, .os, .type and .zone that are present are applied. Missing
		// ones stay empty so runInstances uses the defaults, except the zone, which has no default
		// and is passed through as is.
		for(Map.Entry<ServerUnit, EC2Instance> server:server2Instance.entrySet()){			
			String amiName = server.getKey().serverNo+".ami";
			if(envProps.containsKey(amiName)){
				System.out.println("INFO: server - "+server.getKey().serverNo +" ami = "+envProps.getProperty(amiName));
				server.getValue().setAmiLabel(envProps.getProperty(amiName));
			}
			
			String osName = server.getKey().serverNo+".os";
			if(envProps.containsKey(osName)){
				System.out.println("INFO: server - "+server.getKey().serverNo +" os = "+envProps.getProperty(osName));
				server.getValue().setOs(envProps.getProperty(osName));
			}
			
			String typeName = server.getKey().serverNo+".type";
			if(envProps.containsKey(typeName)){
				System.out.println("INFO: server - "+server.getKey().serverNo +" type = "+envProps.getProperty(typeName));
				server.getValue().setType(envProps.getProperty(typeName));
			}
			
			String availabilityZoneName = server.getKey().serverNo+".zone";
			if(envProps.containsKey(availabilityZoneName)){
				System.out.println("INFO: server - "+server.getKey().serverNo +" zone = "+envProps.getProperty(availabilityZoneName));
				server.getValue().setAvailabilityZone(envProps.getProperty(availabilityZoneName));
			}
		}		
	}	
	
	private int getServerReadyCount(){
		int count = 0;
		for(EC2Instance e: instances){
			if(!StringUtil.isEmpty(e.getHostname()))count++;
		}
		return count;
	}
	
	private EC2Instance getInstanceById(String id){
		for(EC2Instance i: this.instances){
			if(id.equals(i.getInstanceId())) return i;
		}
		return null;
	}
	
	/**
	 * Loops until the number of records with a hostname equals the size of instances. Each pass
	 * re-describes the instance ids of every reservation, and the first public DNS seen for an
	 * instance becomes its record's hostname. describe failures are printed and the loop carries
	 * on.
	 */
	private void pollStates(){
		for(;;){
			for(Map.Entry<EC2Instance, EC2Base.Reservation> e: resolvedServers.entrySet()){
				// This local list hides the field only inside this loop body; the ready-count
				// check further down uses the field.
				List <String> instances = new ArrayList<String>();
				for(EC2Base.Instance i: e.getValue().instances){
					instances.add(i.id);
				}
				try{
					List <EC2Base.Reservation> retResolved = ec2.describeInstances(instances);
					for(EC2Base.Reservation r: retResolved){
						for(EC2Base.Instance i: r.instances){
							if(!StringUtil.isEmpty(i.publicDns)) {
								EC2Instance ec2Instance = getInstanceById(i.id);
								if(ec2Instance == null){
									System.out.println("Error: internal error when fetch the instance id - "+i.id);
								}else if(StringUtil.isEmpty(ec2Instance.getHostname())){
									//first time detect the pub dns, output it!
									System.out.println("INFO: Instance - "+i.id+" is ready, pub dns - "+i.publicDns);
									ec2Instance.setHostname(i.publicDns);
								}							
							}
						}
					}					
				}catch(Exception e1){
					e1.printStackTrace();
				}	
			}
			int readyCount = getServerReadyCount();
			System.out.println("INFO: Ready machine count - "+readyCount);
			// Example: with 3 records and 2 hostnames set, it reports 1 not ready, sleeps 10
			// seconds and describes everything again.
			if(readyCount == instances.size()){
				System.out.println("INFO: All machine is ready!");
				return;				
			}
			
			System.out.println("INFO: For now, the not ready machines count is " + (instances.size() - readyCount));
			System.out.println("INFO: sleeping for 10 seconds");
			try{
				Thread.sleep(10000);
			}catch(InterruptedException e1){
				e1.printStackTrace();
			}
		}
		
	}
	
    /**
     * Takes every key starting with "server", parses the remainder as an Integer and splits the
     * value on commas. The TreeMap orders by number, so server10 sorts after server2. A
     * non-numeric suffix throws NumberFormatException. Keys such as "server01" and "server1" both
     * map to 1, so one of them replaces the other.
     */
    static List <ServerUnit> loadServersFromComponentFile(String componentfile){
		List <ServerUnit> servers = new ArrayList <ServerUnit>();		
		TreeMap<Integer, ServerUnit> orderedServers = new TreeMap<Integer, ServerUnit>();
		
		Properties props = PropertiesManager.getProperties(componentfile);				
		for(Object e: props.entrySet()){
			String key = (String)((Map.Entry) e).getKey();
			if(key.startsWith("server")){
				String indexStr = key.replace("server", "");
				orderedServers.put(new Integer(indexStr), new ServerUnit(key,((String)((Map.Entry) e).getValue()).split(",")));				
			}
		}
		for(Map.Entry<Integer, ServerUnit> e : orderedServers.entrySet()){
			servers.add(e.getValue());
		}
		return servers;
    }
    
	/**
	 * Launches each record separately with min and max count 1. The first failure terminates every
	 * record that already has an instance id and exits with status -2. Polling starts only after
	 * all launches succeed.
	 */
	public void runInstances() {
		for(EC2Instance server:this.instances){						
			try{
				//set min max number of instances  to 1
				String ami = StringUtil.isEmpty(server.getAmiLabel())?defaultAmi:server.getAmiLabel();
				String type = StringUtil.isEmpty(server.getType())?defaultType:server.getType();
				
				EC2Base.Reservation reservation = ec2.runInstances(ami,keypairName,this.securitygroups,null,1,1,
						type,"public", server.getAvailabilityZone());						
				resolvedServers.put(server, reservation);
				// Defaults are copied into the record only after its launch succeeds, so the XML
				// shows the values actually used; the instance id is taken from the first instance
				// in the reservation.
				for(EC2Base.Instance i:reservation.instances){					
					if(StringUtil.isEmpty(server.getAmiLabel()))server.setAmiLabel(this.defaultAmi);
					if(StringUtil.isEmpty(server.getOs())) server.setOs(defaultOs);
					if(StringUtil.isEmpty(server.getType())) server.setType(defaultType);
					if(StringUtil.isEmpty(server.getInstanceId())) server.setInstanceId(i.id);					
				}
			}catch(Exception e){
				System.out.println("Error: some exception happend, will terminate all the previous instances. Reason : ");
				e.printStackTrace();
				// Only records launched so far have an instance id, so these are the ones rolled
				// back.
				for(EC2Instance i:instances){
					if(!StringUtil.isEmpty(i.getInstanceId())){
						System.out.println("INFO: terminate the instance - "+i.getInstanceId());
						safeTerminate(i.getInstanceId());
					}
				}
				System.exit(-2);				
			}			
		}
		//here poll the states now
		if(resolvedServers.size() > 0){
			this.pollStates();
		}else{
			throw new RuntimeException("ERROR: None instances are running successful!");
		}
	}
	
	/**
	 * Termination failures are printed rather than thrown, so a rollback continues with the
	 * remaining instances.
	 */
	private void safeTerminate(String instanceId){
		if(!StringUtil.isEmpty(instanceId)){
			try{
				List <String> ids = new ArrayList <String>();
				ids.add(instanceId);
				ec2.terminateInstances(ids);
				System.out.println("INFO: terminate the instance - "+instanceId+" over.");
			}catch(Exception e){
				System.out.println("WARNNNG:Can't rooback instance - "+instanceId+",Please manually terminate it!!!Reason:");
				e.printStackTrace();
			}						
		}else{
			System.out.println("INFO: emtpy instance id.");
		}
	}
	
	public static String usage(){
		StringBuilder  sb = new StringBuilder("Require the ec2-instances file by property and component file\r\n");
		sb.append("usage:\r\n");
		sb.append("<properties-file> <component-file> <keypair-name> <instances-file(optional)>");
		return sb.toString();		
	}
	public static void main(String [] args)throws Exception{
		if(args.length < 1){
			System.out.println("Error: Not specify the properties file. Properties file is to specified the ami, os, instance type, etc.");
			System.out.println(usage());
			return;
		}
		String propFile = args[0];
		
		if(args.length < 2) {
			System.out.println("Error: Not specify the component file, where define the server and component info.");
			System.out.println(usage());
			return;
		}
		String componentFile = args[1];
		
		if(args.length < 3){
			System.out.println("Error: Not specify the keypair name.");
			System.out.println(usage());
			return;
		}
		String keypairname = args[2];
		
		// A 4th argument of "prompt" means stdout output plus confirmation; any other 4th argument
		// is a UTF-8 output file; with no 4th argument output goes to stdout. A 5th argument of
		// "prompt" also turns on confirmation.
		boolean bPrompt = false;
		Writer writer = null;
		if(args.length >=4 && args[3].toLowerCase().equals("prompt")){
			bPrompt = true;
			writer = new OutputStreamWriter(System.out);
		}else if(args.length>=4){
			try{
				writer = new OutputStreamWriter(new FileOutputStream(args[3]),"utf-8");
			}catch(Exception e){
				e.printStackTrace();
				System.exit(-2);
			}
		}else{
			System.out.println("Warning: Not specify the output file, which is to store the ec2-instances-<env>.xml, for now it will print out to stdout.");
			writer = new OutputStreamWriter(System.out);
		}
		if(args.length > 4 && args[4].toLowerCase().equals("prompt")){
			bPrompt = true;
		}
		CreateInstances instanceCreater = new CreateInstances(keypairname);
		instanceCreater.readProperties(componentFile, propFile);
		System.out.println("INFO: builder will allocate the instances from AWS, continue or not (Y/N):");
		if(bPrompt){		
			// Reads a single byte; only 'n' or 'N' aborts, and any other input, including Enter,
			// continues.
			int yn = System.in.read();
			if(yn == 'n' || yn == 'N'){
				System.out.println("INFO: exit the instance creating session, nothing changed.");
				System.exit(-1);	
			}	
		}else{
			System.out.println("INFO: No prompt, suppose as YES.");
		}
		instanceCreater.runInstances();
		// Written after runInstances returns, so each record already has its instance id and
		// hostname.
		writer.write(EC2Instance.toXML(instanceCreater.instances));
		writer.close();
	}

	/**
	 * Records in ascending server index order; each is also a value in server2Instance.
	 */
	ArrayList<EC2Instance> instances = null;
	/**
	 * Mapping the server units to corresponding ec2 instances, do translation job back and forth.
	 */
	Map <ServerUnit, EC2Instance> server2Instance;
	/**
	 * Set by parseDefault and used by runInstances for records that have no override.
	 */
	String defaultAmi;
	String defaultOs;
	String defaultType;
	String keypairName;
	List <String> securitygroups;
	EC2Base ec2;
}
