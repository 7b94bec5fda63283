package com.evrinex.share.controller;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.BaseController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class PublishInitial extends BaseController {

	private static final Logger LOGGER = Logger.getLogger(PublishInitial.class);
	private static final String REDIRECT_PROTOCOL = PropertiesManager.getProperties().getProperty(
			"com.evrinex.share.redirect.protocol");
	private static final String REDIRECT_PORT = PropertiesManager.getProperties().getProperty(
			"com.evrinex.share.redirect.port");

	public PublishInitial(String page) {
		super(page);
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		super.handleRequest(request, response);
		String redirectURL = getRedirectURL(request.getRequestURL(), request.getRequestURI(),
				request.getQueryString(), REDIRECT_PROTOCOL, REDIRECT_PORT);
		if (redirectURL != null) {
			return new ModelAndView(new RedirectView(redirectURL));
		}
		return new ModelAndView(getPage(request));
	}

	/**
	 * Check if the request is to the correct port and protocol. This can happen if
	 * upstream servers (like the load balancer) are set up to listen on one port
	 * and redirect the actual requests to a different one on a different
	 * protocol.
	 */
	private String getRedirectURL(StringBuffer urlBuffer, String uri, String queryString,
			String redirectProtocol, String redirectPort) {
		// if not set there is nothing to redirect to
		if (StringUtil.isEmpty(redirectPort) || StringUtil.isEmpty(redirectProtocol))
			return null;

		boolean urlChanged = false;
		String url = null;
		try {
			if (urlBuffer != null) {
				url = urlBuffer.toString();

				if (uri == null)
					uri = "";
				if (uri.startsWith("/"))
					uri = uri.substring(1);
				if (!StringUtil.isEmpty(queryString))
					uri += "?" + queryString;

				// find protocol separator
				int index = url.indexOf(":");

				// replace protocol
				if (!url.toLowerCase().startsWith(redirectProtocol + ":")) {
					if (index >= 0) {
						url = redirectProtocol + url.substring(index);
						index = url.indexOf(":");
					}
				}
				// find port
				index = url.indexOf(":", index + 1);

				// replace port
				// default ports are dropped from the url
				if ("80".equals(redirectPort) || "443".equals(redirectPort)) {
					if (index >= 0) {
						url = url.substring(0, index)
								+ url.substring(url.indexOf("/", index + 1));
					}
				} else {
					if (index >= 0) {
						url = url.substring(0, index + 1) + redirectPort
								+ url.substring(url.indexOf("/", index + 1));
					} else { // port not found
						index = url.indexOf("/");
						if (index >= 0) {
							index = url.indexOf("/", index + 2);
							if (index >= 0) {
								url = url.substring(0, index) + ":" + redirectPort
										+ url.substring(index);
							}
						}
					}
				}
				urlChanged = !url.equals(urlBuffer.toString());
				if (urlChanged && !StringUtil.isEmpty(queryString))
					url += "?" + queryString;
			}
		} catch (Exception e) {
			LOGGER.warn("Error thrown while checking the requested url: '" + uri
					+ "'", e);
		}

		// print the redirect url
		LOGGER.info("redirecting to: '" + url + "'" + " url has changed: '" + urlChanged
				+ "'.");
		return urlChanged ? url : null;
	}
}
