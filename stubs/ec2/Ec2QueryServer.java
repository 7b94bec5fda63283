// Stand-in for the Amazon EC2 and Elastic Load Balancing Query APIs (the actions that
// framework/api/amazon/ec2 EC2Base and ElbBase send): a small HTTP server on this machine keeping
// instances, volumes and load balancers in memory. Start: bin/run ec2.Ec2QueryServer [port] (default 2810).
package ec2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * EC2 (API 2009-04-04) and ELB (2009-05-15) actions on one endpoint: RunInstances, DescribeInstances,
 * TerminateInstances, CreateVolume, AttachVolume, CreateLoadBalancer, ConfigureHealthCheck,
 * DeleteLoadBalancer, DescribeLoadBalancers, RegisterInstancesWithLoadBalancer,
 * DeregisterInstancesFromLoadBalancer. A launched instance is "pending" in the RunInstances reply and
 * "running" from the first DescribeInstances on, with the public DNS name &lt;instance id&gt;.&lt;domain&gt;
 * (-Dec2.dns.domain, default localhost); a terminated one stays listed without a DNS name. Signatures
 * are not checked.
 */
public class Ec2QueryServer {

	static class Instance {
		String id, imageId, type, keyName, zone, state = "pending";
		boolean terminated;
	}

	static class LoadBalancer {
		String name, zone, dnsName;
		List<String[]> listeners = new ArrayList<String[]>();
		Map<String, String> healthCheck = new LinkedHashMap<String, String>();
		Set<String> instances = new LinkedHashSet<String>();
	}

	private final Map<String, Instance> instances = new LinkedHashMap<String, Instance>();
	private final Map<String, String> volumes = new LinkedHashMap<String, String>();
	private final Map<String, LoadBalancer> loadBalancers = new LinkedHashMap<String, LoadBalancer>();
	private final AtomicInteger ids = new AtomicInteger(0x1000);
	private final String dnsDomain = System.getProperty("ec2.dns.domain", "localhost");

	static class Fault extends Exception {
		final String code;

		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2810;
		HttpServer server = start(port);
		System.out.println("EC2/ELB stand-in listening on http://localhost:" + server.getAddress().getPort() + "/");
	}

