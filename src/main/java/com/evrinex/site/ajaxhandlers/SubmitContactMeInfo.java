/*
 * Forwards every named request parameter, followed by the client IP and the current time, as a
 * form-urlencoded POST body to the configured contact URL. Values are UTF-8 URL-encoded while
 * names are appended as they stand. Any failure is only logged, and the reply is always an empty
 * string.
 */
package com.evrinex.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SubmitContactMeInfo extends AjaxHandler {

	private static final Logger LOGGER = Logger.getLogger(SubmitContactMeInfo.class);

	/**
	 * Read once at class load, with the localhost address as the default when the property is
	 * absent.
	 */
	private static final String SUBMIT_CONTACT_URL = PropertiesManager.getProperties().getProperty(
			"com.evrinex.site.contactme.url", "http://localhost:9080/submitContactMe");

	@Override
	public String handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String strNoAnswer = PropertiesManager.getProperties().getProperty("com.evrinex.site.contactme.empty", "No Answer");
		try {
			Map<String, String> formValuesMap = new HashMap<String, String>();
			Enumeration params = request.getParameterNames();
			StringBuilder strBuilder = new StringBuilder();
			if(params != null) {
				while(params.hasMoreElements()) {
					String paramName = (String) params.nextElement();
					String paramValue = request.getParameter(paramName);

					if(StringUtil.isEmpty(paramName)) {
						continue;
					}

					strBuilder.append(paramName);
					strBuilder.append("=");
					// An empty value is replaced by the configured placeholder, so with the
					// default text a blank b becomes b=No+Answer.
					if(paramValue.length() == 0) {
						paramValue = strNoAnswer;
					}
					try {
						strBuilder.append(URLEncoder.encode(paramValue,"UTF-8"));
					}
					catch(UnsupportedEncodingException e) {
						// Falls back to the platform default encoding.
						strBuilder.append(URLEncoder.encode(paramValue));
					}
					// Every pair ends with "&", so the c_ip pair follows directly and c_time comes
					// last without one, for example a=x+y&c_ip=...&c_time=...
					strBuilder.append("&");
				}

				// User IP address
				strBuilder.append("c_ip");
				strBuilder.append("=");
				String ipAddress = HttpUtils.getUserIPAddress(request);
				strBuilder.append(ipAddress);
				strBuilder.append("&");

				// Time
				strBuilder.append("c_time");
				strBuilder.append("=");
				// Milliseconds since the epoch.
				strBuilder.append(String.valueOf( new Date().getTime()));
			}

			String postData = strBuilder.toString();
			if(!StringUtil.isEmpty(postData)) {
				HttpUtils.postToServer(SUBMIT_CONTACT_URL, null, postData.getBytes(), "application/x-www-form-urlencoded");
			}
		}
		catch (Exception e) {
			LOGGER.error(e);
		}

		return "";
	}
}
