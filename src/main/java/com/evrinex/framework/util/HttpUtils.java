package com.evrinex.framework.util;

import com.evrinex.framework.Constants;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class HttpUtils {
	static Logger LOGGER = Logger.getLogger(HttpUtils.class);
	static String localServerName = null;
	static String localServerIP = null;
	static String defaultHttpRequestMethod = "POST";
	static String USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.7.8) Gecko/20050511 Firefox/1.0.4";
	static final String TRUE_CLIENT_IP = "X-FORWARDED-FOR";
	static final String TRUE_CLIENT_IP_V2 = "XSI";
	
	static String defualtCFURL = PropertiesManager.getProperties().getProperty("com.evrinex.cloudfront.url",null);
	
	/** Browsers uses ISO-8859-1 to send payload. */
	public static final String DEFAULT_BROWSER_ENCODING = "ISO-8859-1";

	/**
	 * Returns local host name.
	 * 
	 * @return local host name.
	 */
	public static String getLocalHostName() {
		try {
			if (localServerName == null) {
				InetAddress addr = InetAddress.getLocalHost();
				localServerName = addr.getHostName();
			}

			return localServerName;
		} catch (Exception e) {
			return "localhost";
		}
	}
	
	/**
	 * Take an URL and an extract the filename part 
	 * e.g:
	 * http://www.google.com/abc/a.txt -> a.txt
	 * 
	 * @param url
	 * @return the part after the last '/'
	 */
	public static String getFilenameFromURL(String url) {
	        if (!StringUtil.isEmpty(url)) {
	            return url.substring(url.lastIndexOf("/")+1, url.length());
	        }
	        return url;
	}

	/**
	 * Returns local host IP.
	 * 
	 * @return local host IP.
	 */
	public static String getLocalHostIP() {
		try {
			if (localServerIP == null) {
				InetAddress addr = InetAddress.getLocalHost();
				localServerIP = addr.getHostAddress();
			}

			return localServerIP;
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}

	/**
	 * Returns the XLS content type.
	 * 
	 * @return the XLS content type.
	 */
	public static String getXlsContentType() {
		return "application/vnd.ms-excel";
	}

	/**
	 * Returns the TXT content type.
	 * 
	 * @return the TXT content type.
	 */
	public static String getTxtContentType() {
		return "text/plain";
	}

	/**
	 * Compares a host name with the local host IP.
	 * 
	 * @param serverName
	 *            specifies the hane name or IP to be compared.
	 * @return true if both names are the save server (IP)
	 */
	public static boolean isThisme(String serverName) {
		try {
			if (!InetAddress.getByName(serverName).getHostAddress().equals(getLocalHostIP()))
				return false;

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Encodes URL.
	 * 
	 * @param url
	 *            url to be encoded.
	 * @return the encoded url.
	 */
	public static String specialEncoder(String url) {

		if (StringUtil.isEmpty(url)) {
			return url;
		}

		return url.replaceAll("[ ]", "%20");
	}

	public static byte[] GET(String urlStr) throws IOException {
		byte[] rtn = null;

		HttpURLConnection conn = null;
		BufferedReader inputReader = null;
		ByteArrayOutputStream byteStream = null;

		try {
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(Constants.HTTP_READ_TIMEOUT);
			conn.setRequestProperty("User-Agent", USER_AGENT);
			HttpURLConnection.setFollowRedirects(true);
			if (conn.getResponseCode() != HttpServletResponse.SC_OK) {
				InputStream err = conn.getErrorStream();
				inputReader = new BufferedReader(new InputStreamReader(err != null ? err : conn.getInputStream()));

				StringBuffer results = new StringBuffer();
				String line;
				while ((line = inputReader.readLine()) != null) {
					results.append(line);
				}

				throw new IOException(results.toString());
			} else {
				InputStream stream = conn.getInputStream();
				int bytes_read;
				int chunkSize = 2048;
				byte[] buf = new byte[chunkSize];
				byteStream = new ByteArrayOutputStream(chunkSize);

				while ((bytes_read = stream.read(buf)) != -1) {
					byteStream.write(buf, 0, bytes_read);
				}

				rtn = byteStream.toByteArray();
			}
		} finally {
			if (byteStream != null)
				byteStream.close();

			if (inputReader != null)
				inputReader.close();
		}

		return rtn;
	}

	/**
	 * Post content to server.
	 * 
	 * @param urlStr
	 *            Server address
	 * @param headers
	 *            Request headers
	 * @param content
	 *            The content to post
	 * @return byte array representing the server's response
	 * @throws IOException
	 */
	public static byte[] postToServer(String urlStr, Map headers, String content) throws IOException {
		return postToServer(urlStr, headers, content.getBytes(Constants.DEFAULT_ENCODING));
	}

	/**
	 * Post content to server.
	 * 
	 * @param urlStr
	 *            Server address
	 * @param headers
	 *            Request headers
	 * @param content
	 *            The content to post
	 * @return byte array representing the server's response
	 * @throws IOException
	 */
	public static byte[] postToServer(String urlStr, Map headers, byte[] content) throws IOException {
		return postToServer(urlStr, headers, content, "application/octet-stream");
	}

	/**
	 * Post content to server.
	 * 
	 * @param urlStr
	 *            Server address
	 * @param headers
	 *            Request headers
	 * @param content
	 *            The content to post
	 * @return byte array representing the server's response
	 * @param contentType
	 * @throws IOException
	 */
	public static byte[] postToServer(String urlStr, Map headers, byte[] content, String contentType) throws IOException {
		return postToServer(urlStr, headers, content, contentType, Constants.HTTP_READ_TIMEOUT, "");
	}

	/**
	 * Post content to server.
	 * 
	 * @param urlStr
	 *            Server address
	 * @param headers
	 *            Request headers
	 * @param content
	 *            The content to post
	 * @return byte array representing the server's response
	 * @param contentType
	 * @throws IOException
	 */
	public static byte[] postToServer(String urlStr, Map headers, byte[] content, String contentType, int timeout,
		String httpRequestMethod) throws IOException {
		byte[] rtn = null;

		HttpURLConnection conn = null;
		OutputStream rawOutStream = null;
		BufferedReader inputReader = null;
		ByteArrayOutputStream byteStream = null;

		try {
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(timeout);
			if (StringUtil.isEmpty(httpRequestMethod)) {
				conn.setRequestMethod(defaultHttpRequestMethod);
			} else {
				conn.setRequestMethod(httpRequestMethod);
			}

			conn.setAllowUserInteraction(false);
			if (content != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Length", Integer.toString(content.length));
				conn.setRequestProperty("Content-Type", contentType);
			}
			conn.setRequestProperty("User-Agent", USER_AGENT);
			populateRequestHeaders(conn, headers);

			if (content != null) {
				rawOutStream = conn.getOutputStream();
				rawOutStream.write(content);
			}

			if ("HEAD".equals(conn.getRequestMethod())) {
				rtn = conn.getResponseMessage().getBytes();
			} else if (conn.getResponseCode() == HttpServletResponse.SC_OK) {
				InputStream stream = conn.getInputStream();
				int bytes_read;
				int chunkSize = 2048;
				byte[] buf = new byte[chunkSize];

				byteStream = new ByteArrayOutputStream(chunkSize);

				while ((bytes_read = stream.read(buf)) != -1) {
					byteStream.write(buf, 0, bytes_read);
				}

				rtn = byteStream.toByteArray();
			} else {
				InputStream err = conn.getErrorStream();
				inputReader = new BufferedReader(new InputStreamReader(err != null ? err : conn.getInputStream()));

				StringBuffer results = new StringBuffer();
				String line;
				while ((line = inputReader.readLine()) != null) {
					results.append(line);
				}

				rtn = results.toString().getBytes();
			}
		} finally {
			if (rawOutStream != null)
				rawOutStream.close();

			if (byteStream != null)
				byteStream.close();

			if (inputReader != null)
				inputReader.close();

			if (conn != null)
				conn.disconnect();
		}

		return rtn;
	}

	/**
	 * Get the content from the request object.
	 * 
	 * @param request HTTP request
	 * @return byte array with the request content
	 * @throws IOException
	 */
	public static byte[] getContent(HttpServletRequest request) throws IOException {
		byte[] content = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			InputStream inputStream = request.getInputStream();

			final String contentLength = request.getHeader("Content-Length");

			int len = 4096;
			if ((contentLength != null) && (contentLength.length() > 0)) {
				len = Integer.parseInt(contentLength);
			}
			// a zero-length buffer would never reach end of stream; the declared
			// length only sizes the read buffer, which stays within the default chunk
			if (len <= 0 || len > 4096) {
				len = 4096;
			}

			byte[] buffer = new byte[len];

			int bytes_read = 0;
			while ((bytes_read = inputStream.read(buffer)) != -1) {
				baos.write(buffer, 0, bytes_read);
			}

			content = baos.toByteArray();
		} finally {
			try {
				baos.close();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}

		return content;
	}

	/**
	 * Gets the request parameter with given name. All parameters are in the
	 * default encoding unless the Character Encoding is set to something else.
	 * 
	 * @param request
	 *            HTTP request
	 * @param parameterName
	 *            parameter name.
	 * @return parameter's value with correct encoding. null if given
	 *         <code>request</code> or <code>parameterName</code> is null.
	 */
	public static String getEncodedQueryParameter(HttpServletRequest request, String parameterName) {
		return getEncodedQueryParameter(request, parameterName, Constants.DEFAULT_ENCODING);
	}

	/**
	 * Gets the request parameter with given name, re-decoded with the given
	 * encoding unless the Character Encoding is already set.
	 * 
	 * @param request
	 *            HTTP request object.
	 * @param parameterName
	 *            parameter name.
	 * @param requestedEncoding
	 *            Target encoding.
	 * @return parameter's value with correct encoding. null if given
	 *         <code>request</code> or <code>parameterName</code> is null.
	 */
	public static String getEncodedQueryParameter(HttpServletRequest request, String parameterName, String requestedEncoding) {
		if ((request == null) || StringUtil.isEmpty(parameterName)) {
			return null;
		}

		String parameterValue = request.getParameter(parameterName);

		if (!StringUtil.isEmpty(parameterValue) && !StringUtil.isEmpty(requestedEncoding)
			&& StringUtil.isEmpty(request.getCharacterEncoding())) {
			try {
				return new String(parameterValue.getBytes(DEFAULT_BROWSER_ENCODING), requestedEncoding);
			} catch (UnsupportedEncodingException e) {
				LOGGER.warn(String.format("Could not encode the parameter using given encoding. Param=%s and Encoding=%s", parameterValue,
					requestedEncoding), e);
			}
		}

		return parameterValue;
	}

	// populate HTTP request headers
	private static void populateRequestHeaders(HttpURLConnection conn, Map headers) {
		if (headers != null) {
			Iterator iter = headers.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String headerName = (String) entry.getKey();
				String headerValue = (String) entry.getValue();

				if (headerValue != null) {
					conn.setRequestProperty(headerName, headerValue);
				}
			}
		}
	}

	public static void setContentDispositionHeader(HttpServletResponse response, String filename) {
		StringBuilder quotedFilename = new StringBuilder();
		quotedFilename.append("attachment; filename=");
		quotedFilename.append("\"").append(filename).append("\"");
		response.setHeader("content-disposition", quotedFilename.toString());
	}

	public static void streamContent(String urlStr, String targetFile) throws IOException {
		byte[] rtn = null;

		HttpURLConnection conn = null;
		BufferedReader inputReader = null;
		FileOutputStream fos = null;

		try {
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(Constants.HTTP_READ_TIMEOUT);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != HttpServletResponse.SC_OK) {
				InputStream err = conn.getErrorStream();
				inputReader = new BufferedReader(new InputStreamReader(err != null ? err : conn.getInputStream()));

				StringBuffer error = new StringBuffer();
				String line;
				while ((line = inputReader.readLine()) != null) {
					error.append(line);
				}

				throw new IOException(error.toString());
			}

			String requestName = conn.getURL().getPath();

			if (requestName.startsWith("/"))
				requestName = requestName.substring(requestName.indexOf("/") + 1, requestName.length()).replaceAll("/", "-").replaceAll(
					"%20", " ");

			targetFile = targetFile + requestName;

			fos = new FileOutputStream(targetFile);
			InputStream stream = conn.getInputStream();
			int bytes_read;
			byte[] buf = new byte[65000];
			while ((bytes_read = stream.read(buf)) != -1) {
				fos.write(buf, 0, bytes_read);
			}

		} finally {
			if (fos != null) {
				fos.close();
			}

			if (inputReader != null) {
				inputReader.close();
			}

			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 
	 * This method will be used to get the user IP address from http request
	 * object. When the j2ee application is deployed in multiple node with load
	 * balance policy, we have more chance to get a wrong IP address of the real
	 * user. We do expect the frontal service can deliver the IP with
	 * X-FORWARDED-FOR header, or the XSI header if possible
	 * 
	 * @param request
	 * @return The real ip address of user
	 */
	public static String getUserIPAddress(HttpServletRequest request) {
		String ip = null;
		
		if (request.getRemoteAddr() != null) {
			ip = request.getRemoteAddr();
		}
		if (request.getHeader(TRUE_CLIENT_IP) != null) {
			ip = request.getHeader(TRUE_CLIENT_IP);
		}
		if (request.getHeader(TRUE_CLIENT_IP_V2) != null) {
			ip = request.getHeader(TRUE_CLIENT_IP_V2);
		}
		return ip;
	}

	private static final String CONTENT_URI = PropertiesManager.getProperties().getProperty("com.evrinex.data.dir")
	+ PropertiesManager.getProperties().getProperty("content.data.dir");
	
	public static String getRootURL(String folder){
		if(PropertiesManager.getProperties().getBooleanProperty("com.evrinex.cloudfront.enabled",false)&&defualtCFURL!=null){
			//use cf
			return defualtCFURL+CONTENT_URI+"/"+folder;
					
		}else{
			return "/"+folder+"/"+ PropertiesManager.getBuildVersion();
		}
		
	}
	
	/**
	 * Replaces the S3 bucket URL with the CloudFront URL when CloudFront is
	 * enabled in the config file.
	 * 
	 * @param originalURL
	 * @return the modified URL
	 */
	public static String getCloudfrontURL(String originalURL){
		
		if(StringUtil.isEmpty(originalURL)){
			return originalURL;
		}
		if(PropertiesManager.getProperties().getBooleanProperty("com.evrinex.cloudfront.enabled",false)){
			String defaultS3URL ="http://"
					+ PropertiesManager.getProperties().getProperty("com.evrinex.bucket")
					+ "." + PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url", "s3.amazonaws.com");
			if(defualtCFURL!=null){
			originalURL =originalURL.replaceAll(defaultS3URL, defualtCFURL);
			}
		}
		
		return originalURL;
	}

	/**
	 * Used for testing...
	 */
	public static void main(String[] argv) {
		try {
			System.out.println(HttpUtils.getCloudfrontURL("http://content-bucket.example/data/product/content/agg/bimwor"));
			System.out.println(System.getProperty("user.name"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