	public static HttpServer start(int port) throws Exception {
		final Ec2QueryServer service = new Ec2QueryServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> service.handle(exchange));
		server.start();
		return server;
	}

	void handle(HttpExchange exchange) {
		int status = 200;
		String body;
		Map<String, String> p = new TreeMap<String, String>();
		try {
			parse(exchange.getRequestURI().getRawQuery(), p);
			parse(new String(readAll(exchange.getRequestBody()), "UTF-8"), p);
			String action = p.get("Action");
			System.out.println(action + " " + p);
			synchronized (this) {
				body = dispatch(action == null ? "" : action, p);
			}
		} catch (Fault f) {
			status = 400;
			body = isElb(p.get("Action"))
					? "<ErrorResponse><Error><Type>Sender</Type><Code>" + f.code + "</Code><Message>" + esc(f.getMessage())
							+ "</Message></Error><RequestId>" + requestId() + "</RequestId></ErrorResponse>"
					: "<Response><Errors><Error><Code>" + f.code + "</Code><Message>" + esc(f.getMessage())
							+ "</Message></Error></Errors><RequestID>" + requestId() + "</RequestID></Response>";
		} catch (Exception e) {
			status = 500;
			body = "<Response><Errors><Error><Code>InternalError</Code><Message>" + esc(String.valueOf(e))
					+ "</Message></Error></Errors></Response>";
		}
		try {
			byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
			exchange.sendResponseHeaders(status, out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean isElb(String action) {
		return action != null && (action.contains("LoadBalancer") || action.equals("ConfigureHealthCheck"));
	}

	String dispatch(String action, Map<String, String> p) throws Fault {
		switch (action) {
		case "RunInstances": return runInstances(p);
		case "DescribeInstances": return describeInstances(p);
		case "TerminateInstances": return terminateInstances(p);
		case "CreateVolume": return createVolume(p);
		case "AttachVolume": return attachVolume(p);
		case "CreateLoadBalancer": return createLoadBalancer(p);
		case "ConfigureHealthCheck": return configureHealthCheck(p);
		case "DeleteLoadBalancer": return deleteLoadBalancer(p);
		case "DescribeLoadBalancers": return describeLoadBalancers(p);
		case "RegisterInstancesWithLoadBalancer": return registerInstances(p, true);
		case "DeregisterInstancesFromLoadBalancer": return registerInstances(p, false);
		default: throw new Fault("InvalidAction", "The action " + action + " is not valid for this web service.");
		}
	}

	// ---- EC2 ----

	private String runInstances(Map<String, String> p) throws Fault {
		String image = required(p, "ImageId");
		// Only MinCount sets how many instances start, and one starts when it is absent; MaxCount
		// is ignored, whereas EC2 launches as many as capacity allows up to MaxCount.
		int count = Integer.parseInt(p.containsKey("MinCount") ? p.get("MinCount") : "1");
		StringBuilder sb = new StringBuilder(ec2Open("RunInstancesResponse"));
		sb.append("<reservationId>r-").append(hex()).append("</reservationId><ownerId>000000000000</ownerId><groupSet>");
		for (String g : indexed(p, "SecurityGroup."))
			sb.append("<item><groupId>").append(esc(g)).append("</groupId></item>");
		sb.append("</groupSet><instancesSet>");
		for (int i = 0; i < count; i++) {
			Instance in = new Instance();
			in.id = "i-" + hex();
			in.imageId = image;
			in.type = p.containsKey("InstanceType") ? p.get("InstanceType") : "m1.small";
			in.keyName = p.get("KeyName");
			in.zone = p.containsKey("Placement.AvailabilityZone") ? p.get("Placement.AvailabilityZone") : "us-east-1a";
			instances.put(in.id, in);
			sb.append(instanceXml(in, i));
		}
		return sb.append("</instancesSet></RunInstancesResponse>").toString();
	}

	private String describeInstances(Map<String, String> p) throws Fault {
		List<String> wanted = indexed(p, "InstanceId.");
		for (String id : wanted)
			instance(id);
		StringBuilder sb = new StringBuilder(ec2Open("DescribeInstancesResponse")).append("<reservationSet>");
		for (Instance in : instances.values()) {
			if (!wanted.isEmpty() && !wanted.contains(in.id))
				continue;
			if (!in.terminated)
				in.state = "running";
			sb.append("<item><reservationId>r-").append(in.id.substring(2)).append("</reservationId><ownerId>000000000000</ownerId>")
					.append("<groupSet/><instancesSet>").append(instanceXml(in, 0)).append("</instancesSet></item>");
		}
		return sb.append("</reservationSet></DescribeInstancesResponse>").toString();
	}

	private String terminateInstances(Map<String, String> p) throws Fault {
		StringBuilder sb = new StringBuilder(ec2Open("TerminateInstancesResponse")).append("<instancesSet>");
		for (String id : indexed(p, "InstanceId.")) {
			Instance in = instance(id);
			String previous = in.state;
			in.terminated = true;
			in.state = "terminated";
			for (LoadBalancer lb : loadBalancers.values())
				lb.instances.remove(id);
			// The previous state code is always 16 here, even when the name says pending, whereas
			// EC2 gives the code that matches the prior state, such as 0 for pending.
			sb.append("<item><instanceId>").append(id).append("</instanceId><shutdownState><code>32</code><name>shutting-down</name></shutdownState>")
					.append("<previousState><code>16</code><name>").append(previous).append("</name></previousState></item>");
		}
		return sb.append("</instancesSet></TerminateInstancesResponse>").toString();
	}

	private String createVolume(Map<String, String> p) throws Fault {
		String zone = required(p, "AvailabilityZone");
		String size = required(p, "Size");
		String id = "vol-" + hex();
		volumes.put(id, null);
		return ec2Open("CreateVolumeResponse") + "<volumeId>" + id + "</volumeId><size>" + esc(size) + "</size><snapshotId/>"
				+ "<availabilityZone>" + esc(zone) + "</availabilityZone><status>creating</status><createTime>" + now()
				+ "</createTime></CreateVolumeResponse>";
	}

	private String attachVolume(Map<String, String> p) throws Fault {
		String volumeId = required(p, "VolumeId");
		Instance in = instance(required(p, "InstanceId"));
		String device = required(p, "Device");
		// The volume's state and zone are not checked, and an attached volume may be attached
		// again, whereas EC2 requires an available volume in the same availability zone as the
		// instance.
		if (!volumes.containsKey(volumeId))
			throw new Fault("InvalidVolume.NotFound", "The volume '" + volumeId + "' does not exist.");
		if (in.terminated)
			throw new Fault("IncorrectState", "Instance '" + in.id + "' is not 'running'.");
		volumes.put(volumeId, in.id);
		return ec2Open("AttachVolumeResponse") + "<volumeId>" + volumeId + "</volumeId><instanceId>" + in.id + "</instanceId><device>"
				+ esc(device) + "</device><status>attaching</status><attachTime>" + now() + "</attachTime></AttachVolumeResponse>";
	}

	private String instanceXml(Instance in, int index) {
		boolean running = "running".equals(in.state);
		// launchTime is the time of each reply rather than of the launch, so it changes between
		// DescribeInstances calls, unlike EC2, which reports the fixed launch time.
		return "<item><instanceId>" + in.id + "</instanceId><imageId>" + esc(in.imageId) + "</imageId><instanceState><code>"
				+ (running ? 16 : in.terminated ? 48 : 0) + "</code><name>" + in.state + "</name></instanceState>"
				+ "<privateDnsName>" + (running ? in.id + "." + dnsDomain : "") + "</privateDnsName><dnsName>" + (running ? in.id + "." + dnsDomain : "") + "</dnsName>"
				+ "<keyName>" + esc(in.keyName == null ? "" : in.keyName) + "</keyName><amiLaunchIndex>" + index + "</amiLaunchIndex>"
				+ "<instanceType>" + esc(in.type) + "</instanceType><launchTime>" + now() + "</launchTime>"
				+ "<placement><availabilityZone>" + esc(in.zone) + "</availabilityZone></placement></item>";
	}

	private Instance instance(String id) throws Fault {
		Instance in = instances.get(id);
		if (in == null)
			throw new Fault("InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist");
		return in;
	}

	private static String ec2Open(String element) {
		return "<" + element + " xmlns=\"http://ec2.amazonaws.com/doc/2009-04-04/\"><requestId>" + requestId() + "</requestId>";
	}

	// ---- ELB ----

	private String createLoadBalancer(Map<String, String> p) throws Fault {
		String name = required(p, "LoadBalancerName");
		LoadBalancer lb = loadBalancers.get(name);
		if (lb == null) {
			lb = new LoadBalancer();
			lb.name = name;
			// Only the first availability zone is kept, whereas ELB keeps every zone given, so
			// DescribeLoadBalancers lists just this one.
			lb.zone = p.get("AvailabilityZones.member.1");
			lb.dnsName = name + "-" + hex() + ".elb.localhost";
			for (int i = 1; p.containsKey("Listeners.member." + i + ".LoadBalancerPort"); i++)
				lb.listeners.add(new String[] { p.get("Listeners.member." + i + ".Protocol"),
						p.get("Listeners.member." + i + ".LoadBalancerPort"), p.get("Listeners.member." + i + ".InstancePort") });
			if (lb.listeners.isEmpty())
				throw new Fault("ValidationError", "Listeners must be given");
			loadBalancers.put(name, lb);
		}
		return elb("CreateLoadBalancer", "<DNSName>" + esc(lb.dnsName) + "</DNSName>");
	}

	private String configureHealthCheck(Map<String, String> p) throws Fault {
		LoadBalancer lb = loadBalancer(required(p, "LoadBalancerName"));
		for (String key : new String[] { "Target", "Interval", "Timeout", "UnhealthyThreshold", "HealthyThreshold" })
			lb.healthCheck.put(key, required(p, "HealthCheck." + key));
		return elb("ConfigureHealthCheck", "<HealthCheck>" + healthCheckXml(lb) + "</HealthCheck>");
	}

	private String deleteLoadBalancer(Map<String, String> p) throws Fault {
		loadBalancers.remove(required(p, "LoadBalancerName"));
		return elb("DeleteLoadBalancer", "");
	}

	private String describeLoadBalancers(Map<String, String> p) throws Fault {
		List<String> names = indexed(p, "LoadBalancerNames.member.");
		StringBuilder sb = new StringBuilder("<LoadBalancerDescriptions>");
		for (LoadBalancer lb : names.isEmpty() ? new ArrayList<LoadBalancer>(loadBalancers.values()) : byNames(names)) {
			sb.append("<member><LoadBalancerName>").append(esc(lb.name)).append("</LoadBalancerName><DNSName>").append(esc(lb.dnsName))
					.append("</DNSName><HealthCheck>").append(healthCheckXml(lb)).append("</HealthCheck><Listeners>");
			for (String[] l : lb.listeners)
				sb.append("<member><Protocol>").append(esc(l[0])).append("</Protocol><LoadBalancerPort>").append(esc(l[1]))
						.append("</LoadBalancerPort><InstancePort>").append(esc(l[2])).append("</InstancePort></member>");
			// CreatedTime is the time of this reply, unlike ELB, which reports the fixed creation
			// time of the load balancer.
			sb.append("</Listeners><Instances>").append(instancesXml(lb)).append("</Instances><AvailabilityZones><member>")
					.append(esc(lb.zone == null ? "" : lb.zone)).append("</member></AvailabilityZones><CreatedTime>").append(now())
					.append("</CreatedTime></member>");
		}
		return elb("DescribeLoadBalancers", sb.append("</LoadBalancerDescriptions>").toString());
	}

	private String registerInstances(Map<String, String> p, boolean register) throws Fault {
		LoadBalancer lb = loadBalancer(required(p, "LoadBalancerName"));
		for (String id : indexed(p, "Instances.member.", ".InstanceId")) {
			if (register)
				instance(id);
			if (register)
				lb.instances.add(id);
			else
				lb.instances.remove(id);
		}
		String action = register ? "RegisterInstancesWithLoadBalancer" : "DeregisterInstancesFromLoadBalancer";
		return elb(action, "<Instances>" + instancesXml(lb) + "</Instances>");
	}

	private List<LoadBalancer> byNames(List<String> names) throws Fault {
		List<LoadBalancer> result = new ArrayList<LoadBalancer>();
		for (String name : names)
			result.add(loadBalancer(name));
		return result;
	}

	private LoadBalancer loadBalancer(String name) throws Fault {
		LoadBalancer lb = loadBalancers.get(name);
		if (lb == null)
			throw new Fault("LoadBalancerNotFound", "Cannot find Load Balancer " + name);
		return lb;
	}

	private static String healthCheckXml(LoadBalancer lb) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : lb.healthCheck.entrySet())
			sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
		return sb.toString();
	}

	private static String instancesXml(LoadBalancer lb) {
		StringBuilder sb = new StringBuilder();
		for (String id : lb.instances)
			sb.append("<member><InstanceId>").append(id).append("</InstanceId></member>");
		return sb.toString();
	}

	private static String elb(String action, String result) {
		return "<" + action + "Response xmlns=\"http://elasticloadbalancing.amazonaws.com/doc/2009-05-15/\"><" + action + "Result>"
				+ result + "</" + action + "Result><ResponseMetadata><RequestId>" + requestId()
				+ "</RequestId></ResponseMetadata></" + action + "Response>";
	}

	// ---- helpers ----

	private static List<String> indexed(Map<String, String> p, String prefix) {
		return indexed(p, prefix, "");
	}

	/** Values of prefix1suffix, prefix2suffix, ... in index order. */
	private static List<String> indexed(Map<String, String> p, String prefix, String suffix) {
		List<String> values = new ArrayList<String>();
		for (int i = 1; p.containsKey(prefix + i + suffix); i++)
			values.add(p.get(prefix + i + suffix));
		return values;
	}

	private static String required(Map<String, String> p, String name) throws Fault {
		String value = p.get(name);
		if (value == null || value.isEmpty())
			throw new Fault("MissingParameter", "The request must contain the parameter " + name);
		return value;
	}

	private String hex() {
		return String.format("%08x", ids.incrementAndGet());
	}

	private static String requestId() {
		return java.util.UUID.randomUUID().toString();
	}

	private static String now() {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return f.format(new java.util.Date());
	}

	private static void parse(String query, Map<String, String> into) throws Exception {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
