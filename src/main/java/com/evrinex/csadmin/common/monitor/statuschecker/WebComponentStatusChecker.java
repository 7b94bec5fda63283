/*
 * Checks a web component by posting to its ping servlet and mapping the reply text to a
 * ComponentStatus, with an IOException or an empty hostname or port treated as no reply.
 */
package com.evrinex.csadmin.common.monitor.statuschecker;

import com.evrinex.csadmin.common.model.ComponentStatus;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;

/**
 * The Class WebComponentStatusChecker.
 */
public class WebComponentStatusChecker implements IComponentStatusChecker {

	/** The Constant PING_SERVLET. */
	private static final String PING_SERVLET = "ping";
	
	/**
	 * Gets the component status.
	 *
	 * @param hostname the hostname
	 * @param port the port
	 * @return the component status
	 */
	public ComponentStatus getComponentStatus(String hostname,String port) {
		
		if(StringUtil.isEmpty(hostname) ||StringUtil.isEmpty(port) ){
			return null;
		}else {
			String webUrl = "";
			webUrl += "http://";
			webUrl += hostname;
			webUrl += ":";
			webUrl += port;
			webUrl += "/";
			webUrl += PING_SERVLET;
			
			byte[] pingServletResp = null;
			try {
				
				pingServletResp=HttpUtils.postToServer(webUrl, null, "");
			} catch (IOException e) {
				// A failed request leaves the response null, so the null response is what gets
				// mapped below.
				pingServletResp = null;
			}
			String response = null;
			if (pingServletResp != null) {
				response = new String(pingServletResp);
			}

			return ComponentStatus.getCompStatusFromPingResponse(response);
		}
	}

}
