package com.evrinex.framework.api.amazon.ec2;

import com.evrinex.framework.util.PropertiesManager;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * ElbBase is a library that provides access to Amazon Elastic Load Balancing (ELB) system.
 * 
 * This library can be used to programmatically create, delete and list Load Balancer.
 * 
 */
public class ElbBase extends AwsBase {
	
	/**
	 *  The API version used by the ElbBase library
	 */
	public static final String API_VERSION = "2009-05-15";

	/**
	 *  The Signature Version used by the ElbBase library
	 */
	public static final String SIGNATURE_VERSION = "1";
	
	/**
	 *  The ELB endpoint to connect to
	 */
	private static URL endpointUri = null;
	static{
		// If the URL cannot be built, the stack trace is printed and endpointUri stays null for
		// every request this class makes.
		try{
			endpointUri = new URL( PropertiesManager.getProperties().getProperty( "com.evrinex.aws.elb.url", "https://elasticloadbalancing.amazonaws.com/" ) );
		}catch( MalformedURLException e ){
			e.printStackTrace();
		}
	}
	
	/**
	 *  The HTTP method used (GET or POST)
	 *  
	 * @see		HttpMethod
	 */
	private HttpMethod httpMethod = HttpMethod.POST;
	
	/**
	 * Default Constructor.
	 *
	 */
	public ElbBase(){
		super();
	}

	/**
	 * Construct a new ElbBase instance.
	 *
	 * @param isDebugMode Whether to print debug statements to standard out
	 * @param isSecureHttp Whether to use HTTPS or HTTP
	 */
	public ElbBase( boolean isDebugMode, boolean isSecureHttp ){
		super( isDebugMode, isSecureHttp );
	}
	
	/**
	 * Construct a new ElbBase instance.
	 *
	 * @param awsAccessKey Amazon AWS Access key.
	 * @param awsSecretKey Amazon AWS secret key associated with the Access key.
	 * @param isDebugMode Whether to print debug statements to standard out
	 * @param isSecureHttp Whether to use HTTPS or HTTP
	 */
	public ElbBase( String awsAccessKey, String awsSecretKey, boolean isDebugMode, boolean isSecureHttp ){
		super( awsAccessKey, awsSecretKey, isDebugMode, isSecureHttp );
	}
	
	/**
	 *  Set the HTTP Method
	 *  
	 * @param 	httpMethod 	The {@link HttpMethod} to use (GET or POST)
	 */
	public void setHttpMethod( HttpMethod httpMethod ){
		// Takes effect for every later request made through this instance.
		this.httpMethod = httpMethod;
	}
	
	/**
	 * Use this method to create a load balancer</br></br>
	 * 	
	 * 	Listeners.member.N.LoadBalancerPort</br>
	 * 	The load balancer port to use for routing.</br></br>
	 * 	
	 * 	Listeners.member.N.InstancePort</br>
	 * 	The instance port to use for routing.</br></br>
	 * 
	 * 	Listeners.member.N.Protocol</br>
	 * 	The transport protocol to use for routing - HTTP or TCP.</br></br>
	 * 
	 * 
	 * AvailabilityZones.member.1</br>	
	 * The Availability Zone to add. Specify the Availability Zone as just the
     *	region followed by a letter, such as us-east-1c.</br></br>
     
	 * @param		lbDescription	{@link LoadBalancerDescription} object corrosponding to the
	 * 								elb that is to be created
	 * 
	 * @return    the DNS name of the created load balancer
	 * @exception Exception describes the checked exceptions thrown by the method
	 * @throws Exception
 	 */
	public String createLoadBalancer( LoadBalancerDescription lbDescription ) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put( "Action", "CreateLoadBalancer" );
		parameters.put( "LoadBalancerName", lbDescription.loadBalancerName );
		
