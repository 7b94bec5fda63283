package com.evrinex.framework.api.amazon.ec2;

import com.evrinex.framework.util.PropertiesManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * EC2Base is a library that provides access to the Amazon Elastic Compute Cloud (EC2) Query API:
 * run, describe and terminate instances, create and attach EBS volumes.
 *
 * The endpoint is read from com.evrinex.aws.ec2.url, by default the AWS EC2 host.
 */
public class EC2Base extends AwsBase {

	/**
	 *  The API version used by the EC2Base library
	 */
	public static final String API_VERSION = "2009-04-04";

	/**
	 *  The Signature Version used by the EC2Base library
	 */
	public static final String SIGNATURE_VERSION = "1";

	/**
	 *  The EC2 endpoint to connect to
	 */
	private static URL endpointUri = null;
	static {
		try {
			endpointUri = new URL(PropertiesManager.getProperties().getProperty(
					"com.evrinex.aws.ec2.url", "https://ec2.amazonaws.com/"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private HttpMethod httpMethod = HttpMethod.POST;

	public EC2Base() {
		super();
	}

	/**
	 * Launches instances of one AMI.
	 *
	 * @param userData user data, sent Base64 encoded; null for none
	 * @param addressingType "public" or "private"
	 * @param availabilityZone the zone, or null to let EC2 choose
	 * @return the reservation with the launched instances
	 */
	public Reservation runInstances(String imageId, String keyName, List<String> groups, String userData,
			int minCount, int maxCount, String instanceType, String addressingType, String availabilityZone)
			throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Action", "RunInstances");
		parameters.put("ImageId", imageId);
		parameters.put("MinCount", Integer.toString(minCount));
		parameters.put("MaxCount", Integer.toString(maxCount));
		if (keyName != null)
			parameters.put("KeyName", keyName);
		if (groups != null) {
			for (int i = 0; i < groups.size(); i++)
				parameters.put("SecurityGroup." + (i + 1), groups.get(i));
		}
		if (userData != null)
			parameters.put("UserData", java.util.Base64.getEncoder().encodeToString(userData.getBytes("UTF-8")));
		if (instanceType != null)
			parameters.put("InstanceType", instanceType);
		if (addressingType != null)
			parameters.put("AddressingType", addressingType);
		if (availabilityZone != null)
			parameters.put("Placement.AvailabilityZone", availabilityZone);

		Document xmlDoc = query(parameters);
		return toReservation(xmlDoc.getDocumentElement());
	}

	/**
	 * @param instanceIds the instances to describe; empty for all
	 * @return one Reservation per reservation in the reply
	 */
	public List<Reservation> describeInstances(List<String> instanceIds) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Action", "DescribeInstances");
		for (int i = 0; i < instanceIds.size(); i++)
			parameters.put("InstanceId." + (i + 1), instanceIds.get(i));

		Document xmlDoc = query(parameters);
		List<Reservation> reservations = new ArrayList<Reservation>();
		for (Node node : xpathToNodeList("//reservationSet/item", xmlDoc))
			reservations.add(toReservation(node));
		return reservations;
	}

	public void terminateInstances(List<String> instanceIds) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Action", "TerminateInstances");
		for (int i = 0; i < instanceIds.size(); i++)
			parameters.put("InstanceId." + (i + 1), instanceIds.get(i));
		query(parameters);
	}

	/**
	 * @param size the size in GiB
	 * @return the id of the new volume
	 */
	public String createVolume(String availabilityZone, String size) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Action", "CreateVolume");
		parameters.put("AvailabilityZone", availabilityZone);
		parameters.put("Size", size);
		return xpathToContent("//volumeId", query(parameters));
	}

	/**
	 * @return true when EC2 reports the volume attaching or attached
	 */
	public boolean attachVolume(String instanceId, String volumeId, String device) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Action", "AttachVolume");
		parameters.put("InstanceId", instanceId);
		parameters.put("VolumeId", volumeId);
		parameters.put("Device", device);
		String status = xpathToContent("//status", query(parameters));
		return "attaching".equals(status) || "attached".equals(status);
	}

	private Document query(Map<String, String> parameters) throws Exception {
		if (endpointUri == null)
			throw new IllegalStateException("Property com.evrinex.aws.ec2.url is not a valid URL");
		parameters = buildQueryParameters(API_VERSION, SIGNATURE_VERSION, parameters, EMPTY_INDEXED_MAP);
		HttpURLConnection conn = doQuery(this.httpMethod, endpointUri, parameters);
		return parseToDocument(conn.getInputStream());
	}

	/**
	 * Reads a reservation element (RunInstancesResponse or a reservationSet item).
	 */
	private Reservation toReservation(Node node) throws Exception {
		Reservation reservation = new Reservation();
		for (Node item : xpathToNodeList("instancesSet/item", node)) {
			Instance instance = new Instance();
			instance.id = xpathToContent("instanceId", item);
			instance.publicDns = xpathToContent("dnsName", item);
			reservation.instances.add(instance);
		}
		return reservation;
	}

	/**
	 * An EC2 instance; publicDns is empty until the instance is running.
	 */
	public static class Instance {
		public String id;
		public String publicDns;

		public String toString() {
			return "Instance[id=" + id + ", publicDns=" + publicDns + "]";
		}
	}

	/**
	 * The instances launched together by one RunInstances call.
	 */
	public static class Reservation {
		public List<Instance> instances = new ArrayList<Instance>();
	}
}
