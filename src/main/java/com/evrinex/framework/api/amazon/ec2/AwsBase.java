package com.evrinex.framework.api.amazon.ec2;

import com.evrinex.framework.api.amazon.AWSConstants;
import com.evrinex.framework.auth.amazon.AWSSignatureGenerator;
import com.evrinex.framework.util.AmazonUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Common part of the AWS Query API clients (EC2, ELB): builds and signs the query parameters,
 * sends them, and reads the XML reply with XPath. Requests are signed with signature version 1.
 */
public class AwsBase {

	/**
	 * The HTTP method a query is sent with: GET puts the parameters in the URL, POST in the body.
	 */
	public enum HttpMethod { GET, POST }

	/**
	 * Passed as the indexed map when a call has no indexed parameters.
	 */
	protected static final Map<String, String> EMPTY_INDEXED_MAP = Collections.unmodifiableMap(new HashMap<String, String>());

	protected String awsAccessKey;
	protected String awsSecretKey;
	protected boolean isDebugMode;
	protected boolean isSecureHttp;

	/**
	 * Uses the account keys of AWSConstants, no debug output and the endpoint's own protocol.
	 */
	public AwsBase() {
		this(false, true);
	}

	/**
	 * @param isDebugMode Whether to print requests and replies to standard out
	 * @param isSecureHttp false sends requests over plain HTTP even to an https endpoint
	 */
	public AwsBase(boolean isDebugMode, boolean isSecureHttp) {
		this(AWSConstants.ACCESS_ID, AWSConstants.SECRET_ACCESS_KEY, isDebugMode, isSecureHttp);
	}

	public AwsBase(String awsAccessKey, String awsSecretKey, boolean isDebugMode, boolean isSecureHttp) {
		this.awsAccessKey = awsAccessKey;
		this.awsSecretKey = awsSecretKey;
		this.isDebugMode = isDebugMode;
		this.isSecureHttp = isSecureHttp;
	}

	/**
	 * Adds the common parameters (Version, SignatureVersion, AWSAccessKeyId, Timestamp) and the
	 * indexed ones (already named like "InstanceId.1") to the call's parameters, then signs them.
	 *
	 * @return a new map holding every parameter and the Signature
	 */
	protected Map<String, String> buildQueryParameters(String apiVersion, String signatureVersion,
			Map<String, String> parameters, Map<String, String> indexedParameters) throws Exception {
		Map<String, String> query = new HashMap<String, String>(parameters);
		query.putAll(indexedParameters);
		query.put("Version", apiVersion);
		query.put("SignatureVersion", signatureVersion);
		query.put("AWSAccessKeyId", awsAccessKey);
		SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
		query.put("Timestamp", timestamp.format(new Date()));
		query.put("Signature", AWSSignatureGenerator.getSignature(
				AmazonUtils.getStrippedSortedQueryString(query), awsSecretKey, false));
		return query;
	}

	/**
	 * Sends the query and checks the answer.
	 *
	 * @return the connection, its reply ready to read
	 * @throws AwsServiceException when the service answers with an HTTP error
	 */
	protected HttpURLConnection doQuery(HttpMethod method, URL endpoint, Map<String, String> parameters) throws Exception {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
		}
		if (!isSecureHttp && "https".equals(endpoint.getProtocol()))
			endpoint = new URL("http", endpoint.getHost(), endpoint.getPort(), endpoint.getFile());
		if (isDebugMode)
			System.out.println(method + " " + endpoint + " " + query);

		HttpURLConnection connection;
		if (method == HttpMethod.GET) {
			connection = (HttpURLConnection) new URL(endpoint + "?" + query).openConnection();
			connection.setRequestMethod("GET");
		} else {
			connection = (HttpURLConnection) endpoint.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}

		int status = connection.getResponseCode();
		if (status >= 400) {
			InputStream err = connection.getErrorStream();
			String errorText = err == null ? "" : new String(IOUtils.toByteArray(err), "UTF-8");
			if (isDebugMode)
				System.out.println(status + " " + errorText);
			throw new AwsServiceException("AWS request " + parameters.get("Action") + " failed (" + status + ")", errorText);
		}
		return connection;
	}

	/**
	 * Parses a reply. Namespaces are ignored, so XPath expressions use plain element names.
	 */
	protected Document parseToDocument(InputStream in) throws Exception {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}

	/**
	 * @return the text of the first node the expression selects, "" when none
	 */
	protected String xpathToContent(String expression, Node node) throws Exception {
		XPath xpath = XPathFactory.newInstance().newXPath();
		return xpath.evaluate(expression, node);
	}

	/**
	 * @return the nodes the expression selects, in document order
	 */
	protected List<Node> xpathToNodeList(String expression, Node node) throws Exception {
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList nodes = (NodeList) xpath.evaluate(expression, node, XPathConstants.NODESET);
		List<Node> result = new ArrayList<Node>();
		for (int i = 0; i < nodes.getLength(); i++)
			result.add(nodes.item(i));
		return result;
	}
}