		// The loop is driven by instancePorts, so loadBalancerPorts and protocols must each hold
		// at least as many entries. Index i of all three lists describes one listener. Member
		// numbers are 1-based: i = 0 yields "Listeners.member.1.LoadBalancerPort".
		for ( int i = 0; i < lbDescription.instancePorts.size(); i++) {
			parameters.put( "Listeners.member." + String.valueOf(i+1) + ".LoadBalancerPort", lbDescription.loadBalancerPorts.get( i ));
			parameters.put( "Listeners.member." + String.valueOf(i+1) + ".InstancePort", lbDescription.instancePorts.get( i ));
			parameters.put( "Listeners.member." + String.valueOf(i+1) + ".Protocol", lbDescription.protocols.get( i ));
		}
		
			
	
		// availabilityZones is a single string and is always sent as member 1, so only one zone
		// goes out per call.
		parameters.put( "AvailabilityZones.member.1", lbDescription.availabilityZones);
		
		// Build query parameters
		parameters = buildQueryParameters( API_VERSION, SIGNATURE_VERSION, parameters, EMPTY_INDEXED_MAP );
		
		// Perform the HTTP request
		HttpURLConnection conn = doQuery( this.httpMethod, endpointUri, parameters );
		
		// Parse the Response and return the DNS name
		Document xmlDoc = parseToDocument( conn.getInputStream() );
		return xpathToContent( "//CreateLoadBalancerResult/DNSName", xmlDoc );
	}

	/**
	 * Use this method configure the health check</br></br>
	 * 	
	 * HealthCheck.Timeout</br>	
	 * Specifies the number of seconds continuous healthcheck ping for an instance has</br></br>
	 * 
	 * HealthCheck.Target</br>	
	 * The ping destination for performing the health check.</br></br>
	 * 
	 * HealthCheck.Interval</br>	
	 * Specifies the interval, indicating how frequently to perform a HealthCheck on
     *	individual instances.</br></br>

     * HealthCheck.UnhealthyThreshold</br>
     * Specifies the number of times we can try health check while getting no
     * response.</br></br> 
     * 
     * HealthCheck.HealthyThreshold</br>
     * Specifies the number of times we can try health check while getting good
     * response code.</br></br>  
     * 
	 * @param		lbDescription	{@link LoadBalancerDescription} object corrosponding to the
	 * 								elb whose health check is to be configured
	 * 
	 * @return    void
	 * @exception Exception describes the checked exceptions thrown by the method
	 * @throws Exception
 	 */
	public void configueHealthCheck( LoadBalancerDescription lbDescription ) throws Exception {
		
			        
		// Every health check field is sent as a string, exactly as held in healthCheck. Unset
		// fields go out as the defaults in LoadBalancerHealthCheck. The response is not parsed.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put( "Action", "ConfigureHealthCheck" );
		parameters.put( "LoadBalancerName", lbDescription.loadBalancerName );
		parameters.put( "HealthCheck.Timeout", lbDescription.healthCheck.timeOut);
		parameters.put( "HealthCheck.Target", lbDescription.healthCheck.target);
		parameters.put( "HealthCheck.Interval", lbDescription.healthCheck.interval);
		parameters.put( "HealthCheck.UnhealthyThreshold", lbDescription.healthCheck.unhealthyThreshold);
		parameters.put( "HealthCheck.HealthyThreshold", lbDescription.healthCheck.healthyThreshold);
		// Build query parameters
		parameters = buildQueryParameters( API_VERSION, SIGNATURE_VERSION, parameters, EMPTY_INDEXED_MAP );
		
		// Perform the HTTP request
		doQuery( this.httpMethod, endpointUri, parameters );		
	}

	
	
	/**
	 * Use this method delete a load balancer</br></br>
	 * 
	 * @param		elbName		Name of the load balancer to delete
	 * 
	 * @return    true once the request has been sent
	 * @exception Exception describes the checked exceptions thrown by the method
	 * @throws Exception
 	 */
	public boolean deleteLoadBalancer(String elbName) throws Exception {
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put( "Action", "DeleteLoadBalancer" );
		parameters.put( "LoadBalancerName", elbName );
		
		// Build query parameters
		parameters = buildQueryParameters( API_VERSION, SIGNATURE_VERSION, parameters, EMPTY_INDEXED_MAP );
		// Perform the HTTP request
		doQuery( this.httpMethod, endpointUri, parameters );
		// The result is true whenever doQuery returns without throwing. The response body is not
		// read.
		return true;		
	}

	/**
	 * Returns list of {@link LoadBalancerDescription} Objects
	 * 
	 *  @param    elbNames	Names of Load Balancers
	 * 
	 * @return    List of LoadBalancerDescription objects
	 * @exception Exception describes the checked exceptions thrown by the method
	 * @throws Exception
	 */
	public List<LoadBalancerDescription> describeLoadBalancers(List<String> elbNames) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();

		parameters.put( "Action", "DescribeLoadBalancers" );

		// With an empty list, no LoadBalancerNames parameter is sent and only Action goes out.
		// Names are numbered from 1: the first becomes "LoadBalancerNames.member.1".
		for ( int i = 0; i < elbNames.size(); i++) {
			StringBuilder builder = new StringBuilder();
			builder.append("LoadBalancerNames.member");
			builder.append(".");
			builder.append(Integer.toString(i+1).trim());
			parameters.put( builder.toString(), elbNames.get( i ));			
		}
		// Build query parameters
		parameters = buildQueryParameters( API_VERSION, SIGNATURE_VERSION, parameters, EMPTY_INDEXED_MAP );

		// Perform the HTTP request
		HttpURLConnection conn = doQuery( this.httpMethod, endpointUri, parameters );

		// Parse the Response and build response object
		Document xmlDoc = parseToDocument( conn.getInputStream() );

		List<LoadBalancerDescription> loadBalancers = new ArrayList<LoadBalancerDescription>();
		// Loop through the parsed members
		for ( Node node : xpathToNodeList( "//DescribeLoadBalancersResult/LoadBalancerDescriptions/member", xmlDoc ) ) {
			LoadBalancerDescription loadBalancer = new LoadBalancerDescription();
			loadBalancer.loadBalancerName = xpathToContent( "LoadBalancerName", node );
			loadBalancer.dnsName = xpathToContent( "DNSName", node );
			// healthCheck is pre-built by LoadBalancerDescription, so these assignments replace
			// the defaults it starts with.
			loadBalancer.healthCheck.target = xpathToContent( "HealthCheck/Target", node );
			loadBalancer.healthCheck.timeOut = xpathToContent( "HealthCheck/Timeout", node );
			loadBalancer.healthCheck.interval = xpathToContent( "HealthCheck/Interval", node );
			loadBalancer.healthCheck.unhealthyThreshold = xpathToContent( "HealthCheck/UnhealthyThreshold", node );
			loadBalancer.healthCheck.healthyThreshold = xpathToContent( "HealthCheck/HealthyThreshold", node );
			List<Node> nodeList = xpathToNodeList( "Listeners/member", node ) ;
			// The three listener lists are created on demand. For a load balancer with no
			// listeners they stay null, not empty. For each listener, index i lines up across
			// protocols, loadBalancerPorts and instancePorts, the same shape createLoadBalancer
			// reads.
			for ( Node listener : nodeList )
			{
				if( loadBalancer.protocols == null)
					loadBalancer.protocols  = new ArrayList<String>();
				loadBalancer.protocols.add(xpathToContent( "Protocol", listener ));
				if( loadBalancer.loadBalancerPorts == null)
					loadBalancer.loadBalancerPorts  = new ArrayList<String>();
				loadBalancer.loadBalancerPorts.add(xpathToContent( "LoadBalancerPort", listener ));
				if( loadBalancer.instancePorts == null)
					loadBalancer.instancePorts  = new ArrayList<String>();
				loadBalancer.instancePorts.add(xpathToContent( "InstancePort", listener ));
			}
			// Each returned member must list at least one availability zone, or get(0) throws.
			// Only the first zone is kept, matching the single zone createLoadBalancer sends.
			Node availabilityZone = xpathToNodeList( "AvailabilityZones/member", node ).get(0);
			loadBalancer.availabilityZones	= availabilityZone.getTextContent();
			loadBalancers.add( loadBalancer );
		}
		return loadBalancers;
	}
	
	/**
	 * Checks for presence of Load balancer
	 * 
	 *  @param		elbName
	 * 				Load balancer to check for presence
	 * 
	 * @return    True if load balancer is present else false
	 * @exception Exception describes the checked exceptions thrown by the method
	 * @throws Exception
	 */
	public boolean isLoadBalancerPresent( String elbName ) throws Exception {
		
		List<String> names = new ArrayList<String>();
		names.add( elbName );
		try{
			List<LoadBalancerDescription> descriptions = describeLoadBalancers( names );
			// Exactly one description must come back. Zero, or more than one, counts as not
			// present.
			return descriptions != null && descriptions.size() == 1;
		}catch( Exception e ){
			// Only an AWS error whose text contains "LoadBalancerNotFound" means "absent". Any
			// other failure, including non-AWS exceptions, is rethrown.
			if (e instanceof AwsServiceException && ((AwsServiceException)e).getAwsErrorText().contains( "LoadBalancerNotFound" )) {
				return false;
			}
			throw e;
		}
	}
	
	/**
	 * Used for registering instances with load balancer
	 * 
	 *  @param		elbName
	 * 				Load balancer into which instance has toi be registered
	 *  @param		instanceIds
	 * 				List of instance IDs that you wanna register
	 * 
	 * @return    List of instances returned by the registration
	 * @exception Exception describes the checked exceptions thrown by the method
	 * @throws Exception
	 */
	public List<EC2Base.Instance> registerInstancesWithLoadBalancer( String elbName, List<String> instanceIds )
			throws Exception {

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put( "Action", "RegisterInstancesWithLoadBalancer" );
		parameters.put( "LoadBalancerName", elbName );
		// Each id becomes "Instances.member.N.InstanceId" with N starting at 1. The returned list
		// holds what the service reports after the call, not the input ids.
		for ( int i = 0; i < instanceIds.size(); i++) {
			StringBuilder builder = new StringBuilder();
			builder.append("Instances.member");
			builder.append(".");
			builder.append(Integer.toString(i+1).trim());
			builder.append(".");
			builder.append("InstanceId");
			parameters.put( builder.toString(), instanceIds.get( i ));			
		}
		// Build query parameters
		parameters = buildQueryParameters( API_VERSION, SIGNATURE_VERSION, parameters, EMPTY_INDEXED_MAP );

		// Perform the HTTP request
		HttpURLConnection conn = doQuery( this.httpMethod, endpointUri, parameters );

		// Parse the Response and build response object
		Document xmlDoc = parseToDocument( conn.getInputStream() );

		List<EC2Base.Instance> instances = new ArrayList<EC2Base.Instance>();
		// Loop through the parsed members
		for ( Node node : xpathToNodeList( "//RegisterInstancesWithLoadBalancerResult/Instances/member", xmlDoc ) ) {
			EC2Base.Instance instance = new EC2Base.Instance();
			instance.id = xpathToContent( "InstanceId", node );
			instances.add( instance );
		}
		return instances;
	}
	/**
	 * Use this method to deregister instances from a load balancer</br></br>
	 *
	 *
	 *  @param	elbName
	 * 				Load balancer from which instances have to be deregistered
	 *  @param	instanceIds
	 * 				List of instance IDs that you wanna deregister
	 * 
	 * @return    List of instances returned by the deregistration
	 * @exception Exception describes the checked exceptions thrown by the method
	 * @throws Exception
	 */
	public List<EC2Base.Instance> deregisterInstancesFromLoadBalancer( String elbName, List<String> instanceIds )
			throws Exception {

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put( "Action", "DeregisterInstancesFromLoadBalancer" );
		parameters.put( "LoadBalancerName", elbName );
		// Same 1-based numbering as registration. Only the instance ids the response lists are
		// returned.
		for ( int i = 0; i < instanceIds.size(); i++) {
			StringBuilder builder = new StringBuilder();
			builder.append("Instances.member");
			builder.append(".");
			builder.append(Integer.toString(i+1).trim());
			builder.append(".");
			builder.append("InstanceId");
			parameters.put( builder.toString(), instanceIds.get( i ));			
		}
		// Build query parameters
		parameters = buildQueryParameters( API_VERSION, SIGNATURE_VERSION, parameters, EMPTY_INDEXED_MAP );

		// Perform the HTTP request
		HttpURLConnection conn = doQuery( this.httpMethod, endpointUri, parameters );

		// Parse the Response and build response object
		Document xmlDoc = parseToDocument( conn.getInputStream() );

		List<EC2Base.Instance> instances = new ArrayList<EC2Base.Instance>();
		// Loop through the parsed members
		for ( Node node : xpathToNodeList( "//DeregisterInstancesFromLoadBalancerResult/Instances/member", xmlDoc ) ) {
			EC2Base.Instance instance = new EC2Base.Instance();
			instance.id = xpathToContent( "InstanceId", node );
			instances.add( instance );
		}
		return instances;
	}
	
	/**
	 * The LoadBalancerDescription data type<br></br>
 	 *
 	 * Structure	- LoadBalancerDescription
	 */
	public static class LoadBalancerDescription {
		/**
		 * Specifies the external load balancer name.
		 * 
		 */
		public String loadBalancerName = null;
		
		/**
		 * Reference to a List of  protocols
		 * An easier way to get information about the ports is to enumerate all elements of LBPort and InstancePort
		 */
		public List<String> protocols = null;
		
		/**
		 * Specifies the Availability Zones.
		 */
		public String availabilityZones = null;
		
		/**
		 * Specifies a list of ports on which connections to be routed to instance ports of a given protocol name
		 */
		public List<String> loadBalancerPorts = null;
		
		/**
		 * Parallel to loadBalancerPorts and protocols. createLoadBalancer uses its size as the
		 * listener count.
		 */
		public List<String> instancePorts = null;
	
		/**
		 * Specifies the DNS name associated with the load balancer.
		 */
		public String dnsName = null;
		
		/**
		 * Specifies the health checks performed on the instances.
		 */
		public LoadBalancerHealthCheck healthCheck = new LoadBalancerHealthCheck();
	}
	
	/**
	 * The LoadBalancerHealthCheck structure <br></br>
	 * <br></br>
 	 *
	 * This structure represents the health checks performed on an EC2 instance associated with the LBInstance used by this load balancer<br></br>
	 * 
	 * 	timeOut					Specifies the number of seconds to wait for a response before
     *												timing out. Defaults to "2."<br></br>
     *	
	 * 	target						The ping destination on the instance for performing the
     *												health check. Defaults to an empty string.
     *										<br></br><br></br>
	 * 	interval					Specifies the interval, in seconds, indicating how frequently
     *												to perform a HealthCheck on individual instances. Defaults to
     *												"5."<br></br><br></br>
     *
	 * 	unhealthyThreshold	Specifies the number of times we can try health check while
     *												getting no response.<br></br><br></br>
     *
	 * 	healthyThreshold		Specifies the number of times we can try health check and get
     *												good response code.<br></br><br></br>
	 */
	public static class LoadBalancerHealthCheck {
		/**
		 * Values are kept as strings because they are placed directly into request parameters.
		 */
		public String timeOut 			= "2"	;
		public String target		 			= ""	;
		public String interval				= "5"	;
		public String unhealthyThreshold	= "2"	;
		public String healthyThreshold	= "2"	;	
	}

}
